package com.pridevio.connector.components.controller;

import javafx.scene.control.Button;

/**
 * The pages' action button; views declare it by this type and style it with CSS.
 */
public class CustomButton extends Button {
}

/*
 * Backs the add-company dialog. At load it fills the timezone and month choices, and
 * setCompanyInfo then presets the name, month and a year range from the company's Tally date
 * strings. parseTallyDate accepts compact yyyyMMdd or day-month-name-year text and returns null
 * otherwise, so presets fall back to defaults. Done reads the three selections and passes them to
 * the registered DialogHandler, and Cancel runs the cancel runnable; neither button does anything
 * until its handler is set.
 */
package com.pridevio.connector.dashboard.controller;

import com.pridevio.connector.model.Company;

import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Comparator;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

public class AddCompanyDialogController {

    @FXML
    private Label companyNameLabel;

    @FXML
    private ComboBox<String> timezoneCombo;

    @FXML
    private ComboBox<String> monthCombo;

    @FXML
    private ComboBox<Integer> yearCombo;

    private DialogHandler onDoneHandler;
    private Runnable onCancelHandler;

    @FXML
    public void initialize() {
        loadTimezones();
        loadMonths();
    }

    /**
     * Must run after initialize, since it overwrites the defaults that loadTimezones and
     * loadMonths set.
     */
    public void setCompanyInfo(Company company) {
        if (company == null) return;
        
        companyNameLabel.setText(company.getName());
        
        // Default timezone
        timezoneCombo.setValue("Asia/Kolkata");

        // Parse Tally dates
        LocalDate booksFromDate = parseTallyDate(company.getBooksFrom());
        LocalDate booksToDate = parseTallyDate(company.getBooksTo());
        LocalDate finYearFromDate = parseTallyDate(company.getFinancialYearFrom());

        // Set Month from Financial Year From, fallback to Books From
        if (finYearFromDate != null) {
            // The financial-year start is used first and the books start second; with neither, the
            // current month set by loadMonths stays.
            Month m = finYearFromDate.getMonth();
            // Turns MARCH into March, the same spelling loadMonths uses for the items.
            String formattedMonth = m.name().substring(0, 1) + m.name().substring(1).toLowerCase();
            monthCombo.setValue(formattedMonth);
        }
        else if (booksFromDate != null) {
            Month m = booksFromDate.getMonth();
            String formattedMonth = m.name().substring(0, 1) + m.name().substring(1).toLowerCase();
            monthCombo.setValue(formattedMonth);
        }

        if (booksFromDate != null) {
            yearCombo.setValue(booksFromDate.getYear());
        }

        // Set Year range based on Books From and Books To years
        int startYear = (booksFromDate != null) ? booksFromDate.getYear() : Year.now().getValue() - 5;
        int endYear = (booksToDate != null) ? booksToDate.getYear() : Year.now().getValue();
        
        // The range runs from the books-from year to the books-to year, so 2019 and 2023 give 2019
        // through 2023. Missing dates default to five years ago and the current year, and an
        // inverted range collapses to the start year alone.
        if (endYear < startYear) endYear = startYear;

        yearCombo.getItems().clear();
        for (int y = startYear; y <= endYear; y++) {
            yearCombo.getItems().add(y);
        }

        // Default year to Books From year, otherwise the last year of the range
        if (booksFromDate != null) {
            yearCombo.setValue(booksFromDate.getYear());
        } else {
            yearCombo.setValue(endYear);
        }
    }

    /**
     * Examples: "20230401" parses as BASIC_ISO_DATE, while "1-Apr-2023" and "01-Apr-23" (read as
     * 2023) go through the case-insensitive optional patterns. Any parse failure is logged and
     * returns null.
     */
    private LocalDate parseTallyDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) return null;
        try {
            // Support YYYYMMDD
            if (dateStr.length() == 8 && dateStr.matches("\\d+")) {
                // Only an eight-digit string reaches this branch; any other length, or any
                // non-digit, goes to the text patterns.
                return LocalDate.parse(dateStr, DateTimeFormatter.BASIC_ISO_DATE);
            }
            // Support d-MMM-yyyy, d-MMM-yy, dd-MMM-yyyy or dd-MMM-yy
            return LocalDate.parse(dateStr, new DateTimeFormatterBuilder()
                    .parseCaseInsensitive()
                    .append(DateTimeFormatter.ofPattern("[d-MMM-yyyy][d-MMM-yy][dd-MMM-yyyy][dd-MMM-yy]"))
                    .toFormatter(Locale.ENGLISH));
        } catch (Exception e) {
            System.err.println("Failed to parse tally date: " + dateStr);
            return null;
        }
    }

    /**
     * Lists every zone id the runtime knows, sorted alphabetically, with Asia/Kolkata preselected;
     * setCompanyInfo applies the same default again.
     */
    private void loadTimezones() {
        timezoneCombo.setItems(FXCollections.observableArrayList(
                ZoneId.getAvailableZoneIds().stream()
                    .sorted(Comparator.naturalOrder())
                    .toList()
        ));
        timezoneCombo.setValue("Asia/Kolkata");
    }

    /**
     * Builds January through December in calendar order and preselects the current month.
     */
    private void loadMonths() {
        monthCombo.getItems().clear();
        for (Month month : Month.values()) {
            // Capitalize first letter: January, February, etc.
            String formatted = month.name().substring(0, 1) + month.name().substring(1).toLowerCase();
            monthCombo.getItems().add(formatted);
        }
        Month current = Month.from(LocalDate.now());
        String currentFormatted = current.name().substring(0, 1) + current.name().substring(1).toLowerCase();
        monthCombo.setValue(currentFormatted);
    }

    public void setOnDoneHandler(DialogHandler handler) {
        this.onDoneHandler = handler;
    }

    public void setOnCancelHandler(Runnable handler) {
        this.onCancelHandler = handler;
    }

    @FXML
    private void onCancel(ActionEvent event) {
        if (onCancelHandler != null) {
            onCancelHandler.run();
        }
    }

    /**
     * The values are read at click time, so presets from setCompanyInfo that the user left
     * unchanged are what get passed on.
     */
    @FXML
    private void onDone(ActionEvent event) {
        if (onDoneHandler != null) {
            String tz = timezoneCombo.getValue();
            String m = monthCombo.getValue();
            Integer y = yearCombo.getValue();
            onDoneHandler.handle(tz, m, y);
        }
    }

    /**
     * Callback for Done; AddCompanyController supplies handleDialogDone as its implementation.
     */
    public interface DialogHandler {
        void handle(String timezone, String month, int year);
    }
}

/*
 * Drives a six-box one-time-code overlay: typing moves focus between the boxes, a 60-second
 * countdown gates the resend button, and the entered code is checked through ApiService. The
 * opener sets the recipient and the success and close callbacks after FXML loading, while
 * initialize has already started the countdown. Verify and resend each call the backend on a new
 * thread and return to the FX thread through runLater to update the view. close stops the
 * countdown, runs the close callback and detaches the overlay from its StackPane parent.
 */
package com.pridevio.connector.dashboard.controller;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class OtpController {

    @FXML
    private StackPane rootPane;
    @FXML
    private VBox contentCard;
    @FXML
    private Label phoneLabel;
    @FXML
    private TextField otp1, otp2, otp3, otp4, otp5, otp6;
    @FXML
    private Button verifyBtn;
    @FXML
    private Label timerLabel;
    @FXML
    private Button resendBtn;
    @FXML
    private VBox verifiedContainer;

    /**
     * Filled in initialize in display order. A box's index drives focus movement forward on input
     * and backward on backspace.
     */
    private TextField[] otpFields;
    private Runnable onCloseCallback;
    private Runnable onSuccessCallback;
    /**
     * Counts down by one each second. Reaching 0 swaps the timer label for the resend button.
     */
    private int secondsRemaining = 60;
    private javafx.animation.Timeline timeline;
    /**
     * Sent unchanged to verifyOtp and sendOtp, while the formatted form only appears in the label.
     * Null until setRecipientDetails is called.
     */
    private String rawRecipient;
    private boolean isEmail = false;

    public void setOnSuccess(Runnable cb) {
        this.onSuccessCallback = cb;
    }

    public void setOnFailure(Runnable cb) {
        // Can be implemented if needed, currently handleVerify catches exception
    }

    @FXML
    public void initialize() {
        // The array must exist before setupInputs, which loops over it to attach the listeners.
        otpFields = new TextField[] { otp1, otp2, otp3, otp4, otp5, otp6 };
        setupInputs();
        startTimer();

        // Auto-focus first field
        javafx.application.Platform.runLater(() -> otp1.requestFocus());
    }

    /**
     * The raw value and the isEmail flag are passed as-is to both backend calls.
     */
    public void setRecipientDetails(String raw, String formatted, boolean isEmail) {
        this.rawRecipient = raw;
        this.isEmail = isEmail;
        phoneLabel.setText(formatted);
    }

    public void setOnClose(Runnable cb) {
        this.onCloseCallback = cb;
    }

    /**
     * Shared by initialize and successful resends: it resets to 60, hides resend and stops any
     * earlier timeline, so only one countdown ticks at a time.
     */
    private void startTimer() {
        secondsRemaining = 60;
        updateTimerLabel();
        resendBtn.setVisible(false);
        resendBtn.setManaged(false);
        timerLabel.setVisible(true);
        timerLabel.setManaged(true);

        if (timeline != null)
            timeline.stop();
        // Trace: tick 1 sets 59, and tick 60 sets 0, briefly showing "Resend OTP in 0s" before the
        // label is hidden, the timeline stops and resend appears.
        timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1), e -> {
                    secondsRemaining--;
                    updateTimerLabel();
                    if (secondsRemaining <= 0) {
                        timeline.stop();
                        timerLabel.setVisible(false);
                        timerLabel.setManaged(false);
                        resendBtn.setVisible(true);
                        resendBtn.setManaged(true);
                    }
                }));
        timeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
        timeline.play();
    }

    private void updateTimerLabel() {
        timerLabel.setText("Resend OTP in " + secondsRemaining + "s");
    }

    private void setupInputs() {
        for (int i = 0; i < otpFields.length; i++) {
            final int index = i;
            TextField field = otpFields[i];

            // Pasting "123" leaves "1": the truncating setText fires this listener again, and
            // focus advances to the next box. The last box never advances, and clearing a box does
            // not move focus.
            field.textProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal.length() > 1) {
                    field.setText(newVal.substring(0, 1));
                }
                if (!newVal.isEmpty() && index < otpFields.length - 1) {
                    otpFields[index + 1].requestFocus();
                }
            });

            field.focusedProperty().addListener((obs, oldVal, newVal) -> {
                // Focusing any box hides a visible error from a failed verification.
                if (newVal && errorLabel.isVisible()) {
                    errorLabel.setVisible(false);
                    errorLabel.setManaged(false);
                }
            });

            // A filter runs before the TextField handles the key. On an already empty box,
            // backspace moves focus back; otherwise it deletes the digit and focus stays.
            field.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == javafx.scene.input.KeyCode.BACK_SPACE) {
                    if (field.getText().isEmpty() && index > 0) {
                        otpFields[index - 1].requestFocus();
                    }
                }
            });
        }
    }

    @FXML
    private void handleVerify(ActionEvent event) {
        // Boxes are joined in order and empty boxes add nothing, so an incomplete entry is sent
        // shorter than six characters.
        StringBuilder otp = new StringBuilder();
        for (TextField f : otpFields) {
            otp.append(f.getText());
        }

        // Call Backend Verify off the UI thread
        new Thread(() -> {
            try {
                // Returning normally counts as success. Any exception, including a rejected code,
                // goes to the catch block.
                com.pridevio.connector.service.ApiService.verifyOtp(rawRecipient, otp.toString(), isEmail);

                // Success
                javafx.application.Platform.runLater(() -> {
                    if (onSuccessCallback != null) {
                        onSuccessCallback.run();
                    }
                    close();
                });
            } catch (Exception e) {
                System.err.println("OTP Verification Failed: " + e.getMessage());

                javafx.application.Platform.runLater(() -> {
                    // On failure the error shows, the countdown stops, resend is offered at once,
                    // and every box is cleared and enabled for a new attempt.
                    errorLabel.setVisible(true);
                    errorLabel.setManaged(true);

                    // Pause timer
                    if (timeline != null)
                        timeline.stop();
                    timerLabel.setVisible(false);
                    timerLabel.setManaged(false);
                    resendBtn.setVisible(true);
                    resendBtn.setManaged(true);

                    // Clear fields for retry
                    for (TextField f : otpFields) {
                        f.clear();
                        f.setDisable(false); // Re-enable fields
                    }
                });
            }
        }).start();
    }

    @FXML
    private void handleResend(ActionEvent event) {
        // Disabled while the request is in flight, so repeated clicks do not send again. Both
        // outcomes re-enable it.
        resendBtn.setDisable(true);

        // Call Backend Resend
        new Thread(() -> {
            try {
                com.pridevio.connector.service.ApiService.sendOtp(rawRecipient, isEmail);
                javafx.application.Platform.runLater(() -> {
                    resendBtn.setDisable(false);
                    startTimer(); // Restart timer on success
                    com.pridevio.connector.util.AlertUtils.showSuccess(rootPane, "Success",
                            "OTP resent successfully.");
                });
            } catch (Exception e) {
                javafx.application.Platform.runLater(() -> {
                    resendBtn.setDisable(false);
                    // A message containing "already been sent" is treated as information: the
                    // countdown restarts as if the resend had succeeded.
                    if (e.getMessage() != null && e.getMessage().contains("already been sent")) {
                        startTimer(); // Start timer if OTP was actually already sent
                        com.pridevio.connector.util.AlertUtils.showInfo(rootPane, "Info", e.getMessage());
                    } else {
                        com.pridevio.connector.util.AlertUtils.showError(rootPane, "Error",
                                "Resend Failed: " + e.getMessage());
                    }
                });
            }
        }).start();
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        close();
    }

    @FXML
    private Label errorLabel;

    /**
     * Success and cancel both end here. A parent that is not a StackPane leaves rootPane attached.
     */
    private void close() {
        if (timeline != null)
            timeline.stop();
        if (onCloseCallback != null) {
            onCloseCallback.run();
        }
        if (rootPane.getParent() instanceof StackPane) {
            ((StackPane) rootPane.getParent()).getChildren().remove(rootPane);
        }
    }
}

/*
 * Runs a JavaFX desktop window that lives on in the system tray, and lets only one copy run at a
 * time. Loading the class first installs a process-wide TLS trust built from a configured CA
 * certificate. start restores saved state, claims a local port as a single-instance lock, sets up
 * the tray icon, loads the dashboard FXML into a transparent, screen-fitted window and schedules
 * update checks. Closing the window only hides it; a tray click, a second launch or the tray menu
 * brings it back, and the tray menu's exit path cleans up sync work and ends the process.
 */
package com.pridevio.connector;

import com.pridevio.connector.components.controller.TrayMenuController;
import com.pridevio.connector.config.PropertyLoader;
import com.pridevio.connector.service.SyncManager;
import com.pridevio.connector.util.AlertUtils;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.ThemeManager;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainApp extends Application {

    /**
     * Loopback port used as the single-instance lock; a second copy that cannot bind it connects
     * to it instead to wake the running one.
     */
    private static final int PORT = 58456;
    /**
     * Held open for the life of the process so the port stays bound; it is set in
     * checkSingleInstance and read by the listener thread.
     */
    private static ServerSocket serverSocket;
    private Stage primaryStage;
    private TrayIcon trayIcon;
    /**
     * Built lazily on the first right-click in showTrayMenu and reused afterwards.
     */
    private Stage trayMenuStage;

    static {
        // Runs once when the class loads, so the default TLS context is replaced before start
        // opens any connection.
        initializeGlobalSslTrust();

        // Set here, ahead of start, so the value is in place before any JavaFX web content is
        // created.
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
    }

    /**
     * Builds an SSLContext whose trust store holds only the certificate named by
     * api.ssl.cert.path, and installs it as both the JVM default and the HttpsURLConnection
     * default. A missing or blank property, or a path found neither on disk nor on the classpath,
     * returns without touching the defaults; any parse or setup error is printed and startup
     * continues.
     */
    private static void initializeGlobalSslTrust() {
        String certPath = PropertyLoader.get("api.ssl.cert.path");
        if (certPath == null || certPath.trim().isEmpty())
            return;

        try {
            InputStream is = null;
            File certFile = new File(certPath);
            // The path is tried as a file first; only if no such file exists is it read as a
            // classpath resource.
            if (certFile.exists()) {
                is = new FileInputStream(certFile);
            } else {
                // Classpath lookups need an absolute name, so "certs/ca.pem" becomes
                // "/certs/ca.pem" while "/certs/ca.pem" is used as is.
                String resourcePath = certPath.startsWith("/") ? certPath : "/" + certPath;
                is = MainApp.class.getResourceAsStream(resourcePath);
            }

            if (is == null)
                return;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate caCert = (X509Certificate) cf.generateCertificate(is);
            is.close();

            java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            // Loading with null creates an empty store, so portal_ca ends up as its only trusted
            // entry.
            ks.load(null, null);
            ks.setCertificateEntry("portal_ca", caCert);

            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
                    .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered; only the trust side is
            // customised.
            sslContext.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());

            // Set as Global Defaults
            javax.net.ssl.SSLContext.setDefault(sslContext);
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            System.out.println("[SSL] Global SSL Trust initialized with certificate: " + certPath);
        } catch (Exception e) {
            System.err.println("[SSL] Critical Error initializing global SSL trust: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Load persisted state (e.g. maximized) before anything else
        AppState.loadState();

        // Global Exception Handler (Catch startup crashes)
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Applies to any thread without its own handler; the alert is posted with runLater
            // because the failing thread may not be the JavaFX thread, and a failure of the alert
            // itself is only printed.
            throwable.printStackTrace();
            Platform.runLater(() -> {
                try {
                    AlertUtils.showError("Startup Error",
                            "An unexpected error occurred during startup:\n" + throwable.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });

        // Stored before the instance check so showStage, which the wake-up listener can call, has
        // a window to show.
        this.primaryStage = stage;

        // Single Instance Check
        if (!checkSingleInstance()) {
            return; // Exit if already running
        }

        // Prevent app from stopping when window is closed
        Platform.setImplicitExit(false);

        // System Tray Setup
        setupSystemTray();

        // Initialize Stage as Transparent BEFORE loading scenes
        stage.initStyle(StageStyle.TRANSPARENT);

        // Load FXML and Set Scene
        String fxmlPath = "/com/pridevio/connector/fxml/dashboard/auth-view.fxml";
        // getResource returns null rather than throwing, so a missing view is turned into an
        // explicit exception here.
        URL resource = getClass().getResource(fxmlPath);
        if (resource == null) {
            throw new RuntimeException("FXML file not found at: " + fxmlPath);
        }

        // Load resource bundle explicitly
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com.pridevio.connector.i18n.messages");
        FXMLLoader loader = new FXMLLoader(resource);
        // Attaching the bundle lets the FXML resolve %key text against the messages bundle for the
        // default locale.
        loader.setResources(bundle);

        // --- DYNAMIC SCREEN SIZING ---
        javafx.geometry.Rectangle2D screenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        double prefWidth = 950;
        double prefHeight = 710;

        // If screen is smaller than preferred, use 90% of screen
        if (screenBounds.getWidth() < prefWidth || screenBounds.getHeight() < prefHeight) {
            // Example: visual bounds of 1280x680 take this branch because 680 < 710; width stays
            // min(950, 1152) = 950 and height becomes min(710, 612) = 612.
            prefWidth = Math.min(prefWidth, screenBounds.getWidth() * 0.9);
            prefHeight = Math.min(prefHeight, screenBounds.getHeight() * 0.9);
        }

        // Loading happens only after the bundle is set; a view with broken markup throws out of
        // start.
        Scene scene = new Scene(loader.load(), prefWidth, prefHeight);

        // Ensure Scene is transparent
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);

        // Apply Global Updates check
        com.pridevio.connector.service.UpdateService.getInstance().checkForUpdates();

        // Repeat the update check every configured number of hours
        int intervalHours = Integer.parseInt(PropertyLoader.get("connector.update.interval.hours", "4"));
        // The interval comes from connector.update.interval.hours, default 4; a non-numeric value
        // throws NumberFormatException out of start, and zero or less makes scheduleAtFixedRate
        // throw IllegalArgumentException. The first scheduled run comes one interval in, since one
        // check has just been made.
        java.util.concurrent.ScheduledExecutorService scheduler = java.util.concurrent.Executors
                .newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            com.pridevio.connector.service.UpdateService.getInstance().checkForUpdates();
        }, intervalHours, intervalHours, java.util.concurrent.TimeUnit.HOURS);

        // Also check for update when the user focuses the app window
        stage.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
            // Fires on every focus gain, so switching back to the window repeatedly triggers a
            // check each time.
            if (isNowFocused) {
                com.pridevio.connector.service.UpdateService.getInstance().checkForUpdates();
            }
        });

        // Apply light theme
        ThemeManager.applyTheme(scene.getRoot(), ThemeManager.Theme.LIGHT, false);

        // Setup Stage

        // Set icon
        if (getClass().getResource("/fin_logo.png") != null) {
            // Icons are tried in a fixed order and only the first resource that exists is added.
            stage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/fin_logo.png")));
        } else if (getClass().getResource("/tray-icon.png") != null) {
            stage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/tray-icon.png")));
        } else if (getClass().getResource("/miniLogo.ico") != null) {
            stage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/miniLogo.ico")));
        }
        stage.setTitle("FinlyticZ Connect");

        stage.setScene(scene);

        // Handle Close request to hide to tray
        stage.setOnCloseRequest(event -> {
            // Consuming the event keeps the window from closing; with implicit exit turned off the
            // runtime stays up while the stage is hidden.
            event.consume();
            hideToTray();
        });

        // Reads the flag loaded by AppState.loadState at the top of start.
        if (AppState.isMaximizedManual) {
            stage.setMaximized(true);
        }

        stage.show();
    }

    /**
     * Returns true when this process should carry on starting: either it bound PORT and now owns
     * the lock, or the bind failed with some other IO error and startup continues without a
     * wake-up listener. When the port is already taken it connects once to signal the running copy
     * and ends this process.
     */
    private boolean checkSingleInstance() {
        try {
            serverSocket = new ServerSocket(PORT);
            // Server started successfully (First Instance)
            // Start a background thread to listen for wake-up signals
            Thread listener = new Thread(() -> {
                // Loops for the life of the process; each incoming connection carries no data and
                // only means bring the window forward, and an error on one accept is printed and
                // the loop continues.
                while (true) {
                    try {
                        Socket clientSocket = serverSocket.accept();
                        Platform.runLater(this::showStage);
                        clientSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // As a daemon thread the blocked accept never keeps the JVM alive on its own.
            listener.setDaemon(true);
            listener.start();
            return true;
        } catch (BindException e) {
            // Port is already in use -> Instance already running
            System.out.println("Another instance is running. Waking it up...");

            try {
                // Connecting is the whole signal; the running copy's listener shows its window
                // when it accepts.
                Socket socket = new Socket("localhost", PORT);
                socket.close(); // We don't need to send data, just connection attempt is signal
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            System.exit(0); // Kill this new instance
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return true; // Continue startup if the instance check itself fails
        }
    }

    private void setupSystemTray() {
        // Without tray support trayIcon stays null, so hideToTray hides the window without a
        // balloon message and only a second launch can bring it back.
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported");
            return;
        }

        final SystemTray tray = SystemTray.getSystemTray();

        // Important: Keep JavaFX running when window is closed
        Platform.setImplicitExit(false);

        // Create Tray Icon
        java.awt.Image image = null;
        try {
            // Same resource order as the window icon in start.
            URL iconUrl = getClass().getResource("/fin_logo.png");
            if (iconUrl == null) {
                System.err.println("❌ /fin_logo.png not found, trying tray-icon.png");
                iconUrl = getClass().getResource("/tray-icon.png");
            }
            if (iconUrl == null) {
                // Last icon fallback
                iconUrl = getClass().getResource("/miniLogo.ico");
            }

            if (iconUrl != null) {
                System.out.println("✅ Loading Tray Icon from: " + iconUrl);
                image = javax.imageio.ImageIO.read(iconUrl);
            } else {
                System.err.println("❌ No icon resource found at all!");
            }
        } catch (Exception e) {
            System.err.println("❌ Exception loading tray icon: " + e.getMessage());
        }

        // ImageIO.read returns null for formats it has no reader for, which lands here as well as
        // a missing resource or a read error.
        if (image == null) {
            // Basic fallback (16x16 transparent if all else fails)
            image = new java.awt.image.BufferedImage(16, 16,
                    java.awt.image.BufferedImage.TYPE_INT_ARGB);
        }

        // The tray menu is a JavaFX Stage shown on mouse clicks

        trayIcon = new TrayIcon(image, "FinlyticZ Connect");
        // Scales the image to whatever size the tray gives the icon.
        trayIcon.setImageAutoSize(true);

        // Add Mouse Listener for Actions
        trayIcon.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                // Left Click -> Open App
                if (e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
                    // Mouse events arrive on the AWT event thread, so both actions are handed to
                    // the JavaFX thread with runLater. Button 1 is tested first, so a left release
                    // opens the window even where the platform marks it as a popup trigger.
                    Platform.runLater(MainApp.this::showStage);
                }
                // Right Click -> Show Menu
                else if (e.isPopupTrigger() || e.getButton() == java.awt.event.MouseEvent.BUTTON3) {
                    Platform.runLater(() -> showTrayMenu(e.getX(), e.getY()));
                }
            }
        });

        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            System.out.println("TrayIcon could not be added.");
        }
    }

    /**
     * Creates the tray menu stage on first use and afterwards only moves and shows it. The
     * controller gets two callbacks: one that shows the main window and one that removes the tray
     * icon and ends the app.
     */
    private void showTrayMenu(double x, double y) {
        try {
            if (trayMenuStage == null) {
                FXMLLoader loader = new FXMLLoader(
                        getClass().getResource("/com/pridevio/connector/fxml/components/tray-menu.fxml"));
                Parent root = loader.load();
                TrayMenuController controller = loader.getController();
                controller.setCallbacks(this::showStage, () -> {
                    SystemTray.getSystemTray().remove(trayIcon);
                    stopApp();
                });

                trayMenuStage = new Stage();
                trayMenuStage.initStyle(StageStyle.TRANSPARENT);
                Scene scene = new Scene(root);
                // A null fill together with the transparent stage style leaves no window
                // background behind the menu's own styled content.
                scene.setFill(null);
                scene.getStylesheets()
                        .add(getClass().getResource("/com/pridevio/connector/css/dark-theme.css").toExternalForm());

                trayMenuStage.setScene(scene);
                trayMenuStage.setAlwaysOnTop(true);

                // Hide on focus loss
                trayMenuStage.focusedProperty().addListener((obs, oldVal, newVal) -> {
                    // Hides the menu as soon as it loses focus, such as on a click elsewhere;
                    // requestFocus after show gives it focus to lose.
                    if (!newVal)
                        trayMenuStage.hide();
                });
            }

            // Place the menu above and to the left of the click
            trayMenuStage.setX(x - 240);
            // Example: a click reported at (1800, 1050) puts the menu's top-left corner at (1560,
            // 750).
            trayMenuStage.setY(y - 300);

            trayMenuStage.show();
            trayMenuStage.requestFocus();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from the wake-up listener, a tray left click and the tray menu. Showing comes first
     * so a hidden window reappears, then setIconified(false) restores a minimized one and toFront
     * raises it.
     */
    private void showStage() {
        if (primaryStage != null) {
            primaryStage.show();
            primaryStage.setIconified(false);
            primaryStage.toFront();
        }
    }

    /**
     * Leaves the process running; the tray balloon is skipped when no tray icon was created.
     */
    private void hideToTray() {
        if (primaryStage != null) {
            primaryStage.hide();
            // Notify that the app is still running
            if (trayIcon != null) {
                trayIcon.displayMessage("FinlyticZ Connect", "Application is running in background.",
                        TrayIcon.MessageType.INFO);
            }
        }
    }

    /**
     * Exit path of the tray menu; System.exit ends threads that Platform.exit leaves running, such
     * as the non-daemon update scheduler.
     */
    private void stopApp() {
        SyncManager.cleanup();
        Platform.exit();
        System.exit(0);
    }

    /**
     * Lifecycle hook the JavaFX runtime calls when the application exits, so sync cleanup also
     * runs on exits not started by stopApp.
     */
    @Override
    public void stop() throws Exception {
        SyncManager.cleanup();
        super.stop();
    }

    /**
     * Second entry point that launches this class directly; unlike Launcher it passes no
     * command-line arguments.
     */
    public static void main(String[] args) {
        launch();
    }
}

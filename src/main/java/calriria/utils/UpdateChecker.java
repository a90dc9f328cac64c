/*
 * Reads a version string over HTTP and shows an alert when it differs from
 * VersionInfo.CURRENT_VERSION. The address comes from setting. Any failure to connect or read is
 * printed to the console and ends the check without an alert.
 */
package calriria.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;

/**
 * Asks the update server for the latest version and announces a different one.
 */
public final class UpdateChecker {

    private UpdateChecker() {}

    /**
     * A setting: the system property, else the environment variable, else the default.
     */
    public static String setting(String property, String envVariable, String defaultValue) {
        // The environment value is passed as getProperty's default, so the property wins over it.
        // When both are missing the result is null, which falls back to defaultValue.
        String value = System.getProperty(property, System.getenv(envVariable));
        return value != null ? value : defaultValue;
    }

    public static void checkForUpdates() {
        String updateUrl = setting("calriria.updateUrl", "CALRIRIA_UPDATE_URL",
                "https://yourserver.com/api/latest_version.txt");
        String latest;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(updateUrl).openConnection();
            // Connect and read are each capped at 4 seconds, so an unreachable server cannot hold
            // the caller much longer than that per phase.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // Lines are joined without separators and trimmed, so a trailing newline in the
                // response does not count as a difference.
                latest = in.lines().collect(Collectors.joining()).trim();
            }
        } catch (Exception e) {
            System.out.println("🌐 Update server not reachable: " + e.getMessage());
            return;
        }

        // Any difference, older or newer, triggers the alert, because the versions are compared as
        // text only. showAndWait needs the JavaFX application thread, so this must be called from
        // it.
        if (!latest.equals(VersionInfo.CURRENT_VERSION)) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Update Available");
            alert.setHeaderText("A new version is available: " + latest);
            alert.setContentText("You are using version " + VersionInfo.CURRENT_VERSION + ".");
            alert.showAndWait();
        }
    }
}

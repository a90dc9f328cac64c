/*
 * Activates a license from a key and a name or email typed into the form. onActivateClicked checks
 * both inputs and first asks a remote verification service for the allowed goat count. It falls
 * back to a local key-format check only when that service cannot be reached, signalled by -1. A
 * positive count replaces the stored license row through saveSecureLicense, updates the status
 * label and refreshes LicenseManager; every other outcome shows an error in the same label.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.LicenseManager;
import calriria.utils.SecurityUtils;
import calriria.utils.UpdateChecker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.json.JSONObject;

public class LicenseActivationController {

    @FXML private TextField txtLicenseKey;
    @FXML private TextField txtIssuedTo;
    @FXML private Button btnActivate;
    @FXML private Label lblStatus;

    @FXML
    private void onActivateClicked() {
        // Trimming makes input made only of spaces count as empty.
        String licenseKey = txtLicenseKey.getText().trim();
        String issuedTo = txtIssuedTo.getText().trim();

        if (licenseKey.isEmpty()) {
            lblStatus.setText("Please enter your license key.");
            lblStatus.setStyle("-fx-text-fill: red;");
            return;
        }

        if (issuedTo.isEmpty()) {
            lblStatus.setText("Please enter your name or email.");
            lblStatus.setStyle("-fx-text-fill: red;");
            return;
        }

        // ✅ Try verifying with online server (optional)
        int allowedGoats = verifyOnlineLicense(licenseKey, issuedTo);

        // ✅ If offline or server unavailable, try local first-time activation
        if (allowedGoats == -1) {
            // Only -1 triggers the fallback, so a server answer of 0 (key rejected) is final and
            // never checked locally.
            allowedGoats = validateLocalLicenseKey(licenseKey);
        }

        // Zero and any negative count are both treated as invalid.
        if (allowedGoats > 0) {
            // Neither path yields a server signature, so null is passed and saveSecureLicense
            // stores it as an empty string.
            saveSecureLicense(licenseKey, allowedGoats, issuedTo, null);
            lblStatus.setText("✅ License activated successfully! (" + allowedGoats + " Goats)");
            lblStatus.setStyle("-fx-text-fill: green;");
            LicenseManager.refreshLicenseStatus();
        } else {
            lblStatus.setText("❌ Invalid license key. Please purchase a valid one.");
            lblStatus.setStyle("-fx-text-fill: red;");
        }
    }

    // ---------------------------------------------------------------------
    // 🌐 Verify license online (HTTP POST to the PHP API)
    // Returns: number of goats allowed, 0 if invalid, -1 if offline
    // ---------------------------------------------------------------------
    private int verifyOnlineLicense(String licenseKey, String issuedTo) {
        try {
            // The endpoint comes from UpdateChecker.setting, given a property key, an environment
            // variable name and a fallback address.
            URL url = new URL(UpdateChecker.setting("calriria.licenseUrl", "CALRIRIA_LICENSE_URL",
                    "https://yourserver.com/api/verify_license.php"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connect and read timeouts are each four seconds; hitting either throws and is
            // reported as offline.
            conn.setConnectTimeout(4000); // 4-second timeout
            conn.setReadTimeout(4000);

            // Both values are form-encoded, so a name like "a b" is sent as "a+b".
            String params = "email=" + URLEncoder.encode(issuedTo, "UTF-8")
                          + "&license_key=" + URLEncoder.encode(licenseKey, "UTF-8");

            try (OutputStream os = conn.getOutputStream()) {
                // The encoded parameters contain only ASCII characters, so the platform default
                // charset from getBytes does not alter them.
                os.write(params.getBytes());
            }

            // getInputStream throws on an HTTP error status, which also ends in the offline
            // result.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = in.lines().collect(Collectors.joining());
            in.close();

            JSONObject obj = new JSONObject(response);
            // The status comparison ignores case; a missing status or max_goats key throws a
            // JSONException and is reported as offline rather than invalid.
            if (!obj.getString("status").equalsIgnoreCase("valid")) {
                return 0;
            }

            return obj.getInt("max_goats");
        } catch (Exception e) {
            System.out.println("🌐 Server not reachable: " + e.getMessage());
            return -1; // offline
        }
    }

    // ---------------------------------------------------------------------
    // 🔐 Simple local fallback check (for first-time offline activation)
    // ---------------------------------------------------------------------
    private int validateLocalLicenseKey(String key) {
        // Upper-casing lets lower-case keys match, so "calriria-std50-x" yields 50.
        key = key.toUpperCase();
        if (!key.startsWith("CALRIRIA-")) return 0;

        // The checks run in order and the first match wins, so a key containing both STD50 and ULT
        // gets 50.
        if (key.contains("STD50")) return 50;
        if (key.contains("PREM200")) return 200;
        if (key.contains("ULT")) return 999999; // Unlimited
        if (key.contains("FREE")) return 10;  // Free trial

        return 0; // invalid
    }

    // ---------------------------------------------------------------------
    // 💾 Save the approved license to the database
    // ---------------------------------------------------------------------
    private void saveSecureLicense(String licenseKey, int allowedGoats, String issuedTo, String serverSignature) {
    try (Connection conn = DatabaseHelper.connect()) {
        // Clean old license
        conn.createStatement().execute("DELETE FROM LicenseT");

        // The count is appended as decimal text, so the same key and name with 50 and 200 goats
        // give different hashes.
        String licenseHash = SecurityUtils.sha256(licenseKey + issuedTo + allowedGoats);
        String sig = (serverSignature == null) ? "" : serverSignature;
        // The checksum covers the key, the hash, the signature, the count and the name, so
        // changing any stored field no longer matches it.
        String checksum = SecurityUtils.sha256(licenseKey + licenseHash + sig + allowedGoats + issuedTo);

        String sql = "INSERT INTO LicenseT (licenseKey, licenseHash, serverSignature, isActive, maxGoats, issuedTo, activatedOn, checksum) VALUES (?, ?, ?, 1, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, licenseKey);
            stmt.setString(2, licenseHash);
            stmt.setString(3, sig);
            stmt.setInt(4, allowedGoats);
            stmt.setString(5, issuedTo);
            // The activation date is stored in ISO yyyy-MM-dd form.
            stmt.setString(6, LocalDate.now().toString());
            stmt.setString(7, checksum);
            stmt.executeUpdate();
        }

        System.out.println("✅ License approved for " + issuedTo);
    } catch (SQLException e) {
        e.printStackTrace();
        // A database failure is reported only through the status label.
        lblStatus.setText("Database error while saving license.");
        lblStatus.setStyle("-fx-text-fill: red;");
    }
}
}

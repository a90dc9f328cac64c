/*
 * Runs the login screen. handleLogin checks the entered mobile number and password against the
 * salted hashes in EmployeeT, then checks the single LicenseT row before swapping the login
 * window's scene for the dashboard and filling the screen. The license check recomputes a SHA-256
 * over the key, holder, goat limit and activation date and compares it with the stored hash. A
 * mismatch shows an alert and ends the process, and an empty table gets a freshly inserted trial
 * row. authenticate reports database errors through lblError, which handleLogin reads to decide
 * whether to add its own failure text.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.User;
import calriria.utils.LicenseEnforcer1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * FXML controller whose annotated fields are injected from the login view before initialize runs.
 */
public class Login2Controller {

    @FXML
    private StackPane rootPane;

    @FXML
    private TextField txtMobile;

    @FXML
    private PasswordField txtPassword;

    @FXML
    private Button btnLogin;

    @FXML
    private Hyperlink linkForgot;

    @FXML
    private Label lblError;

    @FXML
    private ImageView bgLoginPic;

    @FXML
    public void initialize() {
        // Loads the background picture from the classpath once the injected ImageView is
        // available.
        Image img = new Image(getClass().getResourceAsStream("/calriria/images/loginPic.png"));
        bgLoginPic.setImage(img);
    }

    // ===================== LOGIN HANDLER =====================
    @FXML
    private void handleLogin() {
        // The label is cleared first because the failure branch only writes its generic message
        // while the label is still empty.
        lblError.setVisible(true);
        lblError.setText("");

        String mobileNo = txtMobile.getText().trim();
        // Both inputs are trimmed, so surrounding spaces in the typed password are dropped before
        // the hash comparison.
        String password = txtPassword.getText().trim();

        if (mobileNo.isEmpty() || password.isEmpty()) {
            lblError.setText("\u274c Please enter username and password.");
            return;
        }

        // Null means either no matching employee or a query error already written to lblError.
        User loggedInUser = authenticate(mobileNo, password);

        if (loggedInUser != null) {
            lblError.setText("\u2705 Login successful!");

            // DETECT LICENSE TYPE (with tamper check)
            detectLicenseTypeFromDB();

            // INITIALIZE LICENSE ENFORCER
            LicenseEnforcer1.initializeFromDatabase();

            try {
                // The dashboard controller receives the user's id, name, role and picture before
                // the scene is shown.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Dashboard.fxml"));
                Parent dashboardRoot = loader.load();

                DashboardController controller = loader.getController();

                controller.setLoggedInUser(
                        loggedInUser.getEmpId(),
                        loggedInUser.getFirstName(),
                        loggedInUser.getRole(),
                        loggedInUser.getProfileImage()
                );

                // The login window's own stage is reused, so the login scene is replaced rather
                // than a new window opened.
                Stage stage = (Stage) txtMobile.getScene().getWindow();
                stage.setTitle("CalriRia - Dashboard");
                stage.setResizable(true);

                Scene scene = new Scene(dashboardRoot);
                stage.setScene(scene);

                // Picks the first screen overlapping the window's current bounds and falls back to
                // the primary screen when none match.
                Screen currentScreen = Screen.getScreensForRectangle(
                        stage.getX(), stage.getY(),
                        stage.getWidth(), stage.getHeight()
                ).stream().findFirst().orElse(Screen.getPrimary());

                // Visual bounds exclude taskbars, so the stage is sized to the usable area before
                // it is maximized.
                Rectangle2D visualBounds = currentScreen.getVisualBounds();
                stage.setX(visualBounds.getMinX());
                stage.setY(visualBounds.getMinY());
                stage.setWidth(visualBounds.getWidth());
                stage.setHeight(visualBounds.getHeight());
                stage.centerOnScreen();
                stage.setMaximized(true);
                stage.show();

                // ENFORCE FOR TRIAL USERS
                LicenseEnforcer1.enforceTrialIfExpired();

            } catch (IOException e) {
                // A load failure is thrown before the scene is replaced, so the login screen stays
                // visible with this message.
                e.printStackTrace();
                lblError.setText("\u274c Error loading Dashboard.");
            }
        } else if (lblError.getText().isEmpty()) { // a failed query has put its own message
            lblError.setText("\u274c Invalid mobile number or password.");
        }
    }

    // ===================== AUTHENTICATION =====================
    private User authenticate(String mobileNo, String password) {
        // Several employees may share a mobile number, so every matching row is read.
        String sql = "SELECT Emp_ID, First_Name, Role, Profile_Pic, Password FROM EmployeeT WHERE Mobile_No = ?";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, mobileNo);
            ResultSet rs = stmt.executeQuery();

            // The salted hash is checked here, on each employee with this mobile number
            while (rs.next()) {
                // Rows whose stored hash does not match the password are skipped, and the first
                // matching row in database order is the one logged in.
                if (!EmployeeFormController.PasswordUtils.checkPassword(password, rs.getString("Password"))) continue;
                String empId = rs.getString("Emp_ID");
                String firstName = rs.getString("First_Name");
                String role = rs.getString("Role");
                byte[] imageBytes = rs.getBytes("Profile_Pic");

                Image profileImage = null;
                if (imageBytes != null) {
                    // A null picture column leaves the user without a profile image.
                    profileImage = new Image(new ByteArrayInputStream(imageBytes));
                }

                return new User(empId, firstName, role, profileImage);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            // The message set here keeps handleLogin from overwriting it with the generic
            // invalid-credentials text.
            lblError.setText("\u274c Database error: " + e.getMessage());
        }
        return null;
    }

    // ===================== LICENSE TYPE DETECTION (WITH SECURITY) =====================
    private String detectLicenseTypeFromDB() {
        // Only the first row the database returns is checked, because the query has no ORDER BY.
        String sql = "SELECT id, licenseKey, issuedTo, maxGoats, activatedOn, licenseHash, isActive FROM LicenseT LIMIT 1";
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            if (rs.next()) {
                rs.getInt("id");
                String licenseKey = rs.getString("licenseKey");
                String issuedTo = rs.getString("issuedTo");
                int maxGoats = rs.getInt("maxGoats");
                String activatedOn = rs.getString("activatedOn");
                String storedHash = rs.getString("licenseHash");
                boolean isActive = rs.getBoolean("isActive");

                // VERIFY LICENSE HASH
                String computedHash = hashLicenseData(licenseKey, issuedTo, maxGoats, activatedOn);
                // A null stored hash also fails this comparison and is treated as tampering.
                if (!computedHash.equals(storedHash)) {
                    showSecurityAlert();
                    return "Tampered";
                }

                // CHECK IF FREE TRIAL EXISTS
                if (!isActive && maxGoats == 10) {
                    // Tiers follow maxGoats: an inactive row with exactly 10 is Free; otherwise 50
                    // gives Bronze, 51 gives Silver and 201 gives Gold. An inactive row with 20 is
                    // therefore Bronze.
                    return "Free";
                }

                // DETERMINE PAID TIER BASED ON maxGoats
                if (maxGoats <= 50) return "Bronze";
                else if (maxGoats <= 200) return "Silver";
                else return "Gold";
            } else {
                // NO LICENSE FOUND = CREATE SECURE FREE TRIAL
                createSecureFreeTrial();
                // Free is returned whether or not the insert succeeded.
                return "Free";
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return "Free"; // Default to Free on error
        }
    }

    // ===================== LICENSE HASH =====================
    private String hashLicenseData(String key, String issuedTo, int maxGoats, String activatedOn) {
        try {
            // Fields are joined with '|', and nulls become empty text. For example, key "K",
            // holder null, 10 goats and date "D" hash the string "K||10|D", exactly as if the
            // holder were empty.
            String base = (key == null ? "" : key) + "|" +
                    (issuedTo == null ? "" : issuedTo) + "|" +
                    maxGoats + "|" +
                    (activatedOn == null ? "" : activatedOn);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(base.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Each byte is masked to 0–255 and padded to two hex digits, so 0x0a becomes "0a"
                // and the result is always 64 characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // The caller compares this result with the stored hash as it would any other value.
            return "";
        }
    }

    // ===================== SECURE FREE TRIAL CREATION =====================
    private void createSecureFreeTrial() {
        // The key is "FREE-" followed by the first 8 characters of a random UUID.
        String licenseKey = "FREE-" + UUID.randomUUID().toString().substring(0, 8);
        // The operating-system account name is recorded as the license holder.
        String issuedTo = System.getProperty("user.name");
        int maxGoats = 10;
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which is both stored and hashed.
        String activatedOn = LocalDate.now().toString();

        // The hash covers exactly the values inserted below, so the next detection recomputes the
        // same digest.
        String hash = hashLicenseData(licenseKey, issuedTo, maxGoats, activatedOn);

        // isActive is fixed at 0, which together with maxGoats 10 makes detection classify this
        // row as Free.
        String insertSQL = "INSERT INTO LicenseT (licenseKey, issuedTo, maxGoats, activatedOn, licenseHash, isActive) VALUES (?, ?, ?, ?, ?, 0)";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(insertSQL)) {
            stmt.setString(1, licenseKey);
            stmt.setString(2, issuedTo);
            stmt.setInt(3, maxGoats);
            stmt.setString(4, activatedOn);
            stmt.setString(5, hash);
            stmt.executeUpdate();
            System.out.println("\u2705 Secure Free Trial license created successfully.");
        } catch (SQLException e) {
            // A failed insert is only printed, and no row exists for the next login to verify.
            e.printStackTrace();
        }
    }

    // ===================== SECURITY ALERT =====================
    private void showSecurityAlert() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("License Verification Failed");
        alert.setHeaderText("License File Tampered");
        alert.setContentText("Your license information appears to have been modified.\n\n" +
                "CalriRia is going to crash until when a true license is reactivated.");
        // showAndWait blocks until the alert is dismissed, and only then does the application shut
        // down.
        alert.showAndWait();
        Platform.exit();
        System.exit(0);
    }

    // ===================== FORGOT PASSWORD =====================
    @FXML
    private void onForgotPassword(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/RecoverPassword.fxml"));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Forgot Password");
            stage.setResizable(false);
            stage.setMaximized(false);
            stage.setScene(new Scene(root));
            // Application-modal blocks input to the login window, and showAndWait returns only
            // when the recovery window closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

        } catch (IOException e) {
            // A load failure is only printed, and the login screen stays as it was.
            e.printStackTrace();
        }
    }
}

/*
 * Collects a supplier's name, telephone, email, address and notes from an FXML form and inserts
 * them as one row into SuppliersT through DatabaseHelper.connect(). Save validates the required
 * fields, reports results in lblError and shows an alert on a database error. A successful insert
 * clears the form but leaves the window open, while cancel clears the fields and closes the
 * window.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class SuppliersEntryController {

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnSave;

    @FXML
    private TextArea txtPhysicalAddress;

    @FXML
    private TextField txtEmail;

    @FXML
    private TextField txtSupplierName;

    @FXML
    private Label lblError;

    @FXML
    private TextField txtTelephone;

    @FXML
    private TextArea txtNotes;

    @FXML
    public void onCancel(ActionEvent event){
          // Get the current stage (window) from the button's scene
       handleClearForm();
        // The event source is cast to Button, so this handler works only when wired to a button's
        // action.
        Button sourceButton = (Button) event.getSource();
        Stage stage = (Stage) sourceButton.getScene().getWindow();
        stage.close();                                    

    }

    @FXML
    public void onSaveClicked(ActionEvent event) {
        // The label is emptied before validation so an earlier success or error message does not
        // linger; validateFields may set a new one.
        lblError.setVisible(true);
        lblError.setText("");

        // Invalid input returns before any connection is opened.
        if (!validateFields()) {
            return;
        }

        String sql = "INSERT INTO SuppliersT (Supplier_Name, Telephone, Email, Physical_Address, Notes) VALUES (?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // Parameter indexes follow the column order in the SQL text.
            stmt.setString(1, txtSupplierName.getText());
            stmt.setString(2, txtTelephone.getText());
            stmt.setString(3, txtEmail.getText());
            stmt.setString(4, txtPhysicalAddress.getText());
            stmt.setString(5, txtNotes.getText());

            int rowsInserted = stmt.executeUpdate();
            // The form is cleared only after a row is inserted; after an SQLException the entered
            // values stay so they can be corrected and saved again.
            if (rowsInserted > 0) {
                lblError.setText("✅ Supplier saved successfully");
                lblError.setVisible(true);
                handleClearForm();
            }

        } catch (SQLException e) {
            showAlert(AlertType.ERROR, "Database Error", "Failed to save record: " + e.getMessage());
        }
    }

    public void handleClearForm() {
        txtSupplierName.clear();
        txtTelephone.clear();
        txtEmail.clear();
        txtPhysicalAddress.clear();
        txtNotes.clear();
    }

    private boolean validateFields() {
        boolean valid = true;

        // Email and notes are optional. Whitespace-only text passes, since isEmpty does not trim.
        if (txtSupplierName.getText().isEmpty() ||
                txtTelephone.getText().isEmpty() ||
                txtPhysicalAddress.getText().isEmpty()) {
            valid = false;
        }

        if (!valid) {
            lblError.setText("X Enter the required fields");
            lblError.setVisible(true);
        }
        return valid;
    }

    private void showAlert(AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}

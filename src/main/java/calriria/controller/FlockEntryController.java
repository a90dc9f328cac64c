/*
 * Inserts one flock (name, description and location) into FlocksT once all three fields are
 * filled. lblError is the single status line: it shows both the validation message and the success
 * message. After a successful insert the fields are cleared, ready for the next entry.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Saves one flock to FlocksT. The window stays open after a save so that more flocks can be
 * entered.
 */
public class FlockEntryController {

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnSave;

    @FXML
    private TextArea txtComments;

    @FXML
    private TextField txtLocation;

    @FXML
    private TextField txtFlock;
    @FXML
    private Label lblError;

    /**
     * Clears the fields, then closes the window that owns the clicked button.
     */
    @FXML
    public void onCancel(ActionEvent event) {
        handleClearForm();
        Button source = (Button) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    @FXML
    public void onSaveClicked(ActionEvent event) {
        // Blanking the status line first stops a message from the previous attempt from lingering.
        lblError.setVisible(true);
        lblError.setText("");

        // On failure validateFields has already written the message, and nothing is sent to the
        // database.
        if (!validateFields()) return;

        String sql = "INSERT INTO FlocksT (Flock_Name, Description, Location) VALUES (?, ?, ?)";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // Parameters 1 to 3 follow the column order in the INSERT.
            stmt.setString(1, txtFlock.getText());
            stmt.setString(2, txtComments.getText());
            stmt.setString(3, txtLocation.getText());

            int rowsInserted = stmt.executeUpdate();
            // Fields clear only when a row was inserted. A SQLException keeps the typed text and
            // shows an error alert instead.
            if (rowsInserted > 0) {
                lblError.setText("\u2705 Flock saved successfully");
                lblError.setVisible(true);
                handleClearForm();
            }

        } catch (SQLException e) {
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save record: " + e.getMessage());
        }
    }

    public void handleClearForm() {
        txtFlock.clear();
        txtComments.clear();
        txtLocation.clear();
    }

    private boolean validateFields() {
        // isEmpty does not trim, so a field holding only spaces passes this check.
        if (txtFlock.getText().isEmpty() ||
            txtComments.getText().isEmpty() ||
            txtLocation.getText().isEmpty()) {
            lblError.setText("X All fields are required");
            lblError.setVisible(true);
            return false;
        }
        return true;
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

}

/*
 * Saves a new breed from three form fields into BreedsT and closes its window on cancel. On save,
 * the fields are first checked for empty text, then inserted with one prepared statement. On
 * success a confirmation goes in the status label and the form is cleared. A database failure
 * instead shows an error dialog.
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

public class BreedEntryController {


    @FXML
    private Button btnCancel;

    @FXML
    private Button btnSave;

    @FXML
    private TextArea txtComments;

    @FXML
    private TextField txtOrigin;

    @FXML
    private TextField txtBreed;
    @FXML
    private Label lblError;

@FXML
public void onCancel(ActionEvent event) {
    handleClearForm();
    // The window is reached through the control that fired the event, so onCancel must be wired to
    // a Button's action or this cast throws.
    Button source = (Button) event.getSource();
    Stage stage = (Stage) source.getScene().getWindow();
    stage.close();
}


    @FXML
    public void onSaveClicked(ActionEvent event) {


        lblError.setVisible(true);
        // The label is emptied up front so an earlier message does not linger when validation
        // passes.
        lblError.setText("");

        if (!validateFields()) return;

        String sql = "INSERT INTO BreedsT (Breed_Name, Description, Origin) VALUES (?, ?, ?)";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, txtBreed.getText());
            stmt.setString(2, txtComments.getText());
            stmt.setString(3, txtOrigin.getText());

            int rowsInserted = stmt.executeUpdate();
            if (rowsInserted > 0) {

                lblError.setText("\u2705 Breed saved successfully");
                lblError.setVisible(true);
                // The form is cleared only when the insert reports at least one row, and the
                // success text stays visible afterwards.
                handleClearForm();

            }

        } catch (SQLException e) {
            // The form keeps its contents here, so the user can retry after reading the database's
            // message.
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save record: " + e.getMessage());
        }
    }

    public void handleClearForm() {
        txtBreed.clear();
        txtComments.clear();
        txtOrigin.clear();
    }

    private boolean validateFields() {
        // The test is isEmpty without trimming, so a field holding only spaces counts as filled.
        if (txtBreed.getText().isEmpty() ||
            txtComments.getText().isEmpty() ||
            txtOrigin.getText().isEmpty()) {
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

/*
 * Saves a copy of the program's database file to a place the user picks. The save dialog belongs
 * to the window of the clicked control. Files.copy overwrites any file already there, and an alert
 * reports either the target path or the I/O error's message.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.stage.FileChooser;

/**
 * Backup view: saves a copy of the database file where the user picks.
 */
public class BackupController {

    @FXML
    private void onBackup(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Backup");
        fileChooser.setInitialFileName("farmData.db");

        // null when the dialog is cancelled: nothing is written
        File file = fileChooser.showSaveDialog(((Node) event.getSource()).getScene().getWindow());
        if (file != null) {
            try {
                // REPLACE_EXISTING lets the user pick an existing file in the dialog; without it
                // the copy would fail with FileAlreadyExistsException.
                Files.copy(DatabaseHelper.getDbPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                showAlert("Backup Successful", "Database backed up to:\n" + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                showAlert("Backup Failed", "An error occurred while backing up:\n" + e.getMessage());
            }
        }
    }

    /**
     * Failures also use an INFORMATION alert, so only the title tells success from failure.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setContentText(message);
        alert.showAndWait();
    }
}

/*
 * Drives a popup form that records an event for an employee, either as a new row or as an edit of
 * an existing row. The caller first prepares the form: setEmployeeId fixes the ID for a new event,
 * and loadEventDetails fills the fields and switches the form to edit mode. On save, the event
 * write and, for leaving events, the employee's archiving are committed together on one
 * connection, and then the popup closes.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class EmployeeEventController implements Initializable{

    @FXML private TextField txtEmpID;
    @FXML private ComboBox<String> cmbEventType;
    @FXML private DatePicker dateEvent;
    @FXML private TextArea txtDescription;
    @FXML private Button btnSave;
    @FXML private Button btnCancel;

    private int eventId; // Set by loadEventDetails: Save then changes that event instead of adding one
    
    /**
     * Makes the ID read-only so the event stays tied to the employee the caller chose.
     */
    public void setEmployeeId(int empId) {
        txtEmpID.setText(String.valueOf(empId));
        // Disable editing so user can't change ID
        txtEmpID.setEditable(false);
    }


    /**
     * Runs once after injection, so the date picker and the fixed event types exist before any
     * loader sets values.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
  
        // Default date is today
        dateEvent.setValue(LocalDate.now());

        // Populate combo box
        cmbEventType.getItems().addAll(
            "Fired", "Resigned", "Promoted", "Transfered", "Suspended",
            "Resumed Duty", "Awarded", "Warned", "Training", "Dead", "Other"
        );
    }

    @FXML
    private void onSaveEvent(ActionEvent event) {
        // txtEmpID.getText() and txtDescription.getText() are trimmed directly, so the value
        // checks below apply to the trimmed text.
        String empId = txtEmpID.getText().trim();
        String eventType = cmbEventType.getValue();
        LocalDate eventDate = dateEvent.getValue();
        String description = txtDescription.getText().trim();

        // Validation
        if (empId == null || empId.isEmpty() || eventType == null || eventType.isEmpty() || eventDate == null || cmbEventType.getValue()==null || txtDescription.getText()==null || txtDescription.getText().trim().isEmpty()) {
            // The employee ID, event type, date and non-blank description are all required. A
            // missing one stops the save before any database work.
            showAlert(Alert.AlertType.ERROR, "Validation Error", "Please fill in All fields");
            return;
        }

        String insertSQL = "INSERT INTO EmployeeEventsT (Emp_ID, EventType, EventDate, Description) VALUES (?, ?, ?, ?)";
        String editSQL = "UPDATE EmployeeEventsT SET Emp_ID = ?, EventType = ?, EventDate = ?, Description = ? WHERE Event_ID = ?";
        
        try (Connection conn = DatabaseHelper.connect()) {
            conn.setAutoCommit(false); // Important for transaction safety
            
            // 1. Insert the event, or change the one loadEventDetails loaded
            try (PreparedStatement pstmt = conn.prepareStatement(eventId == 0 ? insertSQL : editSQL)) {
                // Non-numeric ID text throws here. It is handled by the NumberFormatException
                // branch as an input error.
                pstmt.setInt(1, Integer.parseInt(empId));
                pstmt.setString(2, eventType);
                // LocalDate.toString gives ISO text such as 2024-01-05, which is the form
                // loadEventDetails parses back.
                pstmt.setString(3, eventDate.toString());
                pstmt.setString(4, description);
                // Only the UPDATE statement has a fifth placeholder, the Event_ID in its WHERE
                // clause.
                if (eventId != 0) pstmt.setInt(5, eventId);
                pstmt.executeUpdate();
            }

            // 2. If the event is "Fired", "Resigned" or "Dead", archive the employee in EmployeeT
            if (eventType.equalsIgnoreCase("Fired") || eventType.equalsIgnoreCase("Resigned") || eventType.equalsIgnoreCase("Dead")) {
                // The archive date is the event's date, not today. It is matched
                // case-insensitively on the three leaving types.
                String updateSQL = "UPDATE EmployeeT SET isActive = 0, Archive_Date = ? WHERE Emp_ID = ?";
                try (PreparedStatement updateStmt = conn.prepareStatement(updateSQL)) {
                    updateStmt.setString(1, eventDate.toString());
                    updateStmt.setInt(2, Integer.parseInt(empId));
                    updateStmt.executeUpdate();
                }
            }
            
            conn.commit(); // Commit both operations if successful

            showAlert(Alert.AlertType.INFORMATION, "Success", "Employee event saved successfully!");
            // The form is cleared before the window closes, so no values stay in the controller
            // after a successful save.
            clearForm();
            
            // Close the popup automatically on success
            Stage stage = (Stage) btnSave.getScene().getWindow();
            stage.close();

        } catch (SQLException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save event: " + e.getMessage());
        } catch (NumberFormatException e) {
             // The employee ID must be a valid number, and this branch reports any text that is
             // not.
             showAlert(Alert.AlertType.ERROR, "Input Error", "Employee ID must be a valid number.");
        }
    }

    @FXML
    private void onCancel(ActionEvent event) {
        // Closes the window that owns the clicked control, without saving anything.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    private void clearForm() {
        txtEmpID.clear();
        cmbEventType.getSelectionModel().clearSelection();
        dateEvent.setValue(null);
        txtDescription.clear();
    }

    /**
     * With the header set to null the dialog shows only its title and message. showAndWait blocks
     * until the user closes it.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * If no row matches the ID, the fields and eventId stay as they were, so a later save inserts
     * a new event.
     */
    public void loadEventDetails(int eventID) {
        String query = "SELECT * FROM EmployeeEventsT WHERE Event_ID = ?";
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement ps = conn.prepareStatement(query)) {

            ps.setInt(1, eventID);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                txtEmpID.setText(String.valueOf(rs.getInt("Emp_ID")));
                String eventType = rs.getString("EventType");
                cmbEventType.setValue(eventType);
                String eventDateStr = rs.getString("EventDate"); // stored as yyyy-MM-dd by onSaveEvent

                if (eventDateStr != null && !eventDateStr.isEmpty()) {
                    dateEvent.setValue(LocalDate.parse(eventDateStr));
                }
                       
                txtDescription.setText(rs.getString("Description"));
                // eventId is set only after a row has been read, so edit mode starts only for an
                // event that exists.
                this.eventId = eventID;
             
            } // end if
        } catch (SQLException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to load event: " + e.getMessage());
        } // end catch
    } // end loadEventDetails
}

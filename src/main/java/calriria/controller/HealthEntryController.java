/*
 * Records a health event for one or more goats and writes one HealthT row per goat. initialize
 * presets the date and fills the four choice lists. addGoatToList is called from outside the form
 * to fill the goat list. onClickEnter validates the form, looks up each listed tag's Goat_ID on
 * one shared connection, inserts all rows in a single batch, and then closes the window through
 * onClickCancel. The form values are read once, so every inserted row carries the same event
 * details and differs only in Goat_ID.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.GoatIDandTagNo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class HealthEntryController {

    @FXML private ListView<String> listViewGoats;
    @FXML private DatePicker eventDate;
    @FXML private ComboBox<String> targetCombo;
    @FXML private ComboBox<String> measureCombo;
    @FXML private ComboBox<String> actionCombo;
    @FXML private ComboBox<String> cbsCombo;
    @FXML private TextField txtDisease;
    @FXML private TextField txtSigns;
    @FXML private TextField txtWeight;
    @FXML private TextField txtDrugGiven;
    @FXML private TextField txtDosage;
    @FXML private TextField listCount;
    @FXML private TextArea txtComments;
    @FXML private Button btnEnter;
    @FXML private Button btnCancel;

    @FXML
    public void initialize() {
        // Defaulting to today means the null-date check in onClickEnter only fails if the user
        // clears the picker.
        eventDate.setValue(LocalDate.now());

        // Target, measure and action are required by onClickEnter's validation, while the
        // body-condition choice may be left empty and is then stored as null.
        targetCombo.setItems(FXCollections.observableArrayList(
            "Preventive", "Curative", "Mitigative", "Recovery", "Other"
        ));

        measureCombo.setItems(FXCollections.observableArrayList(
            "Immunisation", "Treatment", "Hygiene", "Parasite Control", "Other"
        ));

        actionCombo.setItems(FXCollections.observableArrayList(
            "Injection", "Spraying", "Oral/Drench", "Roll-On", "Scrub", "Dehoofing", "Dehorning", "Other"
        ));

        cbsCombo.setItems(FXCollections.observableArrayList(
            "Very Thin", "Thin", "Normal", "Fat", "Too Fat"
        ));
    }

    private void updateListCount() {
        // Recomputed from the list view's item count after every add, so three added goats show
        // "Total: 3".
        listCount.setText("Total: " + listViewGoats.getItems().size());
    }

    // Returns -1 when no goat has the given tag number
    private int getGoatIdFromTag(String tagNo, Connection conn) throws SQLException {
        String sql = "SELECT Goat_ID FROM GoatsT WHERE Tag_No = ?";
        // Try-with-resources closes the statement, and with it the result set, on both return
        // paths; the caller's connection stays open for the next lookup.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tagNo);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is read, so a duplicated tag resolves to whichever ID
            // the database returns first.
            if (rs.next()) {
                return rs.getInt("Goat_ID");
            }
        }
        return -1;
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header leaves only the title and message on the dialog.
        alert.setHeaderText(null);
        alert.setContentText(message);
        // showAndWait blocks until the user dismisses the dialog, so in onClickEnter the success
        // message is closed before the window is hidden.
        alert.showAndWait();
    }

    /**
     * displayTags backs the list view, and selectedGoats keeps the matching ID/tag pairs;
     * addGoatToList appends to both so their order stays aligned.
     */
    private final ObservableList<String> displayTags = FXCollections.observableArrayList();
    private final ObservableList<GoatIDandTagNo> selectedGoats = FXCollections.observableArrayList();

     public void addGoatToList(int goatId, String tagNo) {
     selectedGoats.add(new GoatIDandTagNo(goatId, tagNo));
     displayTags.add(tagNo);
     // Re-binding the same list on each call is harmless; later additions to displayTags already
     // show through the binding.
     listViewGoats.setItems(displayTags);
     updateListCount();
}

    @FXML
    public void onClickEnter(ActionEvent event) {
           // Gather form values
            LocalDate selectedDate = eventDate.getValue(); // Get date from picker
            String selectedTarget = targetCombo.getValue(); // From the ComboBox
            String selectedMeasure = measureCombo.getValue(); // From the ComboBox
            String selectedAction = actionCombo.getValue(); // From the ComboBox
            String disease = txtDisease.getText(); // Disease from that
            String signs = txtSigns.getText(); // Symptoms from that
            String cbs = cbsCombo.getValue(); // CBS from that
            String weight = txtWeight.getText(); // weight from that
            String drug = txtDrugGiven.getText(); // drug from that
            String dosage = txtDosage.getText(); // dosage from that
            String notes = txtComments.getText(); // notes from that

            // This local shadows the selectedGoats field and holds the tag strings shown in the
            // list view, so IDs are fetched again from GoatsT rather than taken from the stored
            // pairs.
            ObservableList<String> selectedGoats = listViewGoats.getItems();
            
            // Validation
            if (selectedDate == null || selectedTarget == null || selectedMeasure == null || selectedAction == null
                    || selectedGoats.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "Missing Fields", "Please make sure all * fields are filled.");
            return;
}
        // Proceed with database insert...
        try(Connection conn = DatabaseHelper.connect()) {
        String sql = "INSERT INTO HealthT (Health_Date, Goat_ID, Health_Target, Health_Measure, Action, Disease, " +
                 "Signs, CBS, Drug_Given, Weight, Dosage, Notes) " +
                 "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement stmt = conn.prepareStatement(sql);

        for (String goatTag : selectedGoats) {
            int goatId = getGoatIdFromTag(goatTag, conn); // method to get ID from tag no
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            // The yyyyMMdd text keeps the eight digits in year-month-day order, so stored dates
            // sort correctly as plain strings.
            String formattedDate = selectedDate.format(formatter); // e.g., "20250413"
            stmt.setString(1, formattedDate);
            stmt.setInt(2, goatId);
            stmt.setString(3, selectedTarget);
            stmt.setString(4, selectedMeasure);
            stmt.setString(5, selectedAction);
            stmt.setString(6, disease);
            stmt.setString(7, signs);
            stmt.setString(8, cbs);
            stmt.setString(9, drug);
            // Weight is stored as the raw text, not parsed, and the parameter order follows the
            // column list, where Drug_Given comes before Weight.
            stmt.setString(10, weight);
            stmt.setString(11, dosage);
            stmt.setString(12, notes);

            // Each goat queues one parameter set; nothing reaches the database until executeBatch.
            stmt.addBatch();
        }
        // If the batch throws, the catch shows the error alert and the window stays open with the
        // form intact.
        stmt.executeBatch();
        showAlert(Alert.AlertType.INFORMATION, "Success", "Health Event successfully recorded.");

        // ✅ Close the window
        onClickCancel(event);
        } catch (SQLException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save the event.");
        }
    }

    @FXML
    public void onClickCancel(ActionEvent event) {
       ((Button) event.getSource()).getScene().getWindow().hide();
    }
}

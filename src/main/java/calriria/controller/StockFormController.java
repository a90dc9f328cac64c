package calriria.controller;

import calriria.database.DatabaseHelper;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class StockFormController implements Initializable {

    @FXML
    private DatePicker datePicker;

    @FXML
    private TextField quantityField;

    @FXML
    private TextField nutritionalValueField;

    @FXML
    private ComboBox<String> feedNameCombo;

    @FXML
    private ComboBox<String> descriptionCombo;

    @FXML
    private TextArea notesArea;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;

    @FXML private Label lblNutritionalValue;

    @FXML
    private Label lblTitle;

    
    private boolean isSpoiltMode = false;
    private boolean isServeMode = false;
    public void setSpoiltMode() {
        isSpoiltMode = true;
        if (descriptionCombo != null && nutritionalValueField != null) {
            descriptionCombo.setValue("Spoilt");
            descriptionCombo.setEditable(false);
            lblTitle.setText("Spoilt Feeds");
            lblNutritionalValue.setVisible(false);
            nutritionalValueField.setVisible(false);
        }
    }
/**
 * This mirrors setSpoiltMode for served stock. Only the description value and the title text
 * differ.
 */
public void setServeMode() {
    isServeMode = true;
    if (descriptionCombo != null && nutritionalValueField != null) {
        descriptionCombo.setValue("Served");
        descriptionCombo.setEditable(false);
        lblTitle.setText("Served Feeds");
        lblNutritionalValue.setVisible(false);
        nutritionalValueField.setVisible(false);
    }
}
   
@Override
public void initialize(URL url, ResourceBundle rb) {
    // Initialize DatePicker
    datePicker.setValue(LocalDate.now());

    // Initialize ComboBoxes with options
    feedNameCombo.getItems().addAll(
        "Silage", "Hay", "Fresh Grass", "Mixed Feed", "Concentrate", "Other"
    );

    descriptionCombo.getItems().addAll(
            "Recieved","Spoilt", "Served", "Sold", "Other"
    );

     // Set up the mode if we're in spoilt mode
    if (isSpoiltMode) {
        descriptionCombo.setValue("Spoilt");
        descriptionCombo.setDisable(true);
        lblTitle.setText("Spoilt Feeds");
        lblNutritionalValue.setVisible(false);
        nutritionalValueField.setVisible(false);
    } else if (isServeMode) {
        // Set up the mode if we're in served mode
        descriptionCombo.setValue("Served");
        descriptionCombo.setDisable(true);
        lblTitle.setText("Served Feeds");
        lblNutritionalValue.setVisible(false);
        nutritionalValueField.setVisible(false);
    } else {
        descriptionCombo.setValue("Recieved");  // Default selection
        descriptionCombo.setDisable(true);        // Make it non-editable
        lblTitle.setText("Feed Stock");
    }

    // Set up input validation for quantity field (only whole numbers)
    quantityField.textProperty().addListener((observable, oldValue, newValue) -> {
        // Only positive whole numbers without a leading zero are accepted, such as "12". Text like
        // "0", "012", "1.5" or "-3" is reverted to the previous text. Empty text is allowed so the
        // field can be cleared.
        if (!newValue.matches("[1-9][0-9]*") && !newValue.isEmpty()) {
            quantityField.setText(oldValue);
        }
    });
}


    /**
     * Nutritional value and notes are optional. Quantity only needs to be non-empty because the
     * listener already limits it to digits.
     */
    private boolean isValidInput() {
        // Check all required fields
        return datePicker.getValue() != null &&
               feedNameCombo.getValue() != null &&
               !quantityField.getText().isEmpty() &&
               descriptionCombo.getValue() != null &&
               !descriptionCombo.getValue().isEmpty();
    }

    @FXML
    private void onbtnSave() {
        // saveFeedData reports database errors in its own alert. The window therefore closes
        // after a failed insert as well as after a successful one.
        if (isValidInput()) {
            saveFeedData();
            
            // Close the window
            Stage stage = (Stage) btnSave.getScene().getWindow();
            stage.close();
        } else {
            showAlert(AlertType.ERROR, "Validation Error", "All fields with * are required");
        }
    }

    private String getFormattedDate() {
        LocalDate date = datePicker.getValue();
        if (date == null) {
            throw new IllegalArgumentException("Date is required");
        }
        // This produces the yyyy-MM-dd form, which is the same formatter setStockItem uses to
        // parse a stored date back.
        return date.format(DateTimeFormatter.ISO_DATE);
    }

    private double parseQuantity() {
        String quantityText = quantityField.getText();
        // isValidInput rejects empty text before a save. This throw is reached only when that
        // check is bypassed.
        if (quantityText == null || quantityText.trim().isEmpty()) {
            throw new NumberFormatException("Quantity is required");
        }
        return Double.parseDouble(quantityText);
    }


/**
 * The form values are read only after the connection opens. The setters follow the column order in
 * the SQL text. A form opened by setStockItem updates that row instead of adding one.
 */
private void saveFeedData() {
    Object stockId = lblTitle.getUserData();
    String sql = stockId == null
            ? "INSERT INTO StockT (Stock_Date, Feed_Name, Feed_Quantity, Description, Nutritional_Value, Notes) VALUES (?, ?, ?, ?, ?, ?)"
            : "UPDATE StockT SET Stock_Date = ?, Feed_Name = ?, Feed_Quantity = ?, Description = ?, Nutritional_Value = ?, Notes = ? WHERE Stock_ID = ?";
     
    try (Connection conn = DatabaseHelper.connect();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
        
        // Get values from form fields
        String date = getFormattedDate();
        String feedName = feedNameCombo.getValue();
        double quantity = parseQuantity();
        String description = descriptionCombo.getValue();
        // In spoilt and served modes this field is hidden, but its text is still stored.
        String nutritionalValue = nutritionalValueField.getText();
        String notes = notesArea.getText();
        
        // Set values in prepared statement
        pstmt.setString(1, date);
        pstmt.setString(2, feedName);
        pstmt.setDouble(3, quantity);
        pstmt.setString(4, description);
        pstmt.setString(5, nutritionalValue);
        pstmt.setString(6, notes);
        if (stockId != null) {
            pstmt.setInt(7, (Integer) stockId);
        }
        
        // Execute the SQL statement
        pstmt.executeUpdate();
        
        // Show success message
        showAlert(AlertType.INFORMATION, "Success", "Feed stock saved successfully.");
        
        // Clear form for next entry
        onbtnCancel(null);
        // The menu's stock totals are recalculated when it reloads its table, as this window closes.
        
    } catch (SQLException e) {
        // The form keeps its values here, because the reset only runs after a successful insert.
        showAlert(AlertType.ERROR, "Database Error", "Error saving feed data: " + e.getMessage());
    }
}
    private void showAlert(AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // This blocks until the user dismisses the dialog, so the caller's next step waits for it.
        alert.showAndWait();
    }

    @FXML
    private void onbtnCancel(ActionEvent event) {
        // Reset all fields to initial state. The description, set by the form's mode in a
        // disabled box, stays.
        datePicker.setValue(LocalDate.now());
        feedNameCombo.setValue(null);
        quantityField.clear();
        nutritionalValueField.clear();
        notesArea.clear();
    }

     public void setStockItem(FeedsMenuController.StockItem stockItem) {
        // A null item leaves the form unchanged.
        if (stockItem != null) {
            // Convert string date to LocalDate for DatePicker
            DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE;
            // LocalDate.parse throws if the stored date is not in ISO yyyy-MM-dd form.
            datePicker.setValue(LocalDate.parse(stockItem.getStockDate(), formatter));
            
            feedNameCombo.setValue(stockItem.getFeedName());
            // Whole number, as the quantity listener accepts (50.0 shows as "50").
            quantityField.setText(String.valueOf((long) stockItem.getFeedQuantity()));
            descriptionCombo.setValue(stockItem.getDescription());
            nutritionalValueField.setText(stockItem.getNutritionalValue());
            notesArea.setText(stockItem.getNotes());
            
            // Store the stock ID on the title label
            lblTitle.setUserData(stockItem.getStockId());
        }
    }
}

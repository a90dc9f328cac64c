package calriria.controller;

import calriria.database.DatabaseHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Modality;
import javafx.stage.Stage;

// Controller for the transaction entry/edit form; @FXML methods are linked from the FXML view.
public class TransactionsFormController {

    // Create FXML bindings to assist us in controlling the following components of the view

    // input components
    @FXML private ComboBox<String> transactionTypeCombo;
    @FXML private ComboBox<String> itemTypeCombo;
    @FXML private ComboBox<String> supplierBuyerField;
    @FXML private ComboBox<String> paymentMode;
    @FXML private DatePicker transactionDatePicker;
    @FXML private TextField quantityField;
    @FXML private TextField itemDescriptionField;
    @FXML private TextField unitPriceField;
    @FXML private TextField totalPriceField;
    @FXML private TextField amountPaidField;
    @FXML private TextField balanceField;
    @FXML private TextArea notesArea;

    // buttons
    @FXML private Button btnAddSupplier;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;
    @FXML private Button btnUpdate;

    // form state
    private TransactionsMenuController.Transaction transaction;
    private ObservableList<String> supplierList = FXCollections.observableArrayList();
    /**
     * Groups thousands and keeps at most two decimals with no trailing zeros. For example, 1234.5
     * becomes "1,234.5", 1234567.891 becomes "1,234,567.89", and 0 becomes "0".
     */
    private final NumberFormat numberFormat = new DecimalFormat("#,###.##");
    private Map<String, Integer> supplierMap = new HashMap<>(); // Map to hold supplier names and IDs
    // Transaction_Date is stored as yyyyMMdd, as the other tables store their dates
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");

    // Restrict a text field to numeric input and format it on focus loss
    private void setupNumericField(TextField field) {
        // Allow only digits with an optional decimal part of up to two places
        UnaryOperator<TextFormatter.Change> filter = change -> {
            // Commas are stripped before matching because focus loss writes grouped text such as
            // "1,234.5" back into the field, so the check applies to the plain number. The pattern
            // accepts "", "12", "12." and ".5", and rejects a third decimal place. A minus sign is
            // accepted only in a computed (non-editable) field, such as a balance when more is paid.
            String newText = change.getControlNewText().replaceAll(",", "");
            if (newText.matches((field.isEditable() ? "" : "-?") + "\\d*(\\.\\d{0,2})?")) {
                return change;
            }
            return null;
        };

        TextFormatter<String> textFormatter = new TextFormatter<>(filter);
        field.setTextFormatter(textFormatter);

        // Format with commas when focus is lost
        field.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
            if (!isNowFocused) {
                try {
                    String plainText = field.getText().replaceAll(",", "");
                    if (!plainText.isEmpty()) {
                        double value = Double.parseDouble(plainText);
                        field.setText(numberFormat.format(value));
                    }
                } catch (NumberFormatException e) {
                    // Text like "." passes the filter but fails Double.parseDouble, so it is
                    // replaced with "0.00". Empty text is left empty.
                    field.setText("0.00");
                }
            }
        });
    }

    @FXML
    public void initialize() {
        // Setup comboboxes
        transactionTypeCombo.setItems(FXCollections.observableArrayList("Income", "Expenditure"));
        transactionDatePicker.setValue(LocalDate.now());
        itemTypeCombo.setItems(FXCollections.observableArrayList("Sale", "Purchase", "Payments", "Donation", "Other"));
        paymentMode.setItems(FXCollections.observableArrayList("Cash", "Mobile Money", "Bank", "Barter Trade", "Other"));
        loadSuppliers();

        // Setup numeric fields
        setupNumericField(quantityField);
        setupNumericField(unitPriceField);
        setupNumericField(totalPriceField);
        setupNumericField(amountPaidField);
        setupNumericField(balanceField);

        // Make balance field non-editable since it's calculated
        balanceField.setEditable(false);
        // disable editing of the total price field so that it remains auto computed
        totalPriceField.setEditable(false);

        // total = unit * quantity
        // Auto-calculate balance when relevant fields change
        quantityField.textProperty().addListener((obs, oldVal, newVal) -> calculateBalance());
        // Every keystroke and every focus-loss reformat re-runs calculateBalance. The reformat
        // changes nothing here, since parsing ignores commas.
        unitPriceField.textProperty().addListener((obs, oldVal, newVal) -> calculateBalance());
        amountPaidField.textProperty().addListener((obs, oldVal, newVal) -> calculateBalance());
    }

    /**
     * List and map are rebuilt together in one pass, so every listed name has an ID from the same
     * query.
     */
    private void loadSuppliers() {
        supplierList.clear();
        supplierMap.clear(); // Clear previous mapping

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT Supplier_ID, Supplier_Name FROM SuppliersT");
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                int supplierId = rs.getInt("Supplier_ID");
                String supplierName = rs.getString("Supplier_Name");
                supplierList.add(supplierName);
                // Names are the key, so with duplicate supplier names the list shows each one but
                // the map keeps only the last ID read.
                supplierMap.put(supplierName, supplierId); // Store mapping
            }
            supplierBuyerField.setItems(supplierList);

        } catch (SQLException ex) {
            // On a database error the list stays empty after the clears above, so no supplier can
            // be chosen and validation fails.
            ex.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to load suppliers: " + ex.getMessage());
        }
    }

    // balance = total - amount_paid
    public void calculateBalance() {
        try {
            double quantity = parseField(quantityField);
            double unitPrice = parseField(unitPriceField);
            double amountPaid = parseField(amountPaidField);
            // Total is derived from quantity and unit price and is never read back from
            // totalPriceField. For example, quantity 3, unit price 1,250.50 and paid 1,000 give
            // total 3,751.5 and balance 2,751.5. An empty field counts as 0.
            double totalPrice = quantity * unitPrice;
            double balance = totalPrice - amountPaid;

            totalPriceField.setText(numberFormat.format(totalPrice));
            balanceField.setText(numberFormat.format(balance));
        } catch (NumberFormatException e) {
            totalPriceField.setText("0.00");
            balanceField.setText("0.00");
        }
    }

    /**
     * Empty text counts as 0. Text that is not a number throws NumberFormatException, which
     * calculateBalance turns into "0.00" for total and balance.
     */
    private double parseField(TextField field) {
        String plain = field.getText().replaceAll(",", "");
        return plain.isEmpty() ? 0.0 : Double.parseDouble(plain);
    }

    @FXML
    private void onAddSupplier() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/calriria/view/SuppliersEntry.fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Add Supplier");
            stage.setScene(new Scene(root));
            // showAndWait blocks until the modal dialog closes, so the reload below sees any
            // supplier it added.
            stage.showAndWait();
            // Refresh supplier list after adding new supplier
            loadSuppliers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onSave() {
        if (!validateFields()) {
            return;
        }

        try (Connection conn = DatabaseHelper.connect()) {
            String sql = "INSERT INTO TransactionsT (Transaction_Date, Transaction_Type, Item_Type, " +
                    "Item_Description, Unit_Price, Quantity, Total_Price, Amount_Paid, " +
                    "Payment_Mode, Balance, Buyer_Supplier, Notes) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // The date is stored in yyyyMMdd form, as the reports read it. Placeholder indices
            // follow this INSERT's column list, where Unit_Price comes before Quantity.
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                // Set parameters from form fields
                stmt.setString(1, transactionDatePicker.getValue().format(DATE_FORMAT));
                stmt.setString(2, transactionTypeCombo.getValue());
                stmt.setString(3, itemTypeCombo.getValue());
                stmt.setString(4, itemDescriptionField.getText());

                // Handle numeric fields with formatting removed
                double unitPrice = parseFormattedDouble(unitPriceField.getText());
                double quantity = parseFormattedDouble(quantityField.getText());
                // Total and balance come from the fields last written by calculateBalance and are
                // not recomputed here.
                double totalPrice = parseFormattedDouble(totalPriceField.getText());
                double amountPaid = parseFormattedDouble(amountPaidField.getText());
                double balance = parseFormattedDouble(balanceField.getText());

                stmt.setDouble(5, unitPrice);
                stmt.setDouble(6, quantity);
                stmt.setDouble(7, totalPrice);
                stmt.setDouble(8, amountPaid);

                stmt.setString(9, paymentMode.getValue());
                stmt.setDouble(10, balance);

                // Get the supplier name from selected value
                String selectedSupplier = supplierBuyerField.getValue();
                // Get the corresponding ID from the map
                Integer supplierId = supplierMap.get(selectedSupplier);
                // Store the supplier ID, or 0 if unknown
                stmt.setInt(11, supplierId != null ? supplierId : 0);

                stmt.setString(12, notesArea.getText());

                // The form closes only after the row is written. On SQLException it stays open
                // with its input intact and an error alert.
                stmt.executeUpdate();

                // Show success message
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Transaction Saved");
                alert.setHeaderText(null);
                alert.setContentText("Transaction has been saved successfully!");

                // Wait for user to acknowledge, then close window
                alert.showAndWait().ifPresent(response -> {
                    ((Stage) saveButton.getScene().getWindow()).close();
                });
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save transaction: " + ex.getMessage());
        }
    }

    // Helper method to parse formatted numeric values
    private double parseFormattedDouble(String text) {
        // Unlike parseField, this also treats null and blank text as 0.
        if (text == null || text.trim().isEmpty()) {
            return 0.0;
        }
        // Remove commas and parse
        return Double.parseDouble(text.replaceAll(",", ""));
    }


    @FXML
    private void onCancel() {
        // Clear form fields without saving
        transactionTypeCombo.setValue(null);
        transactionDatePicker.setValue(LocalDate.now());
        itemTypeCombo.setValue(null);
        quantityField.clear();
        unitPriceField.clear();
        totalPriceField.clear();
        amountPaidField.clear();
        balanceField.clear();
        supplierBuyerField.setValue(null);

        // Close the window
        ((Stage) cancelButton.getScene().getWindow()).close();
    }

    /**
     * Only emptiness is checked. Description, notes and the date are not required, and amounts are
     * not range-checked.
     */
    private boolean validateFields() {
        // All required fields must be filled
        if (transactionTypeCombo.getValue() == null ||
                itemTypeCombo.getValue() == null ||
                quantityField.getText().isEmpty() ||
                unitPriceField.getText().isEmpty() ||
                amountPaidField.getText().isEmpty() ||
                paymentMode.getValue() == null || supplierBuyerField.getValue() == null) {

            showAlert(Alert.AlertType.ERROR, "Validation Error",
                    "Please fill in all required fields.");
            return false;
        }
        return true;
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setContentText(message);
        alert.showAndWait();
    }


    @FXML
    private void onClickAdd() {
        // Open SuppliersEntry.fxml view when an Add button is clicked
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/SuppliersEntry.fxml")); 
            // Only IOException from load is caught here, while onAddSupplier catches any
            // Exception.
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Add New Supplier");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root));

            stage.showAndWait(); // Wait for the user to close SuppliersEntry before continuing

            loadSuppliers(); // Refresh supplier list after adding a new supplier
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTransactionData(TransactionsMenuController.Transaction transaction) {

        // Hide the save button and show the update button
        saveButton.setVisible(false);
        btnUpdate.setVisible(true);
        this.transaction = transaction;
        transactionDatePicker.setValue(LocalDate.parse(transaction.getTransactionDate(), DATE_FORMAT));
        transactionTypeCombo.setValue(transaction.getTransactionType());
        itemTypeCombo.setValue(transaction.getTransactionItemType());
        itemDescriptionField.setText(transaction.getTransactionDescription());
        // Setting these texts fires the listeners, so total and balance are filled in from the
        // loaded values.
        quantityField.setText(String.valueOf(transaction.getTransactionQuantity()));
        unitPriceField.setText(String.valueOf(transaction.getTransactionUnitPrice()));
        amountPaidField.setText(String.valueOf(transaction.getTransactionAmountPaid()));
        paymentMode.setValue(transaction.getTransactionPaymentMode());
        supplierBuyerField.setValue(transaction.getTransactionSupplierName());
        notesArea.setText(transaction.getTransactionNotes());
    }

    @FXML
    private void onClickUpdate(ActionEvent event) {
        if (!validateFields()) return;

        try (Connection conn = DatabaseHelper.connect()) {
            // Prepare the update query
            String updateQuery = "UPDATE TransactionsT SET " +
                    "Transaction_Date = ?, " +
                    "Transaction_Type = ?, " +
                    "Item_Type = ?, " +
                    "Item_Description = ?, " +
                    "Quantity = ?, " +
                    "Unit_Price = ?, " +
                    "Total_Price = ?, " +
                    "Amount_Paid = ?, " +
                    "Balance = ?, " +
                    "Payment_Mode = ?, " +
                    "Buyer_Supplier = ?, " +
                    "Notes = ? " +
                    "WHERE Transaction_ID = ?";

            try (PreparedStatement updateStatement = conn.prepareStatement(updateQuery)) {
                // Set parameters from form fields
                updateStatement.setString(1, transactionDatePicker.getValue().format(DATE_FORMAT)); // Transaction Date
                updateStatement.setString(2, transactionTypeCombo.getValue()); // Transaction Type
                updateStatement.setString(3, itemTypeCombo.getValue());
                updateStatement.setString(4, itemDescriptionField.getText());

                // Handle numeric fields
                double unitPrice = parseFormattedDouble(unitPriceField.getText());
                double quantity = parseFormattedDouble(quantityField.getText());
                double totalPrice = parseFormattedDouble(totalPriceField.getText());
                double amountPaid = parseFormattedDouble(amountPaidField.getText());
                double balance = parseFormattedDouble(balanceField.getText());

                // Indices follow this UPDATE's SET order, where Quantity comes before Unit_Price,
                // the reverse of the INSERT.
                updateStatement.setDouble(5, quantity);
                updateStatement.setDouble(6, unitPrice);
                updateStatement.setDouble(7, totalPrice);
                updateStatement.setDouble(8, amountPaid);
                updateStatement.setDouble(9, balance);

                updateStatement.setString(10, paymentMode.getValue());
                // Store the supplier ID, as on insert
                Integer supplierId = supplierMap.get(supplierBuyerField.getValue());
                // Buyer_Supplier holds the numeric ID, not the name. It is 0 when the selected
                // text has no entry in supplierMap.
                updateStatement.setInt(11, supplierId != null ? supplierId : 0);
                updateStatement.setString(12, notesArea.getText());

                // Set the Transaction ID for the WHERE clause
                updateStatement.setInt(13, transaction.getTransactionId());

                // Execute the update
                int rowsAffected = updateStatement.executeUpdate();

                // A count of 0 means no row has this Transaction_ID.
                if (rowsAffected > 0) {
                    // Show success message
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Update Successful");
                    alert.setHeaderText("Transaction Updated");
                    alert.setContentText("The transaction has been updated successfully.\nDo you want to close this window?");

                    // Wait for user response
                    Optional<ButtonType> result = alert.showAndWait();

                    // If user clicks OK, close the window
                    if (result.isPresent() && result.get() == ButtonType.OK) {
                        // Any answer other than OK keeps the form open for further edits.
                        Stage stage = (Stage) btnUpdate.getScene().getWindow();
                        stage.close();
                    }
                } else {
                    showAlert(Alert.AlertType.WARNING, "No Changes", "No transaction was updated.");
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error",
                    "Failed to update transaction: " + ex.getMessage());
        }
    }

}

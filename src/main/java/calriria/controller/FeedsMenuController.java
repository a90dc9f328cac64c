/*
 * Shows feed stock records from the StockT table and keeps running stock figures beside them.
 * loadStockData reads every row into the table and then calls calculateTotals, which works out net
 * stock per feed type plus total spoilt stock and writes them into the text areas. The add,
 * spoilt, serve and edit actions all open the same StockForm view in its own non-modal window.
 * Closing that window triggers loadStockData, so the table and totals follow any change the form
 * saved. Deleting goes through a confirmation dialog and then the same reload.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class FeedsMenuController {

    // Text areas for stock levels
    @FXML private TextArea txtSilageStock;
    @FXML private TextArea txtHayStock;
    @FXML private TextArea txtFreshGrass;

    // Buttons
    @FXML private Button btnServe;
    @FXML private Button btnAddStock;
    @FXML private Button btnSpoiltStock;

    // Spoilt stock text area and table
    @FXML private TextArea txtSpoiltStock;
    /**
     * Rows come only from loadStockData, which replaces the whole item list on each call rather
     * than editing it.
     */
    @FXML private TableView<StockItem> tblFeeds;

    // Table columns
    @FXML private TableColumn<StockItem, Integer> clmID;
    /**
     * Each column reads its value through a getter of StockItem chosen by the property name given
     * in initialize.
     */
    @FXML private TableColumn<StockItem, String> clmDate;
    @FXML private TableColumn<StockItem, String> clmFeedName;
    @FXML private TableColumn<StockItem, Double> clmQty;
    @FXML private TableColumn<StockItem, String> clmDesc;
    @FXML private TableColumn<StockItem, String> clmValue;
    @FXML private TableColumn<StockItem, String> clmNotes;

    @FXML
    public void initialize() {
        // Initialize table columns
        clmID.setCellValueFactory(new PropertyValueFactory<>("stockId"));
        // PropertyValueFactory turns each name into a getter, for example "stockDate" into
        // getStockDate. A name with no matching getter leaves that column's cells empty rather
        // than failing.
        clmDate.setCellValueFactory(new PropertyValueFactory<>("stockDate"));
        clmFeedName.setCellValueFactory(new PropertyValueFactory<>("feedName"));
        clmQty.setCellValueFactory(new PropertyValueFactory<>("feedQuantity"));
        clmDesc.setCellValueFactory(new PropertyValueFactory<>("description"));
        clmValue.setCellValueFactory(new PropertyValueFactory<>("nutritionalValue"));
        clmNotes.setCellValueFactory(new PropertyValueFactory<>("notes"));

        // Load stock data and totals
        loadStockData();
        // calculateTotals is public so other code can refresh the stock text areas.
        calculateTotals();

        // Context menu for table
        ContextMenu contextMenu = new ContextMenu();
        // Both menu items read the selection when clicked, not when the menu is built, so they act
        // on the row selected at that moment. With no row selected they show an error alert
        // instead.
        MenuItem editItem = new MenuItem("Edit");
        editItem.setOnAction(event -> {
            StockItem selectedItem = tblFeeds.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                openEditForm(selectedItem);
            } else {
                showAlert("No Selection", "Please select a stock item to edit.");
            }
        });

        MenuItem deleteItem = new MenuItem("Delete");
        deleteItem.setOnAction(event -> {
            StockItem selectedItem = tblFeeds.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                onClickDeleteStock(selectedItem);
            } else {
                showAlert("No Selection", "Please select a stock item to delete.");
            }
        });

        contextMenu.getItems().addAll(editItem, deleteItem);
        tblFeeds.setContextMenu(contextMenu);
    }


    /**
     * A feed's net stock is the sum of its 'Recieved' rows minus the sum of its 'Spoilt',
     * 'Served', 'Sold' and 'Other' rows. COALESCE makes a feed with no matching rows sum to 0
     * rather than NULL. The method opens its own connection, so it can run any time after the
     * fields are injected.
     */
    public void calculateTotals() {
        try (Connection conn = DatabaseHelper.connect()) {
            try (Statement stmt = conn.createStatement()) {
                // Define feed types and their corresponding text areas (null where there is none)
                String[] feedTypes = {"Hay", "Silage", "Fresh Grass", "Mixed Feed", "Concentrates", "Other"};
                // The two arrays are paired by index, so a feed added to feedTypes needs an entry
                // at the same position here. The last three feeds are still queried, but their
                // totals are shown nowhere.
                TextArea[] textAreas = {txtHayStock, txtSilageStock, txtFreshGrass, null, null, null};

                // Process each feed type
                for (int i = 0; i < feedTypes.length; i++) {
                    String feedType = feedTypes[i];
                    TextArea textArea = textAreas[i];

                    // Calculate total received for this feed type
                    String sqlReceived = "SELECT COALESCE(SUM(Feed_Quantity), 0) AS Total FROM StockT " +
                            "WHERE Feed_Name = ? AND Description = 'Recieved'";
                    // Description is compared with the exact literal, so only rows stored with
                    // that exact text count as received. Any description outside both lists adds
                    // to neither sum.
                    PreparedStatement psReceived = conn.prepareStatement(sqlReceived);
                    psReceived.setString(1, feedType);
                    ResultSet rsReceived = psReceived.executeQuery();
                    double totalReceived = rsReceived.next() ? rsReceived.getDouble("Total") : 0;

                    // Calculate total deducted for this feed type
                    String sqlDeducted = "SELECT COALESCE(SUM(Feed_Quantity), 0) AS Total FROM StockT " +
                            "WHERE Feed_Name = ? AND Description IN ('Spoilt', 'Served', 'Sold', 'Other')";
                    PreparedStatement psDeducted = conn.prepareStatement(sqlDeducted);
                    psDeducted.setString(1, feedType);
                    ResultSet rsDeducted = psDeducted.executeQuery();
                    double totalDeducted = rsDeducted.next() ? rsDeducted.getDouble("Total") : 0;

                    // Calculate current stock (ensure it doesn't go negative)
                    double netTotal = totalReceived - totalDeducted;
                    // Example: 500 Kg of Hay received, with 120 served and 30 spoilt, gives 350,
                    // shown as "Hay Stock:\n350.00 Kg". If deductions reach 600, the raw -100 is
                    // shown as 0.00.
                    if (netTotal < 0) {
                        netTotal = 0;
                    }

                    // Update text area if it exists
                    if (textArea != null) {
                        textArea.setText(String.format("%s Stock:\n%.2f Kg", feedType, netTotal));
                    }

                    // Clean up resources
                    rsReceived.close();
                    psReceived.close();
                    rsDeducted.close();
                    psDeducted.close();
                }

                // Calculate total spoilt stock
                String sqlSpoilt = "SELECT COALESCE(SUM(Feed_Quantity), 0) AS Total FROM StockT " +
                        "WHERE Description = 'Spoilt'";
                // Spoilt stock is summed over every feed name, including names outside feedTypes.
                // It can therefore exceed the spoilt amounts of the three feeds shown above.
                PreparedStatement psSpoilt = conn.prepareStatement(sqlSpoilt);
                ResultSet rsSpoilt = psSpoilt.executeQuery();
                double totalSpoilt = rsSpoilt.next() ? rsSpoilt.getDouble("Total") : 0;

                if (txtSpoiltStock != null) {
                    txtSpoiltStock.setText(String.format("Spoilt Stock:\n%.2f Kg", totalSpoilt));
                }

                // Clean up
                rsSpoilt.close();
                psSpoilt.close();
            }
        } catch (SQLException e) {
            // On a database failure all four visible areas show Error, overwriting figures already
            // written earlier in the same call. No alert is raised, so the printed stack trace is
            // the only other trace.
            e.printStackTrace();
            // Handle error - set default messages
            if (txtHayStock != null) txtHayStock.setText("Hay Stock:\nError");
            if (txtSilageStock != null) txtSilageStock.setText("Silage Stock:\nError");
            if (txtFreshGrass != null) txtFreshGrass.setText("Fresh Grass:\nError");
            if (txtSpoiltStock != null) txtSpoiltStock.setText("Spoilt Stock:\nError");
        }
    }

    /**
     * Reads every StockT row into a fresh list and hands it to the table only after all rows are
     * read. A failure part-way therefore leaves the previously shown rows in place and reports the
     * error in an alert. JDBC's getInt and getDouble read a NULL ID or quantity as 0.
     */
    private void loadStockData() {
        ObservableList<StockItem> stockData = FXCollections.observableArrayList();
        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM StockT")) {

            while (rs.next()) {
                stockData.add(new StockItem(
                        rs.getInt("Stock_ID"),
                        rs.getString("Stock_Date"),
                        rs.getString("Feed_Name"),
                        rs.getDouble("Feed_Quantity"),
                        rs.getString("Description"),
                        rs.getString("Nutritional_Value"),
                        rs.getString("Notes")
                ));
            }
            tblFeeds.setItems(stockData);
            // The stock totals follow the table
            calculateTotals();
        } catch (SQLException e) {
            e.printStackTrace();
            showAlert("Database Error", "Failed to load stock data: " + e.getMessage());
        }
    }

    @FXML
    public void onClickCurrentStock(ActionEvent event) {
        // Reloads rows and totals from the database, which also picks up changes saved by forms
        // that are still open.
        loadStockData();
    }

    /**
     * Opens the shared stock form without setting a mode on its controller. The other form
     * handlers load the same view and differ only in window title and in the call made on the
     * controller.
     */
    @FXML
    public void onClickAddStock(ActionEvent event) {
        try {
            // getResource resolves an absolute classpath path. If the file is absent, the loader
            // has no location and load throws, which the catch turns into an error alert.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/StockForm.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            // The window is non-modal, so several forms can be open together and this screen stays
            // usable. Each form reloads the table when it is hidden, and the onHidden handler
            // still fires even though it is registered after show.
            stage.setTitle("Add New Stock");

            // Show as non-modal window
            stage.show();

            // Refresh data when window is closed
            stage.setOnHidden(windowEvent -> loadStockData());
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to open stock form: " + e.getMessage());
        }
    }

    @FXML
    public void onClickSpoiltStock(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/StockForm.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.setTitle("Record Spoilt Stock");

            // Show as non-modal window
            stage.show();

            // Get controller and set mode
            StockFormController controller = loader.getController();
            // getController returns the form's controller only after load has run, as it has
            // above. Here the mode is set on a window that is already visible.
            controller.setSpoiltMode();

            // Refresh data when window is closed
            stage.setOnHidden(windowEvent -> loadStockData());
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to open stock form: " + e.getMessage());
        }
    }

    @FXML
    public void onClickServe(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/StockForm.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.setTitle("Record Served Stock");

            // Show as non-modal window
            stage.show();

            // Get controller and set mode
            StockFormController controller = loader.getController();
            // Same sequence as the spoilt form, with serve mode selected instead.
            controller.setServeMode();

            // Refresh data when window is closed
            stage.setOnHidden(windowEvent -> loadStockData());
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to open stock form: " + e.getMessage());
        }
    }

    /**
     * Messages use the ERROR alert type unless a type is given, and block until dismissed.
     */
    private void showAlert(String title, String message) {
        showAlert(Alert.AlertType.ERROR, title, message);
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header removes the header area, leaving only the title bar and the content text.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void onClickDeleteStock(StockItem stockItem) {
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("Confirm Deletion");
        confirmationAlert.setHeaderText("Delete Stock Item");
        confirmationAlert.setContentText("This action cannot be undone. Are you sure you want to delete this stock item?");

        // Nothing touches the database unless the user presses OK. Closing the dialog yields an
        // empty result, which orElse maps to CANCEL.
        ButtonType result = confirmationAlert.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) {
            return;
        }

        // The row is identified by Stock_ID alone, taken from the selected item. The reload
        // afterwards rebuilds the table and totals from the remaining rows.
        try (Connection conn = DatabaseHelper.connect()) {
            String deleteQuery = "DELETE FROM StockT WHERE Stock_ID = ?";
            try (PreparedStatement stmt = conn.prepareStatement(deleteQuery)) {
                stmt.setInt(1, stockItem.getStockId());
                stmt.executeUpdate();
            }
            // The table and the stock totals are reloaded so the deleted row disappears.
            loadStockData();
            showAlert(Alert.AlertType.INFORMATION, "Success", "Stock item deleted successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
            showAlert("Database Error", "Failed to delete stock item: " + e.getMessage());
        }
    }
    /**
     * Here the item is handed to the form controller before the window is shown. The item is the
     * table's own object, and its fields are final, so edits cannot change it in place; they
     * appear only after the reload when the form closes.
     */
    private void openEditForm(StockItem stockItem) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/StockForm.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.setTitle("Edit Stock Item");

            // Get controller and set the stock item to be edited
            StockFormController controller = loader.getController();
            controller.setStockItem(stockItem);

            // Show as non-modal window
            stage.show();

            // Refresh data when window is closed
            stage.setOnHidden(windowEvent -> loadStockData());
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to open edit form: " + e.getMessage());
        }
    }


    /**
     * Immutable snapshot of one StockT row as read by loadStockData. Its getter names are the
     * property names the table columns look up, so renaming a getter empties the matching column.
     */
    public static class StockItem {
        /**
         * Stock_ID value, used as the key when a row is deleted.
         */
        private final int stockId;
        private final String stockDate;
        private final String feedName;
        private final double feedQuantity;
        private final String description;
        private final String nutritionalValue;
        private final String notes;

        public StockItem(int stockId, String stockDate, String feedName, double feedQuantity,
                         String description, String nutritionalValue, String notes) {
            this.stockId = stockId;
            this.stockDate = stockDate;
            this.feedName = feedName;
            this.feedQuantity = feedQuantity;
            this.description = description;
            this.nutritionalValue = nutritionalValue;
            this.notes = notes;
        }

        // Getters
        public int getStockId() { return stockId; }
        public String getStockDate() { return stockDate; }
        public String getFeedName() { return feedName; }
        public double getFeedQuantity() { return feedQuantity; }
        public String getDescription() { return description; }
        public String getNutritionalValue() { return nutritionalValue; }
        public String getNotes() { return notes; }
    }
}

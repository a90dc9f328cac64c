/*
 * Shows the goats currently on the farm in a selectable JavaFX table, loaded by one SQLite query
 * that also works out each goat's growth stage and a status from its latest event. goatList holds
 * every loaded goat and filteredList holds the subset matching the search box. The table shows one
 * of these two lists, and the count field follows whichever it shows. Check marks are stored on
 * each Goat2 and decide which action buttons appear and which goats the event, health and delete
 * actions use. View and Edit use the table's highlighted row instead, and deleting reloads
 * everything from the database, which clears every check mark.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Goat2;
import calriria.utils.TableExportUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class CuistomersListController {

    
    /**
     * Each key release here rebuilds filteredList through filterGoats.
     */
    @FXML private TextField searchBox;
    /**
     * Shows "Total: n" for the rows the table currently holds, so after a search it counts the
     * matches, not the whole herd.
     */
    @FXML
    private TextField listCount;

    
    /**
     * Items switch between goatList, after a load, and filteredList, after a search;
     * selectAllGoats and updateListCount read whichever is set.
     */
    @FXML private TableView<Goat2> goatsTable;
    @FXML private TableColumn<Goat2, Boolean> colSelect;
    @FXML private TableColumn<Goat2, String> colTagNo;
    @FXML private TableColumn<Goat2, String> colName;
    @FXML private TableColumn<Goat2, String> colAge;
    @FXML private TableColumn<Goat2, String> colGrowthStage;
    @FXML private TableColumn<Goat2, String> colSex;
    @FXML private TableColumn<Goat2, String> colColor;
    @FXML private TableColumn<Goat2, String> colBreed;
    @FXML private TableColumn<Goat2, String> colFlock;
    @FXML private TableColumn<Goat2, String> colStatus;
    @FXML private TableColumn<Goat2, Double> colBlood;

    
    @FXML private CheckBox selectAll;
    
    @FXML private HBox buttonsPanel;
    @FXML private HBox countPanel;
    @FXML private Button btnView;
    @FXML private Button btnEdit;
    @FXML private Button btnEvents;
    @FXML private Button btnHealth;
    @FXML private Button btnDelete;

    /**
     * Every on-farm goat from the last query; selection counts and the bulk actions read this
     * list, so ticked goats hidden by a search still count.
     */
    private final ObservableList<Goat2> goatList = FXCollections.observableArrayList();
    /**
     * A plain list refilled on each search, not a live view of goatList.
     */
    private final ObservableList<Goat2> filteredList = FXCollections.observableArrayList();

    @FXML
    public void initialize() {
    	
        // Binds each check box to the goat's own selected property, so ticking a cell changes the
        // Goat2 that updateButtonVisibility and the bulk actions read.
        colSelect.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        colSelect.setCellFactory(CheckBoxTableCell.forTableColumn(colSelect));

        colTagNo.setCellValueFactory(cellData -> cellData.getValue().tagNoProperty());
        colName.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
        colAge.setCellValueFactory(cellData -> cellData.getValue().ageProperty());
        colGrowthStage.setCellValueFactory(cellData -> cellData.getValue().growthStageProperty());
        colSex.setCellValueFactory(cellData -> cellData.getValue().sexProperty());
        colColor.setCellValueFactory(cellData -> cellData.getValue().colorProperty());
        colBreed.setCellValueFactory(cellData -> cellData.getValue().breedProperty());
        // asObject turns the primitive DoubleProperty into the ObjectProperty<Double> that a
        // TableColumn<Goat2, Double> needs.
        colBlood.setCellValueFactory(cellData -> cellData.getValue().bloodPercentageProperty().asObject());
        colFlock.setCellValueFactory(cellData -> cellData.getValue().flockProperty());
        colStatus.setCellValueFactory(cellData -> cellData.getValue().statusProperty());
     
        loadGoatsFromDatabase();
        updateListCount();
        
        // Ticks or clears only the rows in the table now, then shows or hides the buttons to match
        // the new count.
        selectAll.setOnAction(event -> {
            selectAllGoats(selectAll.isSelected());
            updateButtonVisibility();
        });
        searchBox.setOnKeyReleased(this::filterGoats);
        goatsTable.setOnMouseClicked(event -> handleRowClick(event));
        
        
        
        // Each row gets its own menu. View and Edit act on the highlighted row, while Delete acts
        // on every ticked goat.
        goatsTable.setRowFactory(tv -> {
            TableRow<Goat2> row = new TableRow<>();

            // When the user right-clicks on a row, show the context menu
            ContextMenu contextMenu = new ContextMenu();
            MenuItem viewItem = new MenuItem("View");
            viewItem.setOnAction(event -> onClickbtnView(new ActionEvent())); // Trigger view action
            MenuItem editItem = new MenuItem("Edit");
            editItem.setOnAction(event -> onClickbtnEdit(new ActionEvent())); // Trigger edit action
            MenuItem deleteItem = new MenuItem("Delete");
            deleteItem.setOnAction(event -> onClickbtnDelete(new ActionEvent())); // Trigger delete action
            contextMenu.getItems().addAll(viewItem, editItem, deleteItem);

            // Bind context menu to the row
            row.contextMenuProperty().bind(
                Bindings.when(row.emptyProperty())
                    .then((ContextMenu) null)
                    .otherwise(contextMenu)
            );

            // Handle row double-click
            row.setOnMouseClicked(event -> {
                // The empty check ignores double clicks on blank rows below the data.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    handleRowDoubleClick(event);
                }
            });
            return row;
        });

        
    }

	
	/**
	 * Rebuilds goatList from scratch, points the table back at it and copies it into filteredList.
	 * Every goat is created unticked, so earlier selections are lost. This runs at start-up, from
	 * refreshTable and after a delete.
	 */
	private void loadGoatsFromDatabase() {
		
        goatList.clear(); 
        
        // Date_Of_Birth is read as YYYYMMDD digits and cut into YYYY-MM-DD for julianday. Under
        // 120 days old gives Kid, 120 to 240 days gives Weaner, and anything else gives Adult,
        // including a NULL date, whose comparisons are never true. The latest event is the one
        // with the goat's greatest Event_Date, and ties go to the highest Event_ID. The inner
        // joins drop goats with no matching breed or flock row.
        String sql = """
        	    SELECT
        	        g.Goat_ID,
        	        g.Tag_No,
        	        g.Name,
        	        g.Date_Of_Birth,
        	        CASE
        	            WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) < 120 THEN 'Kid'
        	            WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) BETWEEN 120 AND 240 THEN 'Weaner'
        	            ELSE 'Adult'
        	        END AS Stage,
        	        g.Sex,
        	        g.Colour,
        	        b.Breed_Name,
        	        g.Blood_Percentage,
        	        f.Flock_Name,
        	        CASE
        	            WHEN latest_event.Event_Name IS NULL THEN 'No Status'
        	            WHEN latest_event.Event_Name = 'Served' THEN 'Pregnant'
        	            WHEN latest_event.Event_Name = 'Aborted' THEN 'Recovering'
        	            WHEN latest_event.Event_Name = 'Birth' THEN 'Lactating'
        	            WHEN latest_event.Event_Name = 'Castrated' THEN 'Castrate'
        	            ELSE latest_event.Event_Name
        	        END AS Status
        	    FROM GoatsT g
        	    JOIN BreedsT b ON g.Breed_ID = b.Breed_ID
        	    JOIN FlocksT f ON g.Flock_ID = f.Flock_ID
        	    LEFT JOIN (
        	        SELECT
        	            e1.Goat_ID,
        	            e1.Event_Name,
        	            e1.Event_Date
        	        FROM EventsT e1
        	        INNER JOIN (
        	            SELECT
        	                Goat_ID,
        	                MAX(Event_Date) AS max_date
        	            FROM EventsT
        	            GROUP BY Goat_ID
        	        ) e2 ON e1.Goat_ID = e2.Goat_ID AND e1.Event_Date = e2.max_date
        	            AND e1.Event_ID = (SELECT MAX(e3.Event_ID) FROM EventsT e3 WHERE e3.Goat_ID = e1.Goat_ID AND e3.Event_Date = e1.Event_Date)
        	    ) latest_event ON g.Goat_ID = latest_event.Goat_ID
        	    WHERE g.onFarm = 1;
        	""";

        // try-with-resources closes the result set, statement and connection even when a read
        // throws.
        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // getInt returns 0 for a NULL Date_Of_Birth, which has no LocalDate; its age shows
                // Unknown.
                LocalDate birthDate = convertIntToDate(rs.getInt("Date_Of_Birth"));
                String age = calculateAge(birthDate);
                String status = rs.getString("Status");
                String stage = rs.getString("Stage");

                Goat2 goat = new Goat2(
                    false,
                    rs.getInt("Goat_ID"),
                    rs.getString("Tag_No"),
                    rs.getString("Name"),
                    age,
                    stage,
                    rs.getString("Sex"),
                    rs.getString("Colour"),
                    rs.getString("Breed_Name"),
                    rs.getDouble("Blood_Percentage"),
                    rs.getString("Flock_Name"),
                    status
                );

                goatList.add(goat);
            }
            // Setting goatList drops any search view, so after a reload all goats show even if the
            // search box still has text.
            goatsTable.setItems(goatList);
            filteredList.setAll(goatList);
            updateListCount();//call to update count 
        } catch (SQLException e) {
            e.printStackTrace();
            showAlert("Database Error", "Failed to load goats: " + e.getMessage());
        }
        
    }

    /**
     * Splits an eight-digit YYYYMMDD value by division. For example, 12345678 gives year 1234,
     * month 56 and day 78, and LocalDate.of rejects that, so the method returns null. Zero gives
     * month 0 and also returns null.
     */
    private LocalDate convertIntToDate(int dateAsInt) {
        int year = dateAsInt / 10000;
        int month = (dateAsInt % 10000) / 100;
        int day = dateAsInt % 100;
        try {
            return LocalDate.of(year, month, day);
        } catch (DateTimeException e) {
            return null; // no or a malformed date
        }
    }

    /**
     * Period.between counts whole years, then months, then leftover days. A goat born 2 years, 2
     * months and 5 days ago reads "2 Years, 2 Months, 5 Days".
     */
    private String calculateAge(LocalDate birthDate) {
        if (birthDate == null) return "Unknown";
        LocalDate today = LocalDate.now();
        Period period = Period.between(birthDate, today);
        return period.getYears() + " Years, " + period.getMonths() + " Months, " + period.getDays() + " Days";
    }
    
    private void selectAllGoats(boolean select) {
        ObservableList<Goat2> currentList = goatsTable.getItems();
        for (Goat2 goat : currentList) {
            goat.setSelected(select);
        }
    }
    
    /**
     * Lower-cases the search text and rescans the full goatList on every key release, so deleting
     * characters widens the result again.
     */
    private void filterGoats(KeyEvent event) {
        String filter = searchBox.getText().toLowerCase();
        filteredList.clear();

        for (Goat2 goat : goatList) {
            if (goat.matchesFilter(filter)) {
                // An exact search for "male" skips goats recorded as Female, and "female" skips
                // Male ones. Other text keeps whatever matchesFilter accepts.
                if ((goat.getSex().equalsIgnoreCase("Female") && filter.equals("male")) ||
                    (goat.getSex().equalsIgnoreCase("Male") && filter.equals("female"))) {
                    continue; 
                }
                filteredList.add(goat);
            }
        }
        goatsTable.setItems(filteredList);
        updateListCount();//call to update count when terms are filtered
    }
    
    /**
     * Flips the clicked goat's check mark, then redraws the rows so the check boxes show the new
     * value before the buttons are updated.
     */
    private void handleRowClick(javafx.scene.input.MouseEvent event) {
        Goat2 selectedGoat = TableExportUtils.clickedItem(event);
        if (selectedGoat != null) {
            selectedGoat.setSelected(!selectedGoat.isSelected());
            goatsTable.refresh();
            buttonsPanel.setVisible(true);
            updateButtonVisibility();
        }
    }
    
    private void updateButtonVisibility() {
        // Counts ticks across goatList, not just the visible rows.
        long selectedCount = goatList.stream().filter(Goat2::isSelected).count();
        buttonsPanel.setVisible(selectedCount > 0);
        // View and Edit appear only for exactly one ticked goat, while the bulk actions need at
        // least one.
        btnView.setVisible(selectedCount == 1);
        btnEdit.setVisible(selectedCount == 1);
        btnEvents.setVisible(selectedCount > 0);
        btnHealth.setVisible(selectedCount > 0);
        btnDelete.setVisible(selectedCount > 0);
    }
    
    //update the total goats count
    private void updateListCount() {
    	// Uses the table's current items, so the number matches what is on screen.
    	listCount.setText("Total: " +goatsTable.getItems().size());
    }
    
    @FXML
    private void onClickbtnView(ActionEvent event) {
        // The ActionEvents here carry no source, so no owner window comes from them.
        GoatListController.openGoatCard(goatsTable.getSelectionModel().getSelectedItem(), null);
    }
    
    /**
     * Reached only for non-empty rows clicked twice, through the row factory.
     */
    private void handleRowDoubleClick(javafx.scene.input.MouseEvent event) {
    	
            onClickbtnView(new ActionEvent());
        
    }
    
    @FXML
    private void onClickbtnEdit(ActionEvent event) {
        // Like View, opens the highlighted row, not the ticked goats.
        GoatListController.openEditForm(goatsTable.getSelectionModel().getSelectedItem(), null);
    }
    
    /**
     * Public entry point for re-querying, which also resets the search view and all check marks.
     */
    public void refreshTable() {
        loadGoatsFromDatabase();
    }
    
    @FXML
    private void onClickbtnEvents() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/BreedingEntry.fxml"));
            Parent root = loader.load();
            BreedingEntryController controller = loader.getController();

            
            // filtered returns a view of goatList, so goats ticked but hidden by the search box
            // are also passed on.
            ObservableList<Goat2> selectedGoats = goatList.filtered(Goat2::isSelected);
            for (Goat2 goat : selectedGoats) {
                controller.addGoatToList(goat.getGoatId(), goat.getTagNo());
            }

            Stage stage = new Stage();
            stage.setTitle("Record Event");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            // show does not block, so this method returns while the window is still open, and the
            // table is not reloaded here.
            stage.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }

    @FXML
    private void onClickbtnHealth() {
    	
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/HealthEntry.fxml"));
            Parent root = loader.load();
            HealthEntryController controller = loader.getController();

            
            // Same selection rule as the events window: every ticked goat in goatList.
            ObservableList<Goat2> selectedGoats = goatList.filtered(Goat2::isSelected);
            for (Goat2 goat : selectedGoats) {
                controller.addGoatToList(goat.getGoatId(), goat.getTagNo());
            }

            Stage stage = new Stage();
            stage.setTitle("Record Health Event");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @FXML
    private void onClickbtnDelete(ActionEvent event) {
        // A live filtered view of goatList.
        ObservableList<Goat2> selectedGoats = goatList.filtered(Goat2::isSelected);

        if (selectedGoats.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Selection");
            alert.setHeaderText("No Goats Selected");
            alert.setContentText("Please select one or more goats to delete.");
            alert.showAndWait();
            return;
        }

        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("Confirm Deletion");
        confirmationAlert.setHeaderText("Delete Selected Goats");
        confirmationAlert.setContentText("This action cannot be undone. Are you sure you want to delete the selected goats?");

        // Closing the dialog without choosing maps to CANCEL, so only an explicit OK deletes.
        ButtonType result = confirmationAlert.showAndWait().orElse(ButtonType.CANCEL);
        if (result == ButtonType.OK) {
            
            try (Connection conn = DatabaseHelper.connect()) {
                String deleteQuery = "DELETE FROM GoatsT WHERE Goat_ID = ?";
                try (PreparedStatement stmt = conn.prepareStatement(deleteQuery)) {
                    // The batch must be filled before loadGoatsFromDatabase clears goatList,
                    // because that would also empty this live view.
                    for (Goat2 goat : selectedGoats) {
                        stmt.setInt(1, goat.getId());
                        stmt.addBatch();
                    }
                    // Sends one DELETE per ticked goat in a single batch.
                    stmt.executeBatch(); 
                }
                
                // Reloading removes the deleted goats from the table and unticks the rest.
                loadGoatsFromDatabase();

                showAlert("Success", "Selected goats deleted successfully.");
            } catch (SQLException e) {
                e.printStackTrace();
                showAlert("Database Error", "Failed to delete goats: " + e.getMessage());
            }
        }
    }

    /**
     * A null header leaves just the title and the content text in the dialog.
     */
    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

}

package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Goat2;
import calriria.utils.TableExportUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class GoatListArchivedController {

    @FXML private TextField searchBox;
    @FXML private TextField listCount;
    @FXML private TableView<Goat2> goatsTable;
    @FXML private TableColumn<Goat2, Boolean> colSelect;
    @FXML private TableColumn<Goat2, Number> colNumber;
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
    @FXML private HBox buttonsPanel, countPanel;
    @FXML private Button btnRestore, btnPrintList, printBtn;
    @FXML private MenuItem exportToCSV, exportToPDF;

    // Observable list to hold the goats
    private final ObservableList<Goat2> goatList = FXCollections.observableArrayList();
    private final ObservableList<Goat2> filteredList = FXCollections.observableArrayList();
    private GoatListController goatListController;
    @FXML
    public void initialize() {

        // Bind column cell values
        colSelect.setCellValueFactory(param -> param.getValue().selectedProperty());
        colSelect.setCellFactory(CheckBoxTableCell.forTableColumn(colSelect));
        // The row number is the goat's position in whatever list the table currently shows, plus
        // one, so it restarts at 1 after filtering. Each cell does a linear indexOf, and the
        // number only updates when the table refreshes.
        colNumber.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(goatsTable.getItems().indexOf(cellData.getValue()) + 1));
        colTagNo.setCellValueFactory(param -> param.getValue().tagNoProperty());
        colName.setCellValueFactory(param -> param.getValue().nameProperty());
        colAge.setCellValueFactory(param -> param.getValue().ageProperty());
        colGrowthStage.setCellValueFactory(param -> param.getValue().growthStageProperty());
        colSex.setCellValueFactory(param -> param.getValue().sexProperty());
        colColor.setCellValueFactory(param -> param.getValue().colorProperty());
        colBreed.setCellValueFactory(param -> param.getValue().breedProperty());
        colBlood.setCellValueFactory(param -> param.getValue().bloodPercentageProperty().asObject());
        colFlock.setCellValueFactory(param -> param.getValue().flockProperty());
        colStatus.setCellValueFactory(param -> param.getValue().statusProperty());

        // Load data from the database
        loadGoatsFromDatabase();

        updateListCount();

        // Bind select all checkbox
        selectAll.setOnAction(e -> {
            selectAllGoats(selectAll.isSelected());
            updateButtonVisibility();
        });

        // Bind search box to filter function
        searchBox.setOnKeyReleased(this::filterGoats);
        // Add row click event
        goatsTable.setOnMouseClicked(this::handleRowClick);
        goatsTable.setRowFactory(tv -> {
            TableRow<Goat2> row = new TableRow<>();

            // Create the context menu
            ContextMenu contextMenu = new ContextMenu();
            MenuItem viewItem = new MenuItem("View");
            // The menu item runs the same restore flow, acting on every checked goat rather than
            // only the right-clicked row.
            viewItem.setOnAction(e -> onClickbtnRestore(e));
            contextMenu.getItems().addAll(viewItem);

            // Bind context menu to the row's content
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu)
            );

            row.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.SECONDARY) {
                    // Right-click only shows the context menu
                    event.consume();
                } else if (event.getClickCount() == 2 && !row.isEmpty()) {
                    // Double-click restores the selected goats
                    handleRowDoubleClick(event);
                }
            });

            return row;
        });

    }

    /**
     * Reloads every archived goat (onFarm = 0) into goatList, which the table then shows
     * unfiltered. Any search text stays in the box but is not re-applied until the next key
     * release.
     */
    private void loadGoatsFromDatabase() {
        goatList.clear();
        // Date_Of_Birth is read as a YYYYMMDD integer, so substr rebuilds it as 'YYYY-MM-DD' for
        // julianday, e.g. 20240115 -> '2024-01-15'. Stage cut-offs use 30.44 days per month: under
        // 91.32 days is Kid, under 243.52 days splits by sex, and older splits by sex. A Sex other
        // than exactly 'Male' or 'Female' gives 'Unknown' once past the Kid age. The inner joins
        // drop goats with no matching breed or flock. If two events share a goat's latest date,
        // the one recorded last (highest Event_ID) gives the status.
        String sql = """
        SELECT 
            g.Goat_ID, 
            g.Tag_No, 
            g.Name, 
            g.Date_Of_Birth, 
            CASE 
                WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) < (30.44 * 3) 
                    THEN 'Kid' 
                WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) < (30.44 * 8) 
                    AND g.Sex = 'Male' THEN 'Buckling' 
                WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) < (30.44 * 8) 
                    AND g.Sex = 'Female' THEN 'Doeing'
                WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) >= (30.44 * 8) 
                    AND g.Sex = 'Male' THEN 'Buck' 
                WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) >= (30.44 * 8) 
                    AND g.Sex = 'Female' THEN 'Doe'  
                ELSE 'Unknown'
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
        WHERE g.onFarm = 0;
    """;

        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                // getInt returns 0 for a NULL date, which has no LocalDate; its age shows Unknown.
                LocalDate birthDate = convertIntToDate(rs.getInt("Date_Of_Birth"));
                String age = calculateAge(birthDate);
                String status = rs.getString("Status");
                String stage = rs.getString("Stage");
                Goat2 goat = new Goat2(
                        false, // Default for selection checkbox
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

            // Populate the TableView with the list of goats
            goatsTable.setItems(goatList);

            // Populate the filteredList for further filtering
            filteredList.setAll(goatList);

            updateListCount();

        } catch (SQLException e) {
            // On a database error the table keeps whatever it showed before, with goatList
            // already cleared.
            e.printStackTrace();
            showAlert("Database Error", "Failed to load archived goats: " + e.getMessage());
        }
    }

    public void setGoatListController(GoatListController controller) {
        this.goatListController = controller;
    }

    /**
     * Splits a YYYYMMDD integer, e.g. 20230415 -> year 2023, month 4, day 15. Impossible parts
     * such as month 13 or 0 give null.
     */
    private LocalDate convertIntToDate(int dateAsInt) {
        int year = dateAsInt / 10000;
        int month = (dateAsInt % 10000) / 100;
        int day = dateAsInt % 100;
        try {
            return LocalDate.of(year, month, day);
        } catch (DateTimeException e) {
            return null;
        }
    }

    /**
     * Example: born 2022-01-10 and today 2024-03-05 gives "2 Years, 1 Months, 24 Days".
     */
    private String calculateAge(LocalDate birthDate) {
        if (birthDate == null) return "Unknown";
        LocalDate today = LocalDate.now();
        Period period = Period.between(birthDate, today);
        return period.getYears() + " Years, " + period.getMonths() + " Months, " + period.getDays() + " Days";
    }



    private void selectAllGoats(boolean select) {
        // Only goats visible under the current filter change. Goats hidden by the filter keep
        // their flag, and restore still acts on them because it reads goatList.
        ObservableList<Goat2> currentList = goatsTable.getItems(); // Use the filtered and displayed items
        for (Goat2 goat : currentList) {
            goat.setSelected(select); // Update the `selected` property of each goat in the visible list
        }
    }


    private void filterGoats(KeyEvent event) {
        String filter = searchBox.getText().toLowerCase();
        filteredList.clear();

        for (Goat2 goat : goatList) {
            if (goat.matchesFilter(filter)) {
                // "male" is contained in "female", so when the whole filter text is exactly "male"
                // or "female" this also requires the sex itself to match. Any other text relies on
                // matchesFilter alone.
                if (!(goat.getSex().equalsIgnoreCase("Female") && filter.equals("male")) &&
                        !(goat.getSex().equalsIgnoreCase("Male") && filter.equals("female"))) {
                    filteredList.add(goat);
                }
            }
        }


        // From the first search on, the table shows filteredList instead of goatList. Exports
        // always read filteredList.
        goatsTable.setItems(filteredList); // Update the TableView with the filtered data
        updateListCount();
        goatsTable.refresh();
    }


    private void handleRowClick(MouseEvent event) {
        Goat2 selectedGoat = TableExportUtils.clickedItem(event);
        if (selectedGoat != null) {
            // Toggle selection
            selectedGoat.setSelected(!selectedGoat.isSelected());
            goatsTable.refresh();  // Refresh the table to update checkbox state
            buttonsPanel.setVisible(true);  // Show buttonsPanel when a row is clicked
            updateButtonVisibility();  // Ensure buttonsPanel visibility based on selected items
        }
    }

    private void updateButtonVisibility() {
        // Counts selections across all loaded goats, not only the visible ones, so the buttons
        // stay shown while a hidden goat is still selected.
        long selectedCount = goatList.stream().filter(Goat2::isSelected).count();
        buttonsPanel.setVisible(selectedCount > 0);
        btnRestore.setVisible(selectedCount > 0); // Show the button only when a selection is made
    }

    private void updateListCount() {
        listCount.setText("Total: " + goatsTable.getItems().size());
    }


    // Restore selected goats to the farm
    @FXML
    private void onClickbtnRestore(ActionEvent event) {
        // Gather selected goats
        ObservableList<Goat2> selectedGoats = goatList.filtered(Goat2::isSelected);

        if (selectedGoats.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Selection");
            alert.setHeaderText("No Goats Selected");
            alert.setContentText("Please select one or more goats to restore.");
            alert.showAndWait();
            return;
        }

        // Show confirmation dialog
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("Confirm Restoration");
        confirmationAlert.setHeaderText("Restore Selected Goats");
        confirmationAlert.setContentText("Are you sure you want to restore the selected goats?");

        // Closing the dialog without choosing counts as cancel.
        ButtonType result = confirmationAlert.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) {
            return; // Exit if the user cancels the operation
        }

        // Proceed with the restoration if the user clicks OK
        try (Connection conn = DatabaseHelper.connect()) {
            // Sets onFarm back to 1, the opposite of the archive filter used when loading.
            String restoreQuery = "UPDATE GoatsT SET onFarm = 1 WHERE Goat_ID = ?";

            // Batch the updates
            try (PreparedStatement stmt = conn.prepareStatement(restoreQuery)) {
                for (Goat2 goat : selectedGoats) {
                    stmt.setInt(1, goat.getId());
                    stmt.addBatch();
                }
                stmt.executeBatch(); // Execute all updates in a single batch
            }

            // Refresh the GoatListController table if it exists
            if (goatListController != null) {
                goatListController.refreshTable();
            }

            // Reload data to refresh the table
            loadGoatsFromDatabase();

            showAlert("Success", "Selected goats restored successfully.");
            // The event source may be a MenuItem, which is not a Node
            Stage currentStage = (Stage) (event.getSource() instanceof Node node ? node : goatsTable).getScene().getWindow();
            currentStage.close();
        } catch (SQLException e) {
            e.printStackTrace();
            showAlert("Database Error", "Failed to restore goats: " + e.getMessage());
        }
    }


    //Export
    @FXML
    private void onClickExportCSV() {
        Stage stage = (Stage) goatsTable.getScene().getWindow();
        TableExportUtils.exportToCSV(stage, goatsTable, filteredList, "goat_list");
    }

    @FXML
    private void onClickExportPDF() {
        Stage stage = (Stage) goatsTable.getScene().getWindow();
        TableExportUtils.exportToPDF(stage, goatsTable, filteredList, "goat_list", "Goat List Report");
    }

    //Print
    @FXML
    private void onClickPrint() {
        Stage stage = (Stage) goatsTable.getScene().getWindow();
        boolean landscape = true; // Set to true for landscape, false for portrait
        TableExportUtils.printTableWithoutFirstColumn(goatsTable, stage, landscape);
    }


    private void handleRowDoubleClick(MouseEvent event) {
        // Trigger the restore action on double-click
        onClickbtnRestore(new ActionEvent(event.getSource(), null));
    }

    public void refreshTable() {
        // Logic to reload data into the table
        loadGoatsFromDatabase();
    }


    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}

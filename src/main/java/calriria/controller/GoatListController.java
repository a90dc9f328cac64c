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
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller for the on-farm goat table. It keeps the full list in goatList and the search result
 * in filteredList, and uses a per-goat checkbox flag for multi-goat actions.
 */
public class GoatListController {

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
    @FXML private HBox buttonsPanel;         // Buttons panel
    @FXML private HBox countPanel;           // Panel to display list count
    @FXML private Button btnNewGoat;         // Button for creating a new goat
    @FXML private Button btnView;            // Button for viewing selected goat details
    @FXML private Button btnEdit;            // Button for editing selected goat
    @FXML private Button btnEvents;
    @FXML private Button btnHealth;// Button for record health event
    @FXML private Button btnDelete;          // Button for deleting selected goats
    @FXML private Button btnPrintList;
    @FXML private Button printBtn;
    @FXML private Button btnViewArchivedGoats;
    @FXML private MenuItem exportToCSV;
    @FXML private MenuItem exportToPDF;

    private final ObservableList<Goat2> goatList = FXCollections.observableArrayList();
    private final ObservableList<Goat2> filteredList = FXCollections.observableArrayList();
    private DashboardController dashboardController;

    public void setDashboardController(DashboardController controller) {
        this.dashboardController = controller;
    }

    @FXML
    public void initialize() {
        // Bind selection column to checkbox
        colSelect.setCellValueFactory(data -> data.getValue().selectedProperty());
        // Edits made through the checkbox cells write straight into each goat's selectedProperty.
        colSelect.setCellFactory(CheckBoxTableCell.forTableColumn(colSelect));

        // Set up the dynamic index column
        colNumber.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(goatsTable.getItems().indexOf(data.getValue()) + 1));

        // Bind other columns
        colTagNo.setCellValueFactory(data -> data.getValue().tagNoProperty());
        colName.setCellValueFactory(data -> data.getValue().nameProperty());
        colAge.setCellValueFactory(data -> data.getValue().ageProperty());
        colGrowthStage.setCellValueFactory(data -> data.getValue().growthStageProperty());
        colSex.setCellValueFactory(data -> data.getValue().sexProperty());
        colColor.setCellValueFactory(data -> data.getValue().colorProperty());
        colBreed.setCellValueFactory(data -> data.getValue().breedProperty());
        // asObject() adapts the primitive double property to the column's Double type.
        colBlood.setCellValueFactory(data -> data.getValue().bloodPercentageProperty().asObject()); // Bind as Double
        colFlock.setCellValueFactory(data -> data.getValue().flockProperty());
        colStatus.setCellValueFactory(data -> data.getValue().statusProperty());

        // Load real data from the database
        loadGoatsFromDatabase();
        updateListCount();

        // Set actions for buttons and checkboxes
        selectAll.setOnAction(event -> {
            selectAllGoats(selectAll.isSelected());
            updateButtonVisibility(); // Update button visibility when select all is clicked
        });

        // Filter the table when the search box text changes
        searchBox.setOnKeyReleased(this::filterGoats);

        // Set action for handling row selection
        goatsTable.setOnMouseClicked(event -> {
            handleRowClick(event); // Handle row click for selection
        });

        // Set row factory to include double-click for view

        goatsTable.setRowFactory(tv -> {
            TableRow<Goat2> row = new TableRow<>();
            ContextMenu contextMenu = new ContextMenu();

            // View Option
            MenuItem viewItem = new MenuItem("View");
            viewItem.setOnAction(event -> onClickbtnView(event));

            // Edit Option
            MenuItem editItem = new MenuItem("Edit");
            editItem.setOnAction(event -> onClickbtnEdit(event));

            // Delete Option
            MenuItem deleteItem = new MenuItem("Delete");
            deleteItem.setOnAction(event -> onClickbtnDelete(event));

            // Add menu items to the ContextMenu
            contextMenu.getItems().addAll(viewItem, editItem, deleteItem);

            // Assign the ContextMenu to the row, but only for non-empty rows
            // Bind the contextMenu property to null if the row is empty
            row.contextMenuProperty().bind(javafx.beans.binding.Bindings.when(row.emptyProperty())
                    .then((ContextMenu) null)
                    .otherwise(contextMenu));

            // Prevent selection when right-clicking or using fast double-click
            row.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.SECONDARY) {
                    // Prevent row selection on right-click
                    event.consume();
                } else if (event.getClickCount() == 2 && !row.isEmpty()) {
                    // Handle double-click
                    handleRowDoubleClick(event);
                }
            });

            return row;
        });

    }

    public void loadGoatsFromDatabase() {
        goatList.clear();
        // Rows come only from goats with onFarm = 1 whose Breed_ID and Flock_ID both match a row,
        // because those are inner joins. Date_Of_Birth is read as YYYYMMDD digits and sliced into
        // 'YYYY-MM-DD' for julianday. 30.44 * 3 is about 91 days and 30.44 * 8 is about 243 days,
        // so a goat under 91 days is 'Kid' whatever its sex. After that the stage needs Sex to be
        // exactly 'Male' or 'Female', otherwise it is 'Unknown'. Status comes from the event with
        // the latest Event_Date (the last recorded of several on it), and a goat with no events
        // shows 'No Status'.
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
        WHERE g.onFarm = 1;
        """;

        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                // getInt returns 0 for a NULL date, which has no LocalDate; its age shows Unknown.
                int dateAsInt = rs.getInt("Date_Of_Birth");
                LocalDate birthDate = convertIntToDate(dateAsInt);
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

            // Setting the full list here drops any active search result, even though the search
            // box keeps its text. Every Goat2 is rebuilt unselected, so all checkbox selections
            // reset too.
            goatsTable.setItems(goatList);
            // Exports read filteredList, so after a reload they cover every on-farm goat until the
            // next keystroke in the search box.
            filteredList.setAll(goatList);
            updateListCount();

        } catch (SQLException e) {
            // goatList was already cleared, so a failed query leaves the table empty.
            e.printStackTrace();
            showAlert("Database Error", "Failed to load goats: " + e.getMessage());
        }
    }
    private LocalDate convertIntToDate(int dateAsInt) {
        // Splits YYYYMMDD digits, e.g. 20230415 gives year 2023, month 4, day 15.
        int year = dateAsInt / 10000;
        int month = (dateAsInt % 10000) / 100;
        int day = dateAsInt % 100;

        try {
            return LocalDate.of(year, month, day);
        } catch (DateTimeException e) {
            return null; // no or a malformed date
        }
    }

    private String calculateAge(LocalDate birthDate) {
        if (birthDate == null) return "Unknown";
        LocalDate today = LocalDate.now();
        // Example: born 2023-01-15 and today 2024-03-20 gives "1 Years, 2 Months, 5 Days". A birth
        // date after today gives negative parts.
        Period period = Period.between(birthDate, today);

        return period.getYears() + " Years, " + period.getMonths() + " Months, " + period.getDays() + " Days";
    }

    private void selectAllGoats(boolean select) {
        // This covers only the rows currently shown, so goats hidden by the search keep their
        // checkbox state.
        ObservableList<Goat2> currentList = goatsTable.getItems();
        for (Goat2 goat : currentList) {
            goat.setSelected(select);
        }
    }

    private void filterGoats(KeyEvent event) {
        String filter = searchBox.getText().toLowerCase();
        // Rebuilds from the full goatList on every keystroke, so filters never stack on each
        // other.
        filteredList.clear();

        for (Goat2 goat : goatList) {
            if (goat.matchesFilter(filter)) {
                // "male" is contained in "female", so an exact "male" filter would otherwise also
                // keep does. The next line mirrors this for "female". Partial text such as "mal"
                // still matches both sexes.
                if (goat.getSex().equalsIgnoreCase("Female") && filter.equals("male")) continue;
                if (goat.getSex().equalsIgnoreCase("Male") && filter.equals("female")) continue;
                filteredList.add(goat);
            }
        }

        goatsTable.setItems(filteredList);
        updateListCount();
        // The # column computes its value once per cell from the item's position, so cells must be
        // refreshed after the item list is replaced.
        goatsTable.refresh();
    }

    private void handleRowClick(MouseEvent event) {
        Goat2 selectedGoat = TableExportUtils.clickedItem(event);
        if (selectedGoat != null) {
            // The clicked row's checkbox flips on every click. Both clicks of a double-click
            // reach this handler, so a double-click leaves the checkbox unchanged.
            selectedGoat.setSelected(!selectedGoat.isSelected());
            goatsTable.refresh();

            // Show or hide buttons based on selection
            buttonsPanel.setVisible(true); // Always show buttons when any row is clicked
            // This overrides the setVisible(true) above, so the panel stays visible only if at
            // least one goat is checked.
            updateButtonVisibility(); // Update visibility based on selection
        }
    }

    // Updates visibility of buttons based on selected rows (checkboxes)
    private void updateButtonVisibility() {
        // Check if there are any selected Goat2s
        long selectedCount = goatList.stream().filter(Goat2::isSelected).count();
        buttonsPanel.setVisible(selectedCount > 0); // Show buttons panel if any are selected

        // Enable/Disable buttons based on selection count
        btnView.setVisible(selectedCount == 1); // Show view button if one Goat2 is selected
        btnEdit.setVisible(selectedCount == 1); // Show edit button if one Goat2 is selected
        btnEvents.setVisible(selectedCount > 0); // Enable record event if any
        btnHealth.setVisible(selectedCount > 0); // Enable record health event if any
        btnDelete.setVisible(selectedCount > 0); // Enable delete if any
    }

    private void updateListCount() {
        // Counts the rows shown, which is the filtered list while a search is active.
        listCount.setText("Total: " + goatsTable.getItems().size());
    }

    @FXML
    private void onClickNewGoat(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/GoatEntryForm.fxml"));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Goat Entry Form");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL); // Set modality
            stage.initOwner(((Node) event.getSource()).getScene().getWindow());
            stage.showAndWait(); // This line will block until the dialog is closed
            loadGoatsFromDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickExportCSV() {
        Stage stage = (Stage) goatsTable.getScene().getWindow();
        // Exports only the rows matching the last search, or every on-farm goat if none has been
        // made since loading.
        TableExportUtils.exportToCSV(stage, goatsTable, filteredList, "goat_list");
    }

    @FXML
    private void onClickExportPDF() {
        Stage stage = (Stage) goatsTable.getScene().getWindow();
        TableExportUtils.exportToPDF(stage, goatsTable, filteredList, "goat_list", "Goat List Report");
    }

    @FXML
    private void onClickPrint() {
        Stage stage = (Stage) goatsTable.getScene().getWindow();
        boolean landscape = true;
        TableExportUtils.printTableWithoutFirstColumn(goatsTable, stage, landscape);
    }
    @FXML
    private void onClickbtnView(ActionEvent event) {
        // 1) grab selected Goat2 model
        openGoatCard(goatsTable.getSelectionModel().getSelectedItem(), event.getSource());
    }

    /**
     * Opens the goat card, owned by the window of the source node. The customers list shares it
     * and passes no source, so its card has no owner.
     */
    static void openGoatCard(Goat2 selectedGoat, Object source) {
        if (selectedGoat == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Selection");
            alert.setHeaderText("No Goat Selected");
            alert.setContentText("Please select a goat in the table to view details.");
            alert.showAndWait();
            return;
        }

        // 2) prepare values for titles / alerts
        String tagNo  = selectedGoat.getTagNo();
        int    goatId = selectedGoat.getId();



        try {
            // 3) load GoatCard.fxml from classpath
            FXMLLoader loader = new FXMLLoader(
                    GoatListController.class.getResource("/calriria/view/GoatCard.fxml")
            );
            Parent root = loader.load();

            // 4) get the controller
            GoatCardController controller = loader.getController();

            controller.setGoatId(goatId);

            // 5) show it as a maximized modal window
            Stage stage = new Stage();
            stage.setTitle("Goat Card — " + tagNo);
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            // Only a node source gives an owner; a menu item or a null source gives none.
            Window owner = source instanceof Node ? ((Node) source).getScene().getWindow() : null;
            stage.initOwner(owner);
            stage.setMaximized(true);

            stage.showAndWait();
        }
        catch (IOException e) {
            // show any load issues
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Load Error");
            alert.setHeaderText("Failed to open Goat Card");
            alert.setContentText(e.getMessage());
            alert.showAndWait();
        }
    }

    private void handleRowDoubleClick(MouseEvent event) {
        // allow double‑click as "view"
        onClickbtnView(new ActionEvent(event.getSource(), null));
    }

    @FXML
    private void onClickbtnEdit(ActionEvent event) {
        // Like View, Edit uses the highlighted row and does nothing if no row is highlighted.
        openEditForm(goatsTable.getSelectionModel().getSelectedItem(), this);
    }

    /**
     * Opens the goat form in edit mode. The customers list shares it and passes no list, so
     * nothing is refreshed after its updates.
     */
    static void openEditForm(Goat2 selectedGoat, GoatListController list) {
        if (selectedGoat != null) {
            try {
                FXMLLoader loader = new FXMLLoader(GoatListController.class.getResource("/calriria/view/GoatEntryForm.fxml"));
                Parent root = loader.load();

                GoatEntryFormController controller = loader.getController();
                controller.setEditMode(true); // Set the controller to edit mode
                controller.loadGoatDetails(selectedGoat.getGoatId()); // Load goat details into the form
                // The form is shown non-blocking, so the list only updates when the form calls
                // refreshTable.
                controller.setGoatListController(list); // Pass reference to refresh the table

                Stage stage = new Stage();
                stage.setTitle("Edit Details");
                stage.setScene(new Scene(root));
                stage.initModality(Modality.APPLICATION_MODAL);
                // This window has no owner, unlike the View and New Goat windows.
                stage.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Method to refresh the table after editing
    public void refreshTable() {
        loadGoatsFromDatabase(); // Reload the goats from the database
    }

    @FXML
    private void onClickbtnEvents() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/BreedingEntry.fxml"));
            Parent root = loader.load();

            BreedingEntryController controller = loader.getController();
            controller.setGoatListController(this); // Pass reference for refreshing after event is saved

            // Pass selected goats (with ID and Tag No) to the breeding entry form
            ObservableList<Goat2> selectedGoats = goatList.filtered(Goat2::isSelected);
            for (Goat2 goat : selectedGoats) {
                controller.addGoatToList(goat.getGoatId(), goat.getTagNo()); // Pass both ID and Tag No
            }

            Stage stage = new Stage();
            stage.setTitle("Record Event");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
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

            // Pass selected goats (with ID and Tag No) to the health entry form
            ObservableList<Goat2> selectedGoats = goatList.filtered(Goat2::isSelected);
            for (Goat2 goat : selectedGoats) {
                controller.addGoatToList(goat.getGoatId(), goat.getTagNo()); // Pass both ID and Tag No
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
        // Use the observable list to get selected Goat2 instead of filteredList.
        ObservableList<Goat2> selectedGoats = goatList.filtered(Goat2::isSelected);
        if (selectedGoats.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Selection");
            alert.setHeaderText("No Goats Selected");
            alert.setContentText("Please select one or more goats to delete.");
            alert.showAndWait();
            return;
        }

        // Confirm deletion with the user.
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("Confirm Deletion");
        confirmationAlert.setHeaderText("Delete Selected Goats");
        confirmationAlert.setContentText("This action cannot be undone. Are you sure you want to delete the selected goats?");
        // Closing the dialog without pressing OK deletes nothing.
        Optional<ButtonType> result = confirmationAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try (Connection conn = DatabaseHelper.connect()) {
                String deleteQuery = "DELETE FROM GoatsT WHERE Goat_ID = ?";
                try (PreparedStatement stmt = conn.prepareStatement(deleteQuery)) {
                    // All deletes go through one statement and one connection as a single batch.
                    for (Goat2 goat : selectedGoats) {
                        stmt.setInt(1, goat.getId());  // Use the primary key stored in goat.getId()
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }
                // The reload clears every checkbox, because the goats are rebuilt from the
                // database.
                loadGoatsFromDatabase();
                showAlert("Success", "Selected goats deleted successfully.");
                // dashboardController is set only through setDashboardController, and without it
                // the charts are not refreshed.
                if (dashboardController != null) {
                    javafx.application.Platform.runLater(() -> dashboardController.refreshCharts());
                }            } catch (SQLException e) {
                e.printStackTrace();
                showAlert("Database Error", "Failed to delete goats: " + e.getMessage());
            }
        }
    }

    // Utility method to show an alert
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    @FXML
    private void onClickArchivedGoat(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/GoatListArchived.fxml"));
            Parent root = loader.load();

            GoatListArchivedController controller = loader.getController();
            // The archive controller receives this list controller so it can reload it after
            // restoring goats.
            controller.setGoatListController(this);

            Stage stage = new Stage();
            stage.setTitle("Archived Goats");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL); // Set modality
            stage.initOwner(((Node) event.getSource()).getScene().getWindow());
            // The code blocks here, so the chart refresh below runs only after the archive window
            // closes.
            stage.showAndWait(); // This line will block until the dialog is closed
            // After dialog closes and possibly restored any goats, refresh charts:
            if (dashboardController != null) {
                Platform.runLater(() -> dashboardController.refreshCharts());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



}

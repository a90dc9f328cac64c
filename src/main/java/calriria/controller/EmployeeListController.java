/*
 * loadEmployees fills employeeList from the database and resets filteredList to the same rows.
 * Each key release rebuilds filteredList from the full list and switches the table to it, and the
 * count box always reports what the table holds. Column setup, row mapping and text matching come
 * from static helpers of EmployeeListArchivedController. The action buttons open modal forms and
 * wait for them to close. Because the tick lives on each Employee, the selection count and the
 * picked employee are read from employeeList, not only from the rows on screen.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Employee;
import calriria.utils.TableExportUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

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
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The active employee list (isActive = 1). It keeps the full list in employeeList and the search
 * result in filteredList, and uses a per-employee checkbox flag to pick the employee the buttons
 * act on.
 */
public class EmployeeListController {

    @FXML
    private TextField searchBox, countBox;

    @FXML
    private Button btnView, btnEdit, btnEvent;

    @FXML
    private MenuItem btnExportPDF, btnExportCSV;

    @FXML
    private TableView<Employee> employeeTable;

    @FXML
    private TableColumn<Employee, Boolean> colSelect;
    @FXML
    private TableColumn<Employee, Integer> colEmpID, colAge;
    @FXML
    private TableColumn<Employee, String> colFullName, colSex, colRole, colTelephone, colHomeAddress, colEmail, colDuration;

    @FXML
    private CheckBox selectAll;

    /**
     * Holds every active employee from the last load. updateButtonVisibility and tickedEmployee
     * read this list, so a ticked row hidden by the search still counts.
     */
    private final ObservableList<Employee> employeeList = FXCollections.observableArrayList();
    /**
     * The export methods pass this list. Before any search it holds the same rows as employeeList;
     * after a search it holds only the matches.
     */
    private final ObservableList<Employee> filteredList = FXCollections.observableArrayList(); // Store filtered results

    @FXML
    public void initialize() {
        // The archived list's columns
        EmployeeListArchivedController.setUpColumns(colSelect, colEmpID, colAge, colFullName, colSex, colRole,
                colTelephone, colHomeAddress, colEmail, colDuration);

        // The load runs before the handlers below are attached; it sets the table items, the count
        // and the button visibility.
        loadEmployees();

        // Handle Select All
        selectAll.setOnAction(e -> {
            // This ticks only employeeTable.getItems(), so after a search the hidden rows keep
            // whatever tick they had.
            selectAllEmployees(selectAll.isSelected());
            // refresh redraws the rows so that ticks changed on the model objects show in the
            // checkbox column.
            employeeTable.refresh();
            updateButtonVisibility();
        });

        searchBox.setOnKeyReleased(this::filterEmployees); // Attach search functionality
        employeeTable.setOnMouseClicked(this::handleRowClick);
    }

    public void refreshEmployeeList() {
        loadEmployees(); // Reload from database
    }

    private void loadEmployees() {
        // Clearing and re-adding keeps the same ObservableList instance, which the table may
        // already hold as its items.
        employeeList.clear(); // Clear old data

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT Emp_ID, First_Name || ' ' || Last_Name || ' ' || IFNULL(Other_Name, '') AS FullName, Sex, Role," +
                             " Mobile_No, Email, Home_Address, Join_Date, Birth_Date FROM EmployeeT WHERE isActive = 1 ")) {

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    employeeList.add(EmployeeListArchivedController.fromRow(rs));
                }
            }

            // Update table with fetched data
            employeeTable.setItems(employeeList);
            filteredList.setAll(employeeList); // Store in filtered list
            updateListCount();
            updateButtonVisibility();

        } catch (SQLException e) {
            e.printStackTrace();
            showAlert("Database Error", "Failed to load employees: " + e.getMessage());
        }
    }

    private void filterEmployees(KeyEvent event) {
        // This runs on every key release and starts from the full list each time, so deleting
        // characters widens the result again.
        String filter = searchBox.getText().toLowerCase();
        filteredList.clear();

        for (Employee e : employeeList) {
            if (EmployeeListArchivedController.matches(e, filter)) {
                filteredList.add(e);
            }
        }

        // After this switch the count, Select All and the exports all work on the matching rows
        // only.
        employeeTable.setItems(filteredList);
        updateListCount();
        employeeTable.refresh();
    }

    private void updateListCount() {
        // The count comes from the table's current items, so after a search it is the filtered
        // count.
        countBox.setText("Total Count: " + employeeTable.getItems().size());
    }

    private void handleRowClick(MouseEvent event) {
        // A null result leaves every tick unchanged.
        Employee selectedEmployee = TableExportUtils.clickedItem(event);
        if (selectedEmployee != null) {
            // A click anywhere on a row, its checkbox too (disabled, as the table is not
            // editable), toggles its tick
            selectedEmployee.setSelected(!selectedEmployee.isSelected());
            employeeTable.refresh();
            updateButtonVisibility();
        }
    }

    private void selectAllEmployees(boolean select) {
        for (Employee emp : employeeTable.getItems()) {
            emp.setSelected(select);
        }
    }

    // View, Edit and Record Event act on one employee, so they show only when exactly one is ticked
    private void updateButtonVisibility() {
        // For example, two ticked rows give a count of 2, so all three buttons hide until one tick
        // is removed.
        long selectedCount = employeeList.stream().filter(Employee::isSelected).count();
        btnView.setVisible(selectedCount == 1);
        btnEdit.setVisible(selectedCount == 1);
        btnEvent.setVisible(selectedCount == 1);
    }

    private Employee tickedEmployee() {
        // This returns the first ticked employee in load order, or null when none is ticked; every
        // caller returns early on null.
        return employeeList.stream().filter(Employee::isSelected).findFirst().orElse(null);
    }

    private void showAlert(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    // Loads a view, hands its controller what it needs (setUp), and shows it as a modal window over
    // the list, blocking until it closes
    private <C> void open(String view, String title, ActionEvent event, Consumer<C> setUp) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/" + view));
            Parent root = loader.load();
            // setUp runs after load, so the controller's @FXML fields are already injected when it
            // is configured.
            setUp.accept(loader.getController());

            Stage stage = new Stage();
            stage.setTitle(title);
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(((Node) event.getSource()).getScene().getWindow());
            // showAndWait blocks, so code after an open call runs only once the window has closed.
            // An IOException is printed and nothing opens.
            stage.showAndWait();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickNew(ActionEvent event) {
        open("EmployeeForm.fxml", "Register Employee", event, (EmployeeFormController controller) -> {
            controller.setEditMode(false);
            controller.setEmployeeListController(this); // Pass reference to refresh the table
        });
    }

    @FXML
    private void onClickEdit(ActionEvent event) {
        Employee selected = tickedEmployee();
        if (selected == null) return;
        open("EmployeeForm.fxml", "Edit Employee", event, (EmployeeFormController controller) -> {
            controller.populateFields(selected.getEmpId());
            controller.setEditMode(true); // Only Save Changes is shown
            controller.setEmployeeListController(this); // Pass reference to refresh the table
        });
    }

    @FXML
    private void onClickView(ActionEvent event) {
        Employee selected = tickedEmployee();
        if (selected == null) return;
        open("EmployeeCard.fxml", "Employee Card", event,
                (EmployeeCardController controller) -> controller.loadEmployeeDetails(selected.getEmpId()));
    }

    @FXML
    private void onClickEvent(ActionEvent event) {
        Employee selected = tickedEmployee();
        if (selected == null) return;
        open("EmployeeEvent.fxml", "Record Employee Event", event,
                (EmployeeEventController controller) -> controller.setEmployeeId(selected.getEmpId()));
        // Fired, Resigned and Dead archive the employee, so reload after the form closes
        loadEmployees();
    }

    @FXML
    private void onClickArchived(ActionEvent event) {
        // A restore refreshes this list
        open("EmployeeListArchived.fxml", "Archived Employees", event,
                (EmployeeListArchivedController controller) -> controller.setEmployeeListController(this));
    }

    @FXML
    private void onClickExportPDF(ActionEvent event) {
        Stage stage = (Stage) employeeTable.getScene().getWindow();
        // The export writes the rows of the last search (the whole list before any search),
        // whatever their ticks.
        TableExportUtils.exportToPDF(stage, employeeTable, filteredList, "employeeList", "Employee List Report");
    }

    @FXML
    private void onClickExportCSV(ActionEvent event) {
        Stage stage = (Stage) employeeTable.getScene().getWindow();
        // This uses the same filtered rows as the PDF export.
        TableExportUtils.exportToCSV(stage, employeeTable, filteredList, "Employee List");
    }
}

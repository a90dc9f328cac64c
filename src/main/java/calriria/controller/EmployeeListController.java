package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Employee;
import calriria.utils.TableExportUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Period;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.control.cell.CheckBoxTableCell;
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

    private final ObservableList<Employee> employeeList = FXCollections.observableArrayList();
    private final ObservableList<Employee> filteredList = FXCollections.observableArrayList(); // Store filtered results

    @FXML
    public void initialize() {
        // Set up columns
        colSelect.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        colSelect.setCellFactory(CheckBoxTableCell.forTableColumn(colSelect));
        colEmpID.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getEmpId()).asObject());
        colFullName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getFullName()));
        colSex.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSex()));
        colRole.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getRole()));
        colTelephone.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getMobileNo()));
        colHomeAddress.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getHomeAddress()));
        colEmail.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getEmail()));
        // Calculate Age
        colAge.setCellValueFactory(data -> {
            LocalDate dob = data.getValue().getBirthDate();
            int age = (dob != null) ? Period.between(dob, LocalDate.now()).getYears() : 0;
            return new SimpleIntegerProperty(age).asObject();
        });

        // Time of service, as in the archived list: zero parts are left out, "0 days" if all are zero
        colDuration.setCellValueFactory(data -> {
            LocalDate joinDate = data.getValue().getJoinDate();
            if (joinDate == null) {
                return new SimpleStringProperty("-");
            }
            Period period = Period.between(joinDate, LocalDate.now());
            StringBuilder duration = new StringBuilder();
            if (period.getYears() > 0) duration.append(period.getYears()).append(" yrs ");
            if (period.getMonths() > 0) duration.append(period.getMonths()).append(" mos ");
            if (period.getDays() > 0) duration.append(period.getDays()).append(" days");
            if (duration.length() == 0) duration.append("0 days");
            return new SimpleStringProperty(duration.toString().trim());
        });

        loadEmployees();

        // Handle Select All
        selectAll.setOnAction(e -> {
            selectAllEmployees(selectAll.isSelected());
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
        employeeList.clear(); // Clear old data

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT Emp_ID, First_Name || ' ' || Last_Name || ' ' || IFNULL(Other_Name, '') AS FullName, Sex, Role," +
                             " Mobile_No, Email, Home_Address, Join_Date, Birth_Date FROM EmployeeT WHERE isActive = 1 ")) {

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Employee emp = new Employee(
                            rs.getInt("Emp_ID"),
                            rs.getString("FullName"),
                            rs.getString("Sex"),
                            rs.getString("Mobile_No"),
                            rs.getString("Email"),
                            rs.getString("Home_Address"),
                            rs.getString("Role"),
                            null,
                            null,
                            Employee.intToLocalDate(rs.getInt("Join_Date")),
                            Employee.intToLocalDate(rs.getInt("Birth_Date"))
                    );
                    employeeList.add(emp);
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
        String filter = searchBox.getText().toLowerCase();
        filteredList.clear();

        for (Employee e : employeeList) {
            // If "male" is typed, exclude females; if "female" is typed, exclude males
            if (e.matchesFilter(filter) &&
                    !("Female".equalsIgnoreCase(e.getSex()) && filter.equals("male")) &&
                    !("Male".equalsIgnoreCase(e.getSex()) && filter.equals("female"))) {
                filteredList.add(e);
            }
        }

        employeeTable.setItems(filteredList);
        updateListCount();
        employeeTable.refresh();
    }

    private void updateListCount() {
        countBox.setText("Total Count: " + employeeTable.getItems().size());
    }

    private void handleRowClick(MouseEvent event) {
        Employee selectedEmployee = employeeTable.getSelectionModel().getSelectedItem();
        if (selectedEmployee != null) {
            // A click anywhere on a row toggles its tick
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
        long selectedCount = employeeList.stream().filter(Employee::isSelected).count();
        btnView.setVisible(selectedCount == 1);
        btnEdit.setVisible(selectedCount == 1);
        btnEvent.setVisible(selectedCount == 1);
    }

    private Employee tickedEmployee() {
        return employeeList.stream().filter(Employee::isSelected).findFirst().orElse(null);
    }

    private void showAlert(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    // Loads a view and shows it as a modal window over the list, blocking until it closes
    private void showWindow(Parent root, String title, ActionEvent event) {
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(((Node) event.getSource()).getScene().getWindow());
        stage.showAndWait();
    }

    @FXML
    private void onClickNew(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/EmployeeForm.fxml"));
            Parent root = loader.load();

            EmployeeFormController controller = loader.getController();
            controller.setEditMode(false);
            controller.setEmployeeListController(this); // Pass reference to refresh the table
            showWindow(root, "Register Employee", event);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickEdit(ActionEvent event) {
        Employee selected = tickedEmployee();
        if (selected == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/EmployeeForm.fxml"));
            Parent root = loader.load();

            EmployeeFormController controller = loader.getController();
            controller.populateFields(selected.getEmpId());
            controller.setEditMode(true); // Only Save Changes is shown
            controller.setEmployeeListController(this); // Pass reference to refresh the table
            showWindow(root, "Edit Employee", event);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickView(ActionEvent event) {
        Employee selected = tickedEmployee();
        if (selected == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/EmployeeCard.fxml"));
            Parent root = loader.load();

            EmployeeCardController controller = loader.getController();
            controller.loadEmployeeDetails(selected.getEmpId());
            showWindow(root, "Employee Card", event);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickEvent(ActionEvent event) {
        Employee selected = tickedEmployee();
        if (selected == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/EmployeeEvent.fxml"));
            Parent root = loader.load();

            EmployeeEventController controller = loader.getController();
            controller.setEmployeeId(selected.getEmpId());
            showWindow(root, "Record Employee Event", event);
            // Fired, Resigned and Dead archive the employee, so reload after the form closes
            loadEmployees();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickArchived(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/EmployeeListArchived.fxml"));
            Parent root = loader.load();

            EmployeeListArchivedController controller = loader.getController();
            controller.setEmployeeListController(this); // A restore refreshes this list
            showWindow(root, "Archived Employees", event);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickExportPDF(ActionEvent event) {
        Stage stage = (Stage) employeeTable.getScene().getWindow();
        TableExportUtils.exportToPDF(stage, employeeTable, filteredList, "employeeList", "Employee List Report");
    }

    @FXML
    private void onClickExportCSV(ActionEvent event) {
        Stage stage = (Stage) employeeTable.getScene().getWindow();
        TableExportUtils.exportToCSV(stage, employeeTable, filteredList, "Employee List");
    }
}

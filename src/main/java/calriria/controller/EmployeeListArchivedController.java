/*
 * Shows archived employees (rows with isActive = 0) in a checkbox table and lets the user search,
 * tick rows, export them and restore the ticked ones to active. loadEmployees fills employeeList
 * from the database and points the table at it. Each key release in the search box rebuilds
 * filteredList from employeeList and points the table at that list instead, so the table always
 * shows one of the two. Both lists hold the same Employee objects, so ticks stored on them survive
 * switching between lists, and the restore button is visible only while a loaded employee is
 * ticked. Restoring updates the rows in one batch, asks the main list controller to reload if one
 * was set, reloads here and closes the window.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Employee;
import calriria.utils.TableExportUtils;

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
import javafx.scene.Node;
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
import javafx.stage.Stage;

public class EmployeeListArchivedController {

    @FXML
    private TextField searchBox, countBox;

    @FXML
    private Button restoreBtn;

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
     * Every archived employee from the last load; it is the source for filtering, tick counting
     * and restore.
     */
    private final ObservableList<Employee> employeeList = FXCollections.observableArrayList();
    /**
     * Holds the same Employee objects as employeeList, narrowed by the search; it is reset to all
     * rows on each load and is the list both exports read.
     */
    private final ObservableList<Employee> filteredList = FXCollections.observableArrayList(); // Store filtered results

    /**
     * Set by whoever opens this view; while it is null, restore skips refreshing the main list.
     */
    private EmployeeListController employeeListController; // Reference to main controller

    @FXML
    public void initialize() {
        setUpColumns(colSelect, colEmpID, colAge, colFullName, colSex, colRole, colTelephone, colHomeAddress, colEmail, colDuration);

        // loadEmployees also updates the count and sets the restore button's visibility from the
        // ticks.
        loadEmployees();
        updateListCount();

        // Handle Select All
        selectAll.setOnAction(e -> {
            // Ticks or clears only the rows the table currently shows, so rows hidden by a search
            // keep their ticks.
            selectAllEmployees(selectAll.isSelected());
            employeeTable.refresh();
            updateButtonVisibility();
        });

        // Filtering runs on key release, when the text field already holds the new character.
        searchBox.setOnKeyReleased(this::filterEmployees); // Attach search functionality
        employeeTable.setOnMouseClicked(this::handleRowClick);
    }

    /** Sets up the employee columns; the active employee list shares them. */
    static void setUpColumns(TableColumn<Employee, Boolean> colSelect, TableColumn<Employee, Integer> colEmpID,
                             TableColumn<Employee, Integer> colAge, TableColumn<Employee, String> colFullName,
                             TableColumn<Employee, String> colSex, TableColumn<Employee, String> colRole,
                             TableColumn<Employee, String> colTelephone, TableColumn<Employee, String> colHomeAddress,
                             TableColumn<Employee, String> colEmail, TableColumn<Employee, String> colDuration) {
        // Set up columns
        colSelect.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        // The checkbox column is bound to each employee's selected property, so ticks are stored
        // on the Employee objects rather than in the table.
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
            // Counts whole years between birth date and today, so someone 23 years and 364 days
            // old shows 23; a missing birth date shows 0.
            int age = (dob != null) ? Period.between(dob, LocalDate.now()).getYears() : 0;
            return new SimpleIntegerProperty(age).asObject();
        });

        colDuration.setCellValueFactory(data -> {
            LocalDate joinDate = data.getValue().getJoinDate();
            if (joinDate != null) {
                Period period = Period.between(joinDate, LocalDate.now());
                StringBuilder duration = new StringBuilder();

                // Each part is appended only when positive, so 1 year, 0 months and 5 days gives
                // "1 yrs 5 days".
                if (period.getYears() > 0) {
                    duration.append(period.getYears()).append(" yrs ");
                }
                if (period.getMonths() > 0) {
                    duration.append(period.getMonths()).append(" mos ");
                }
                if (period.getDays() > 0) {
                    duration.append(period.getDays()).append(" days");
                }

                // Ensure at least "0 days" if everything is zero
                if (duration.length() == 0) {
                    // A join date of today gives a zero Period. A future join date gives negative
                    // parts, none of which are appended, so it also shows "0 days".
                    duration.append("0 days");
                }

                // trim drops the space left after "yrs " or "mos " when no later part follows,
                // e.g. "2 yrs ".
                return new SimpleStringProperty(duration.toString().trim());
            }
            return new SimpleStringProperty("-");
        });
    }
    /**
     * Reloads through loadEmployees, which builds new Employee objects, so earlier ticks are gone;
     * any search text stays in the box while all rows are shown again.
     */
    public void refreshEmployeeList() {
        loadEmployees(); // Reload from database
    }

    public void setEmployeeListController(EmployeeListController controller) {
        this.employeeListController = controller;
    }

    private void loadEmployees() {
        employeeList.clear(); // Clear old data

        // FullName joins first, last and other name with spaces; IFNULL turns a missing other name
        // into an empty string, which leaves a trailing space in the name.
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT Emp_ID, First_Name || ' ' || Last_Name || ' ' || IFNULL(Other_Name, '') AS FullName, Sex, Role," +
                             " Mobile_No, Email, Home_Address, Join_Date, Birth_Date FROM EmployeeT WHERE isActive = 0 ")) {

            try (ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    employeeList.add(fromRow(rs));
                }

                // Update table with fetched data
                employeeTable.setItems(employeeList);
                // The table shows employeeList itself, while filteredList gets its elements, so
                // exports see every row until the next search.
                filteredList.setAll(employeeList); // Store in filtered list
                updateListCount();

                // Ensure button visibility resets when reloaded
                updateButtonVisibility();
            }

        } catch (SQLException e) {
            e.printStackTrace();
            // On failure employeeList stays empty, because it was cleared before connecting.
            showAlert("Database Error", "Failed to load employees: " + e.getMessage());
        }
    }

    /** One employee from a row with the columns of the query above; the active list shares it. */
    static Employee fromRow(ResultSet rs) throws SQLException {
        // Get the raw integer values from the database
        int joinDateInt = rs.getInt("Join_Date");
        // Dates are stored as integers and converted by Employee.intToLocalDate; getInt returns 0
        // for a SQL NULL, and that 0 is passed on unchanged.
        int birthDateInt = rs.getInt("Birth_Date");

        // Argument order differs from the query's column order: mobile, email and address come
        // before role, and the two positions after role get null.
        return new Employee(
                rs.getInt("Emp_ID"),
                rs.getString("FullName"),
                rs.getString("Sex"),
                rs.getString("Mobile_No"),
                rs.getString("Email"),
                rs.getString("Home_Address"),
                rs.getString("Role"),
                null,
                null,
                Employee.intToLocalDate(joinDateInt),
                Employee.intToLocalDate(birthDateInt)
        );
    }

    private void filterEmployees(KeyEvent event) {
        // The text is lowercased once, so matches' exact-word check for "male" or "female" also
        // fires when the user types "Male".
        String filter = searchBox.getText().toLowerCase();
        filteredList.clear();

        for (Employee e : employeeList) {
            // If "male" is typed, exclude females; if "female" is typed, exclude males
            if (matches(e, filter)) {
                filteredList.add(e);
            }
        }

        // Ensure the TableView gets the filtered list
        employeeTable.setItems(filteredList);
        updateListCount(); // Update count based on filtered results
        employeeTable.refresh();
    }

    // The search with the male/female rule; the active list shares it.
    static boolean matches(Employee e, String filter) {
        // An employee passes when matchesFilter accepts the text and the sex rule does not reject
        // it. With filter "male", an employee whose sex is "Female" fails even if matchesFilter
        // accepted it. Any other text, such as "mal", is left to matchesFilter alone.
        return e.matchesFilter(filter) &&
                !("Female".equalsIgnoreCase(e.getSex()) && filter.equals("male")) &&
                !("Male".equalsIgnoreCase(e.getSex()) && filter.equals("female"));
    }

    private void updateListCount() {
        // Counts whichever list the table shows: the full list after a load, or the filtered one
        // after a search.
        countBox.setText("Total Count: " + employeeTable.getItems().size());
    }




    private void handleRowClick(MouseEvent event) {
        // clickedItem yields null when the click did not land on an employee row, and then nothing
        // changes.
        Employee selectedEmployee = TableExportUtils.clickedItem(event);
        if (selectedEmployee != null) {
            // A click anywhere on a row, its checkbox too (disabled, as the table is not
            // editable), toggles its tick. Clicking the same row again toggles it back.
            selectedEmployee.setSelected(!selectedEmployee.isSelected());
            employeeTable.refresh();
            updateButtonVisibility();
        }
    }

    private void selectAllEmployees(boolean select) {
        // Goes over the table's items, which after a search are filteredList rather than every
        // loaded employee.
        for (Employee emp : employeeTable.getItems()) {
            emp.setSelected(select);
        }
        updateButtonVisibility(); // Ensure buttons update visibility properly
    }

    /**
     * Control visibility of restore button based on selection
     */
    private void updateButtonVisibility() {
        // Counts over employeeList rather than the table, so a ticked row hidden by the search
        // still keeps the restore button visible.
        long selectedCount = employeeList.stream().filter(Employee::isSelected).count();
        restoreBtn.setVisible(selectedCount > 0);
    }

    private void showAlert(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK);
        alert.setTitle(title);
        // With a null header the alert shows only its title and message.
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    @FXML
    private void onClickExportPDF(ActionEvent event) {
        Stage stage = (Stage) employeeTable.getScene().getWindow();
        // Exports filteredList, the current search result, rather than reading the table's items.
        TableExportUtils.exportToPDF(stage, employeeTable, filteredList, "employeeList", "Employee List Report");
    }


    @FXML
    private void onClickExportCSV(ActionEvent event) {
        Stage stage = (Stage) employeeTable.getScene().getWindow();
        // Uses the same list as the PDF export.
        TableExportUtils.exportToCSV(stage, employeeTable, filteredList, "Employee List");

    }

    @FXML
    private void onClickRestoreBtn(ActionEvent event) {
        // Takes ticked employees from the whole loaded list, so ticked rows hidden by the current
        // search are restored too.
        ObservableList<Employee> selectedEmp = employeeList.filtered(Employee::isSelected);

        if (selectedEmp.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Selection");
            alert.setHeaderText("No Employees Selected");
            alert.setContentText("Please select one or more Employees to restore.");
            alert.showAndWait();
            return;
        }

        // Confirmation before restoring
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("Confirm Restoration");
        confirmationAlert.setHeaderText("Restore Selected Employees");
        confirmationAlert.setContentText("Are you sure you want to restore the selected employees?");

        // Closing the dialog without pressing a button counts as cancel, so only an explicit OK
        // goes on.
        ButtonType result = confirmationAlert.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) return;

        // Database update query for restoring
        try (Connection conn = DatabaseHelper.connect()) {
            // Setting isActive to 1 is the inverse of the archived filter in loadEmployees, so
            // restored rows drop out of this view on reload.
            String restoreQuery = "UPDATE EmployeeT SET isActive = 1 WHERE Emp_ID = ?";

            try (PreparedStatement stmt = conn.prepareStatement(restoreQuery)) {
                for (Employee emp : selectedEmp) {
                    stmt.setInt(1, emp.getEmpId());
                    stmt.addBatch();
                }
                // All ticked IDs run as one batch on the same statement. An SQLException jumps to
                // the catch and skips the refreshes and the closing.
                stmt.executeBatch();
            }

            // Refresh the main employee list table
            if (employeeListController != null) {
                // Reloads the main list so it shows the restored employees.
                employeeListController.refreshEmployeeList();
            }

            loadEmployees();  // Reload updated data

            showAlert("Success", "Selected Employee/s restored successfully.");

            // Close the window this view is shown in
            Stage currentStage = (Stage) ((Node) event.getSource()).getScene().getWindow();
            // The window is found from the control that fired the event. It closes only after the
            // success alert is dismissed, because showAndWait blocks until then.
            currentStage.close();

        } catch (SQLException e) {
            e.printStackTrace();
            showAlert("Database Error", "Failed to restore Employee/s: " + e.getMessage());
        }
    }
}

/*
 * Drives a screen of three tables: breeding events, health records and employee events. Each table
 * gets its column bindings, is filled from a SQL join when the view starts, and keeps its rows in
 * an observable master list beside a filtered list that its search box rebuilds on every key
 * release. Breeding status, due date and countdown are worked out from the event name and its age
 * in days as rows are read, while employee status is worked out per cell each time the cell
 * renders. Add and edit open modal FXML forms and block until they close, then reload the master
 * list and reapply the search. Deletes ask for confirmation, remove rows by ID over one
 * connection, and then drop the same rows from both lists so whichever list the table shows stays
 * in step.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.BreedingEvent;
import calriria.model.EmployeeEvent;
import calriria.model.Health;
import calriria.utils.TableExportUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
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
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class EventsController {

    @FXML
    private TextField searchPanel;
    @FXML
    private TextField totalCount, healthTotalCount;
    @FXML
    private Button btnAddNew, btnEdit, btnDelete, printBtn, btnPrintHealth;
    @FXML
    private Button btnAddNewHealth,
             btnHealthEdit, btnHealthDelete;
    @FXML
    private TableView<BreedingEvent> breedingTable;
    @FXML
    private TableView<Health> HealthT;
    @FXML
    private TableColumn<BreedingEvent, Integer> colEventID;
    @FXML
    private TableColumn<BreedingEvent, String> colEventDate,
            colTagNo, colHealthTagNo, colEventName, colMoreInfo, colNotes, colStatus, colDueDate, colCountDown;
    @FXML
    private TableColumn<Health, String> colHealthDate, colHealthTarget,
            colHealthMeasure, colAction, colDisease, colSigns, colCBS, colWeight, colDrugGiven, colDosage,
            colHealthNotes;

    @FXML
    private TableColumn<Health, Integer> colHealthID;

    /**
     * Master lists hold every row from the last load; each is cleared and refilled by its load
     * method and is what a table shows while no search has run since that load.
     */
    private final ObservableList<BreedingEvent> breedingList = FXCollections.observableArrayList();
    private final ObservableList<Health> healthList = FXCollections.observableArrayList();

    /**
     * Filtered lists are rebuilt from the master lists on each search; a table shows either its
     * master or its filtered list, so deletes must remove rows from both.
     */
    private final ObservableList<BreedingEvent> filteredList = FXCollections.observableArrayList();
    private final ObservableList<Health> filteredHealthList = FXCollections.observableArrayList();
    @FXML
    private TextField healthSearchPanel;

    @FXML
    private TextField employeeSearchPanel, employeeTotalCount;
    @FXML
    private Button btnEditEmployee;
    @FXML
    private Button btnDeleteEmployee;

    @FXML
    private Button printBtn1;

    @FXML
    private TableView<EmployeeEvent> employeeTable;   // main events table

    @FXML
    private TableColumn<EmployeeEvent, Integer> colEmpEventID;
    @FXML
    private TableColumn<EmployeeEvent, String> colEmpName;
    @FXML
    private TableColumn<EmployeeEvent, String> colEmpEventDate;
    @FXML
    private TableColumn<EmployeeEvent, String> colEmpNo;
    @FXML
    private TableColumn<EmployeeEvent, String> colEmpEventType;
    @FXML
    private TableColumn<EmployeeEvent, String> colDescription;
    @FXML
    private TableColumn<EmployeeEvent, String> colEmpStatus;

    /**
     * Same master and filtered pairing as the breeding and health lists, here for employee events.
     */
    private final ObservableList<EmployeeEvent> employeeEventList = FXCollections.observableArrayList();
    private final ObservableList<EmployeeEvent> filteredEmployeeEvents = FXCollections.observableArrayList();

    /**
     * Called by FXMLLoader after injection. Column factories are set first so the rows added by
     * the load methods render at once; the key handlers are added after loading so a search never
     * runs over a half-filled list.
     */
    @FXML
    public void initialize() {

        setupBreedingTable();
        setupHealthTable();
        setupEmployeeTable();
        // Each loader also points its table at the master list and writes its row count, so the
        // three count fields are filled before the user types anything.
        loadBreedingData();
        loadHealthData();
        loadEmployeeData();
        // Key release, not key press, is used so the text field already holds the new character
        // when the filter reads it.
        searchPanel.setOnKeyReleased(this::filterBreedingEvents);
        healthSearchPanel.setOnKeyReleased(this::filterHealth);
        employeeSearchPanel.setOnKeyReleased(this::filterEmployeeEvents);
        breedingTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The selection list is live, so this listener fires on every selection change; the edit
        // button is visible only while exactly one row is selected, because editing opens a form
        // for a single event.
        breedingTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener<BreedingEvent>) change -> {
            int selectedCount = breedingTable.getSelectionModel().getSelectedItems().size();
            if (selectedCount == 1) {
                btnEdit.setVisible(true);
            } else {
                btnEdit.setVisible(false);
            }
        });
        // Hidden at start because the listener fires only on a change, and no row is selected yet.
        btnEdit.setVisible(false);
        HealthT.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Multiple selection lets the delete handlers remove several rows in one confirmation.
        employeeTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
// listener for edit button
        employeeTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener<EmployeeEvent>) change -> {
            int selectedCount = employeeTable.getSelectionModel().getSelectedItems().size();
            if (selectedCount == 1) {
                btnEditEmployee.setVisible(true);
            } else {
                btnEditEmployee.setVisible(false);
            }
        });
        btnEditEmployee.setVisible(false);
    }

    /**
     * PropertyValueFactory finds each value by reflection through a getter, or a property method,
     * named after the string, so renaming a BreedingEvent getter without changing its string here
     * leaves that column blank instead of failing to compile.
     */
    private void setupBreedingTable() {
        colEventID.setCellValueFactory(new PropertyValueFactory<>("eventId"));
        colEventDate.setCellValueFactory(new PropertyValueFactory<>("eventDate"));
        colTagNo.setCellValueFactory(new PropertyValueFactory<>("tagNo"));
        colEventName.setCellValueFactory(new PropertyValueFactory<>("eventName"));
        colMoreInfo.setCellValueFactory(new PropertyValueFactory<>("moreInfo"));
        colNotes.setCellValueFactory(new PropertyValueFactory<>("notes"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colDueDate.setCellValueFactory(new PropertyValueFactory<>("dueDate"));
        colCountDown.setCellValueFactory(new PropertyValueFactory<>("countDown"));
    }

    /**
     * Health columns are bound the same way as the breeding columns; the tag column takes tagNo,
     * which loadHealthData fills from the joined goat table.
     */
    private void setupHealthTable() {
        colHealthID.setCellValueFactory(new PropertyValueFactory<>("healthId"));
        colHealthDate.setCellValueFactory(new PropertyValueFactory<>("healthDate"));
        colHealthTagNo.setCellValueFactory(new PropertyValueFactory<>("tagNo"));
        colHealthTarget.setCellValueFactory(new PropertyValueFactory<>("healthTarget"));
        colHealthMeasure.setCellValueFactory(new PropertyValueFactory<>("healthMeasure"));
        colAction.setCellValueFactory(new PropertyValueFactory<>("action"));
        colDisease.setCellValueFactory(new PropertyValueFactory<>("disease"));
        colSigns.setCellValueFactory(new PropertyValueFactory<>("signs"));
        colCBS.setCellValueFactory(new PropertyValueFactory<>("cbs"));
        colWeight.setCellValueFactory(new PropertyValueFactory<>("weight"));
        colDrugGiven.setCellValueFactory(new PropertyValueFactory<>("drugGiven"));
        colDosage.setCellValueFactory(new PropertyValueFactory<>("dosage"));
        colHealthNotes.setCellValueFactory(new PropertyValueFactory<>("healthNotes"));
    }

    /**
     * Employee columns bind by property name as above, except status, which has no stored field
     * and is computed per cell.
     */
    private void setupEmployeeTable() {
        colEmpEventID.setCellValueFactory(new PropertyValueFactory<>("eventId"));
        colEmpEventDate.setCellValueFactory(new PropertyValueFactory<>("eventDate"));
        colEmpNo.setCellValueFactory(new PropertyValueFactory<>("empId"));
        colEmpName.setCellValueFactory(new PropertyValueFactory<>("empName"));
        colEmpEventType.setCellValueFactory(new PropertyValueFactory<>("eventType"));
        colDescription.setCellValueFactory(new PropertyValueFactory<>("description"));

// Auto-calculate Status based on EventType and EventDate
        colEmpStatus.setCellValueFactory(cellData -> {
            EmployeeEvent event = cellData.getValue();
            String status = getEmployeeEventStatus(event);
            return new ReadOnlyStringWrapper(status);
        });
    }

    /**
     * Event_Date is stored as a 14-digit yyyyMMddHHmmss number. For example, 20240315143000
     * becomes 2024-03-15T14:30. Any value that is not exactly 14 digits, such as 0 from a NULL
     * column, throws DateTimeParseException, which the caller catches like an SQLException.
     */
    private LocalDateTime convertLongToDateTime(long dateTimeAsLong) {
        String dateTimeString = String.valueOf(dateTimeAsLong); // Convert long to String
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        return LocalDateTime.parse(dateTimeString, formatter);
    }

    /**
     * Splits an 8-digit yyyyMMdd integer by arithmetic: for 20050607, 20050607 / 10000 gives 2005,
     * (20050607 % 10000) / 100 = 607 / 100 gives 6, and 20050607 % 100 gives 7. LocalDate.of
     * throws DateTimeException when the month or day falls out of range.
     */
    private LocalDate convertIntToDate(int dateAsInt) {
        int year = dateAsInt / 10000;
        int month = (dateAsInt % 10000) / 100;
        int day = dateAsInt % 100;

        return LocalDate.of(year, month, day);
    }

    /**
     * Rebuilds filteredList from the full breedingList on each call, so deleting characters from
     * the search widens the result again. The event argument is never read, which lets the reload
     * paths pass null.
     */
    private void filterBreedingEvents(KeyEvent event) {
        String filter = searchPanel.getText().toLowerCase();
        filteredList.clear();
        for (BreedingEvent record : breedingList) {
            if (record.matchesFilter(filter)) {
                filteredList.add(record);
            }
        }
        // The table is switched to the filtered list even when it holds every row, so the count
        // below always matches what is on screen.
        breedingTable.setItems(filteredList);
        totalCount.setText(String.valueOf(filteredList.size()));
    }

    private void filterHealth(KeyEvent event) {
        String filter = healthSearchPanel.getText().toLowerCase();
        filteredHealthList.clear();

        for (Health record : healthList) {
            if (record.healthFilter(filter)) {
                filteredHealthList.add(record);
            }
        }
        HealthT.setItems(filteredHealthList);
        healthTotalCount.setText(String.valueOf(filteredHealthList.size()));
    }

    /**
     * Reads every breeding event joined to its goat's tag number; an event whose Goat_ID has no
     * matching goat row is left out by the inner join. The list is cleared first so a reload does
     * not append duplicates.
     */
    private void loadBreedingData() {
        breedingList.clear();
        String query = """
    SELECT e.Event_ID, e.Event_Date, g.Tag_No, e.Event_Name, e.More_Info, e.Notes
    FROM EventsT e
    JOIN GoatsT g ON e.Goat_ID = g.Goat_ID
    ORDER BY e.Event_Date DESC
""";
        // Try-with-resources closes the result set, statement and connection in reverse order,
        // even when a row throws partway.
        try (Connection conn = DatabaseHelper.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                int eventId = rs.getInt("Event_ID");
                long dateAsLong = rs.getLong("Event_Date");
                String tagNo = rs.getString("Tag_No");
                String eventName = rs.getString("Event_Name");
                String moreInfo = rs.getString("More_Info");
                String notes = rs.getString("Notes");

                // Newest first works because the yyyyMMddHHmmss numbers sort in the same order as
                // the times they encode.
                LocalDateTime eventDate = convertLongToDateTime(dateAsLong);
                // hh with a gives a 12-hour clock, so an event at 14:30 is shown as 02:30 PM; the
                // month name comes from the default locale.
                String formattedDate = eventDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a"));

// Determine Status automatically
                String status;
                // Whole calendar days from the event's date to today, ignoring the time of day; a
                // future event gives a negative count and so falls inside every window below.
                long daysSince = ChronoUnit.DAYS.between(eventDate.toLocalDate(), LocalDate.now());

                // Matched without regard to case, so a stored name such as "Served" or "SERVED"
                // picks the same branch; each window opens on the event date and closes after the
                // given number of days, after which the status becomes empty.
                switch (eventName.toLowerCase()) {
                    case "served" ->
                        status = (daysSince < 150) ? "Pregnant" : "";
                    case "aborted" ->
                        status = (daysSince < 30) ? "Recovering" : "";
                    case "birth" ->
                        status = (daysSince < 90) ? "Lactating" : "";
                    case "castrated" ->
                        status = "Castrate";
                    default ->
                        status = "";
                }

                // The due date uses the same day count as the window that set the status, so a
                // status and its due date always come as a pair; Castrate and empty status get no
                // due date.
                LocalDate dueDate = switch (status) {
                    case "Pregnant" ->
                        eventDate.toLocalDate().plusDays(150);
                    case "Recovering" ->
                        eventDate.toLocalDate().plusDays(30);
                    case "Lactating" ->
                        eventDate.toLocalDate().plusDays(90);
                    default ->
                        null;
                };

                String formattedDueDate = (dueDate != null) ? dueDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")) : "";

                // Because a status is set only while daysSince is below its window, the due date
                // is always at least one day ahead here. For example, an event served 60 days ago
                // gets Pregnant, a due date 150 days after the event, and a countdown of "90
                // days".
                String countDown = "";
                if (dueDate != null && !LocalDate.now().isAfter(dueDate)) {
                    long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), dueDate);
                    countDown = daysLeft + " days";
                }

                breedingList.add(new BreedingEvent(eventId, formattedDate, tagNo, eventName, moreInfo, notes, status, formattedDueDate, countDown));
            }
        } catch (SQLException | DateTimeParseException e) {
            e.printStackTrace();
        }
        // A failed query or a missing date still ends here, so the table shows whatever rows were
        // read before the error. Missing dates sort last, after every dated event.
        breedingTable.setItems(breedingList);
        totalCount.setText(String.valueOf(breedingList.size()));
    }

    /**
     * Loads health rows with h.* plus the goat's tag number, newest Health_ID first rather than by
     * date. Any health row whose goat does not exist is dropped by the inner join.
     */
    private void loadHealthData() {
        healthList.clear();
        String query = """
    SELECT h.*, g.Tag_No
    FROM HealthT h
    INNER JOIN GoatsT g ON h.Goat_ID = g.Goat_ID
    ORDER BY h.Health_ID DESC
""";
        try (Connection conn = DatabaseHelper.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                // Health_Date is read as an int in yyyyMMdd form and shown as, for example, "07
                // Jun 2005".
                int dateAsInt = rs.getInt("Health_Date");
                LocalDate date = convertIntToDate(dateAsInt);
                String formattedDate = date.format(DateTimeFormatter.ofPattern("dd MMM yyyy"));
                String tagNo = rs.getString("Tag_No");

                // The constructor arguments are positional and follow the column order of the
                // Health model; swapping two strings here would show them in each other's columns
                // without any error.
                healthList.add(new Health(
                        rs.getInt("Health_ID"),
                        formattedDate,
                        tagNo,
                        rs.getString("Health_Target"),
                        rs.getString("Health_Measure"),
                        rs.getString("Action"),
                        rs.getString("Disease"),
                        rs.getString("Signs"),
                        rs.getString("CBS"),
                        rs.getString("Weight"),
                        rs.getString("Drug_Given"),
                        rs.getString("Dosage"),
                        rs.getString("Notes")
                ));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        HealthT.setItems(healthList);
        healthTotalCount.setText(String.valueOf(healthList.size()));

    }

    /**
     * Loads employee events with first and last name joined into one display name, newest
     * EventDate first.
     */
    private void loadEmployeeData() {
        employeeEventList.clear();

        String query = """
    SELECT ev.Event_ID, ev.Emp_ID, emp.First_Name, emp.Last_Name,
           ev.EventType, ev.EventDate, ev.Description
    FROM EmployeeEventsT ev
    INNER JOIN EmployeeT emp ON ev.Emp_ID = emp.Emp_ID
    ORDER BY ev.EventDate DESC
""";

        try (Connection conn = DatabaseHelper.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {
                int eventId = rs.getInt("Event_ID");
                int empId = rs.getInt("Emp_ID");

                String firstName = rs.getString("First_Name");
                String lastName = rs.getString("Last_Name");
                // A NULL first or last name becomes the text "null" through string concatenation,
                // and that text is then also what the search matches against.
                String empName = firstName + " " + lastName;  // Combine names

                String eventType = rs.getString("EventType");
                String description = rs.getString("Description");

                // Convert EventDate if stored as TEXT
                LocalDate eventDate = null;
                // EventDate is read as text and parsed as ISO yyyy-MM-dd; a NULL or empty value
                // leaves eventDate null, which the status and search code both handle.
                String dateStr = rs.getString("EventDate");
                if (dateStr != null && !dateStr.isEmpty()) {
                    eventDate = LocalDate.parse(dateStr); // if stored as "yyyy-MM-dd"
                }

                EmployeeEvent employeeEvent = new EmployeeEvent(
                        eventId,
                        empId,
                        empName,
                        eventType,
                        eventDate,
                        description
                );

                employeeEventList.add(employeeEvent);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        employeeTable.setItems(employeeEventList);
        employeeTotalCount.setText(String.valueOf(employeeEventList.size()));
    }

    /**
     * Case-insensitive substring search over the event ID, employee ID, name, date, type and
     * description. A row matches when any one field contains the keyword.
     */
    private void filterEmployeeEvents(KeyEvent event) {
        String keyword = employeeSearchPanel.getText().toLowerCase();
        filteredEmployeeEvents.clear();

        // An empty search box shows the master list directly instead of copying every row into
        // filteredEmployeeEvents.
        if (keyword.isEmpty()) {
            employeeTable.setItems(employeeEventList);
            employeeTotalCount.setText(String.valueOf(employeeEventList.size()));
            return;
        }

        // Numbers are matched as decimal text, so typing 12 also finds IDs 112 and 120. The date
        // is compared in LocalDate's ISO yyyy-MM-dd text, and each null field becomes an empty
        // string so it never matches.
        for (EmployeeEvent e : employeeEventList) {
            String eventIdStr = String.valueOf(e.getEventId());
            String empIdStr = String.valueOf(e.getEmpId());
            String empNameStr = String.valueOf(e.getEmpName());
            String eventDateStr = e.getEventDate() != null ? e.getEventDate().toString() : "";
            String eventTypeStr = e.getEventType() != null ? e.getEventType() : "";
            String descriptionStr = e.getDescription() != null ? e.getDescription() : "";

            // Check if keyword matches any of the fields
            if (eventIdStr.toLowerCase().contains(keyword)
                    || empIdStr.toLowerCase().contains(keyword)
                    || empNameStr.toLowerCase().contains(keyword)
                    || eventDateStr.toLowerCase().contains(keyword)
                    || eventTypeStr.toLowerCase().contains(keyword)
                    || descriptionStr.toLowerCase().contains(keyword)) {

                filteredEmployeeEvents.add(e);
            }
        }

        employeeTable.setItems(filteredEmployeeEvents);
        employeeTotalCount.setText(String.valueOf(filteredEmployeeEvents.size()));
    }

    /**
     * Returns an empty string for a missing event or type, and "Unknown" for any type not listed.
     * Matching is case-insensitive because the type is lowercased first.
     */
    private String getEmployeeEventStatus(EmployeeEvent event) {
        if (event == null || event.getEventType() == null) {
            return "";
        }

        String type = event.getEventType().toLowerCase();
        LocalDate eventDate = event.getEventDate();
        // An event with no date counts as 0 days old, so a dateless hired event reads Probation
        // and a dateless training event reads Ongoing.
        long daysSince = (eventDate != null) ? ChronoUnit.DAYS.between(eventDate, LocalDate.now()) : 0;

        switch (type) {
            // Strictly below 30: at 29 days the status is Probation and at 30 it becomes
            // Confirmed.
            case "hired":
                // Probation for under 30 days
                return (daysSince < 30) ? "Probation" : "Confirmed";

            case "reinstated":
                return "Active";

            case "suspended":
                return "Suspended";
            case "resumed duty":
                return "Active";
            case "promoted":
                return "Active";

            // Inclusive at 7 days: day 7 is still Ongoing and day 8 is Completed.
            case "training":
                // Training ongoing if within 7 days
                return (daysSince <= 7) ? "Ongoing" : "Completed";

            case "terminated":
                return "Inactive";

            case "transferred":
                return "Active";
            case "warned":
                return "Active (Warning)";

            default:
                return "Unknown";
        }
    }

    //Methods for action button(s)
    @FXML
    private void onClickAddNew(ActionEvent event) {
        // Opens the breeding entry form as a modal window owned by the window of the clicked
        // button, and reloads the list once the form is closed.
        try {
            // Load the fxml file
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/BreedingEntry.fxml"));
            Parent root = loader.load();

            // Create & setup new stage
            Stage stage = new Stage();
            stage.setTitle("Event Entry Form");
            stage.setScene(new Scene(root));

            // Make it modal so user must close before returning
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(((Node) event.getSource()).getScene().getWindow());

            // Preferences
            Preferences prefs = Preferences.userNodeForPackage(getClass());

            // Restore saved size
            double width = prefs.getDouble("breedEntryWidth", -1);
            // Sizes are kept per user under this class's package node; -1 is the default when no
            // size has been saved yet, and it fails the positive check below.
            double height = prefs.getDouble("breedEntryHeight", -1);

            // Both values must be positive to restore a size; otherwise the form opens maximized,
            // which happens on first use.
            if (width > 0 && height > 0) {
                stage.setWidth(width);
                stage.setHeight(height);
            } else {
                // Default maximized first time
                stage.setMaximized(true);
            }

            // Save size when window closes
            stage.setOnHiding(e -> {
                // Runs each time the form hides, so the next open reuses the last size; if it
                // closed while maximized, the maximized size is what gets stored.
                prefs.putDouble("breedEntryWidth", stage.getWidth());
                prefs.putDouble("breedEntryHeight", stage.getHeight());
            });

            // Show and wait
            stage.showAndWait();
            // showAndWait blocks until the form closes, so this reload sees whatever the form
            // saved; it runs whether or not anything was saved.
            loadBreedingData();
            // The search stays applied to the reloaded rows
            filterBreedingEvents(null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickEdit(ActionEvent event) {

    }

    @FXML
    private void onClickPrint(ActionEvent event) {
        // The print helper is given the breeding table and the window that holds it, with
        // landscape set for the table's many columns.
        Stage stage = (Stage) breedingTable.getScene().getWindow();
        boolean landscape = true;
        TableExportUtils.printTableFittedA4(breedingTable, stage, landscape);
    }

    @FXML
    private void onClickDelete(ActionEvent event) {
        // Get selected items from the table
        ObservableList<BreedingEvent> selectedEvents = breedingTable.getSelectionModel().getSelectedItems();
        // An empty selection stops the delete here, before any confirmation or database work.
        if (selectedEvents.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Selection");
            alert.setHeaderText("No Breeding Events Selected");
            alert.setContentText("Please select one or more breeding events to delete.");
            alert.showAndWait();
            return;
        }
        // Show confirmation dialog
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("Confirm Deletion");
        confirmationAlert.setHeaderText("Delete Breeding Events");
        confirmationAlert.setContentText("Are you sure you want to delete the selected breeding events?");

        // Closing the dialog without pressing a button yields no result, which counts as Cancel
        // here; only OK goes on to delete.
        ButtonType result = confirmationAlert.showAndWait().orElse(ButtonType.CANCEL);

        if (result != ButtonType.OK) {
            return;
        }

        // Delete from database
        String deleteQuery = "DELETE FROM EventsT WHERE Event_ID = ?";
        // One connection and one prepared statement serve every selected row; only the ID
        // parameter changes between executions.
        try (Connection conn = DatabaseHelper.connect(); PreparedStatement stmt = conn.prepareStatement(deleteQuery)) {
            for (BreedingEvent breedingEvent : selectedEvents) {
                stmt.setInt(1, breedingEvent.getEventId());
                stmt.executeUpdate();
            }

            // Remove from both lists, so a row shown by a search goes too, and refresh table
            List<BreedingEvent> deleted = List.copyOf(selectedEvents);
            // List.copyOf takes a snapshot because the selection list is live and shrinks as its
            // rows leave the table's items.
            breedingList.removeAll(deleted);
            filteredList.removeAll(deleted);
            breedingTable.refresh(); // Force UI update
            // Counts whichever list the table currently shows, master or filtered.
            totalCount.setText(String.valueOf(breedingTable.getItems().size()));

            Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
            successAlert.setTitle("Success");
            successAlert.setHeaderText("Breeding Events Deleted");
            successAlert.setContentText("The selected breeding events have been deleted successfully.");
            successAlert.showAndWait();
        } catch (SQLException e) {
            e.printStackTrace();
            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.setTitle("Database Error");
            errorAlert.setHeaderText("Failed to Delete Breeding Events");
            errorAlert.setContentText("An error occurred while deleting the breeding events: " + e.getMessage());
            errorAlert.showAndWait();
        }
    }

    @FXML
    private void onClickHealthNew(ActionEvent event) {

    }

    @FXML
    private void onClickPrintHealthList(ActionEvent event) {
        Stage stage = (Stage) HealthT.getScene().getWindow();
        boolean landscape = true;
        TableExportUtils.printTableFittedA4(HealthT, stage, landscape);
    }

    @FXML
    private void onClickHealthDelete(ActionEvent event) {
        // Get selected items from the table
        ObservableList<Health> selectedHealthRecords = HealthT.getSelectionModel().getSelectedItems();
        // Same flow as the breeding delete: an empty selection stops here with a warning.
        if (selectedHealthRecords.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Selection");
            alert.setHeaderText("No Health Records Selected");
            alert.setContentText("Please select one or more health records to delete.");
            alert.showAndWait();
            return;
        }

        // Confirm deletion
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("Confirm Deletion");
        confirmationAlert.setHeaderText("Delete Health Records");
        confirmationAlert.setContentText("Are you sure you want to delete the selected health records?");

        // Dismissing the dialog counts as Cancel, as in the breeding delete.
        ButtonType result = confirmationAlert.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) {
            return;
        }

        // Delete from database
        String deleteQuery = "DELETE FROM HealthT WHERE Health_ID = ?";
        // Deletes each selected health record by ID, one statement execution per record over a
        // single connection.
        try (Connection conn = DatabaseHelper.connect(); PreparedStatement stmt = conn.prepareStatement(deleteQuery)) {
            for (Health health : selectedHealthRecords) {
                stmt.setInt(1, health.getHealthId());
                stmt.executeUpdate();
            }

            // Remove from both lists, so a row shown by a search goes too, and refresh table
            List<Health> deleted = List.copyOf(selectedHealthRecords);
            // The snapshot of the live selection is removed from both lists, as in the breeding
            // delete.
            healthList.removeAll(deleted);
            filteredHealthList.removeAll(deleted);
            HealthT.refresh();
            healthTotalCount.setText(String.valueOf(HealthT.getItems().size()));

            Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
            successAlert.setTitle("Success");
            successAlert.setHeaderText("Health Records Deleted");
            successAlert.setContentText("The selected health records have been deleted successfully.");
            successAlert.showAndWait();
        } catch (SQLException e) {
            e.printStackTrace();
            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.setTitle("Database Error");
            errorAlert.setHeaderText("Failed to Delete Health Records");
            errorAlert.setContentText("An error occurred while deleting the health records: " + e.getMessage());
            errorAlert.showAndWait();
        }
    }

    @FXML
    private void onClickEditEmployee(ActionEvent event) {
        // The edit button is shown only while exactly one row is selected, so this is normally
        // that single row; the null check covers a call made with nothing selected.
        EmployeeEvent selectedEvent = employeeTable.getSelectionModel().getSelectedItem();
        if (selectedEvent == null) {
            System.out.println("\u274c No event selected.");
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/EmployeeEvent.fxml"));
            Parent root = loader.load();

            // The controller is available only after load(), so the event must be loaded into the
            // form after loading the FXML and before the window is shown.
            EmployeeEventController controller = loader.getController();
            controller.loadEventDetails(selectedEvent.getEventId());

            Stage stage = new Stage();
            stage.setTitle("Edit Employee Event");
            stage.setScene(new Scene(root));
            // This form's window is modal but has no owner set, unlike the add form.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
            // Reload and re-filter run after the form closes, picking up any change it saved.
            loadEmployeeData();
            // The search stays applied to the reloaded rows
            filterEmployeeEvents(null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onClickDeleteEmployee(ActionEvent event) {
        // Get selected events from table
        ObservableList<EmployeeEvent> selectedEvents = employeeTable.getSelectionModel().getSelectedItems();

        // A warning with no header is shown and the method returns when nothing is selected.
        if (selectedEvents == null || selectedEvents.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Selection");
            alert.setHeaderText(null);
            alert.setContentText("Please select one or more events to delete.");
            alert.showAndWait();
            return;
        }

        // Confirmation alert
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("Confirm Delete");
        confirmAlert.setHeaderText("This action cannot be undone!");
        confirmAlert.setContentText("Are you sure you want to delete the selected "
                + selectedEvents.size() + " event(s)?");

        // Only an explicit OK proceeds; an empty result from closing the dialog skips the delete.
        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            String query = "DELETE FROM EmployeeEventsT WHERE Event_ID = ?";

            // Every selected ID is queued with addBatch and sent together, rather than one
            // executeUpdate per row as the breeding and health deletes do.
            try (Connection conn = DatabaseHelper.connect(); PreparedStatement ps = conn.prepareStatement(query)) {
                for (EmployeeEvent selectedEvent : selectedEvents) {
                    ps.setInt(1, selectedEvent.getEventId());
                    ps.addBatch();
                }

                // The array holds one update count per batched statement, so its length is the
                // number of selected events, which is the number the message reports.
                int[] rowsDeleted = ps.executeBatch();

                Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
                infoAlert.setTitle("Deleted");
                infoAlert.setHeaderText(null);
                infoAlert.setContentText(rowsDeleted.length + " event(s) deleted successfully.");
                infoAlert.showAndWait();

                // Remove from both lists, so a row shown by a search goes too
                List<EmployeeEvent> deleted = List.copyOf(selectedEvents);
                // The snapshot of the live selection is removed from both lists after the success
                // message, so the table changes once that message is closed.
                employeeEventList.removeAll(deleted);
                filteredEmployeeEvents.removeAll(deleted);
                // The count follows whichever list the employee table currently shows.
                employeeTotalCount.setText(String.valueOf(employeeTable.getItems().size()));

            } catch (SQLException e) {
                e.printStackTrace();
                Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                errorAlert.setTitle("Error");
                errorAlert.setHeaderText(null);
                errorAlert.setContentText("Error deleting events: " + e.getMessage());
                errorAlert.showAndWait();
            }
        }
    }

    @FXML
    private void onClickEditBreeding(ActionEvent event) {
        // Reached with one row selected when the edit button is visible; with several rows
        // selected this takes the selection model's single selected item.
        BreedingEvent selectedEvent = breedingTable.getSelectionModel().getSelectedItem();
        if (selectedEvent == null) {
            System.out.println("\u274c No event selected.");
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/BreedingEntry.fxml"));
            Parent root = loader.load();

            // The form is loaded first so its controller exists, then the event's details are
            // filled in before the window is shown.
            BreedingEntryController controller = loader.getController();
            // setEditMode runs only if the details loaded. On SQLException the form does not
            // open, so it cannot save the event again as a new one.
            try {
                controller.loadEventDetails(selectedEvent.getEventId()); // <-- Also throws SQLException
                controller.setEditMode();
            } catch (SQLException ex) {
                ex.printStackTrace();
                System.out.println("\u274c Failed to load event details: " + ex.getMessage());
                Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                errorAlert.setTitle("Database Error");
                errorAlert.setHeaderText("Failed to Load Breeding Event");
                errorAlert.setContentText("An error occurred while loading the breeding event: " + ex.getMessage());
                errorAlert.showAndWait();
                return;
            }

            // Opened modal without an owner; after it closes the breeding list is reloaded and the
            // current search is applied again.
            Stage stage = new Stage();
            stage.setTitle("Edit Breeding Event");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
            loadBreedingData();
            // The search stays applied to the reloaded rows
            filterBreedingEvents(null);

        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("\u26a0\ufe0f Error loading BreedingEntry form or event details: " + e.getMessage());
        }
    }

}

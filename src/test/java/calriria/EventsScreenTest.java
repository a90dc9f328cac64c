/*
 * Drives the Events screen's breeding, health and employee tabs, plus the add-event form, through
 * the UI against rows seeded once before all tests. Each test opens the dashboard, acts by
 * clicking and typing, then checks both the on-screen table and count and the database rows read
 * back through query. The tests run in their declared order and share the seeded database. The
 * last test's count of nine goats on the farm holds only because the earlier tests add events, not
 * goats.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.database.DatabaseHelper;
import calriria.model.BreedingEvent;
import calriria.model.EmployeeEvent;
import calriria.model.Health;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventsScreenTest extends GoatScreens {

    /**
     * Gives the yyyyMMdd form the tables store; event dates add a six-digit time after it, as in
     * daysAgo(5) + "090000".
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** A doe D1 (goat 1) and a buck B1 (goat 2), both breed 1, flock 1. */
    static void seedGoats() throws SQLException {
        // The event and health rows seeded below refer to these goats as ids 1 and 2, so the order
        // of the two goat rows fixes which is the doe and which the buck.
        sql("INSERT INTO BreedsT (Breed_Name) VALUES ('Boer'), ('Saanen')",
            "INSERT INTO FlocksT (Flock_Name) VALUES ('Hill')",
            "INSERT INTO GoatsT (Tag_No, Name, Breed_ID, Sex, Date_Of_Birth, Colour, Blood_Percentage, Flock_ID) VALUES "
                + "('D1', 'Daisy', 1, 'Female', 20200101, 'White', 100, 1), ('B1', 'Billy', 2, 'Male', 20190101, 'Brown', 50, 1)");
    }

    /**
     * Keeps dates relative to today so status and countdown checks stay true whenever the test
     * runs; daysAgo(140) is the serving date the first test's due date is worked from.
     */
    static String daysAgo(int days) {
        return LocalDate.now().minusDays(days).format(DAY);
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row, so counts
     * come back as strings such as "0".
     */
    static String query(String sql) throws SQLException {
        try (Connection conn = DatabaseHelper.connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Saves through the native file chooser the button opens. */
    static void saveViaChooser(Button save, Path file) throws Exception {
        // Firing the save button is the action handed over together with the path the file should
        // be written to.
        GoatScreens.fileDialog(save::fire, file);
        // That Enter may only have closed the name field's completion list
        if (!Files.exists(file)) {
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
        }
        // Waits for a non-empty file, so a file that exists but has nothing written yet does not
        // count as saved.
        waitFor(() -> Files.exists(file) && file.toFile().length() > 0);
    }

    @BeforeAll
    static void seed() throws Exception {
        seedGoats();
        // Three events: a Served by goat 1 with buck 2, 140 days ago; a Castrated on goat 2, 5
        // days ago; and one with an empty date.
        sql("INSERT INTO EventsT (Event_Date, Goat_ID, Event_Name, MaleGoatID, More_Info, Notes) VALUES "
                + "('" + daysAgo(140) + "080000', 1, 'Served', 2, 'B1', ''), "
                + "('" + daysAgo(5) + "090000', 2, 'Castrated', NULL, '', 'done'), "
                // An event whose date is missing: the screen still opens without it
                + "('', 1, 'Aborted', NULL, '', '')",
            "INSERT INTO HealthT (Health_Date, Goat_ID, Health_Target, Health_Measure, Action, Disease, Drug_Given, Notes) VALUES "
                + "('20260101', 1, 'Preventive', 'Parasite Control', 'Spraying', 'Ticks', 'Acaricide', ''), "
                + "('20260102', 2, 'Curative', 'Treatment', 'Oral/Drench', 'Worms', 'Dip', '')",
            "INSERT INTO EmployeeEventsT (Emp_ID, EventType, EventDate, Description) VALUES (1, 'Promoted', '2026-06-01', 'Head herder')");
    }

    @Test
    @Order(1)
    void breedingEventsShowStatusSearchEditDeleteAndPrint() throws Exception {
        openDashboard();
        clickOn("Events");
        TableView<BreedingEvent> table = node("#breedingTable");
        TextField count = node("#totalCount");
        // Three events are seeded but only two are counted, so the row with the empty date is left
        // out of the list.
        assertEquals("2", count.getText());
        BreedingEvent served = table.getItems().stream().filter(e -> e.getTagNo().equals("D1")).findFirst().get();
        // Served 140 days ago and due 10 days from today, the assertions imply a 150-day term (140
        // + 10), shown as both the due date and the countdown.
        assertEquals("Pregnant", served.getStatus());
        assertEquals(LocalDate.now().plusDays(10).format(DateTimeFormatter.ofPattern("dd MMM yyyy")), served.getDueDate());
        assertEquals("10 days", served.getCountDown());

        // Edit a Served event, the event chosen anew: the male picked from the tags is stored by his id
        clickOn("Served");
        clickOn("#btnEdit");
        fitWindows();
        choose(node("#eventCombobox"), "Aborted");
        choose(node("#eventCombobox"), "Served");
        choose(node("#maleCombo"), "B1");
        clickOn("#btnUpdate");
        clickOn("OK");
        // The combo shows the tag "B1", but the column holds "2", B1's goat id.
        assertEquals("2", query("SELECT MaleGoatID FROM EventsT WHERE Event_Name = 'Served'"));

        // Lowercase "castr" finds "Castrated", so the search ignores case; only B1's event is
        // left.
        clickOn("#searchPanel").write("castr");
        assertEquals("1", count.getText());
        assertEquals("B1", table.getItems().get(0).getTagNo());

        // Edit opens the event; Update stores the new date
        clickOn("Castrated");
        clickOn("#btnEdit");
        fitWindows();
        DatePicker date = node("#eventDate");
        // The picker is filled from the stored value, five days back, with the time part dropped.
        assertEquals(LocalDate.now().minusDays(5), date.getValue());
        // The value is set inside interact so the change happens on the JavaFX thread.
        interact(() -> date.setValue(LocalDate.of(2026, 3, 4)));
        clickOn("#btnUpdate");
        clickOn("OK");
        // Only the date changed: the stored time 090000 is kept, and the table shows it as "hh:mm
        // a".
        assertEquals("20260304090000", query("SELECT Event_Date FROM EventsT WHERE Event_Name = 'Castrated'"));
        assertEquals("04 Mar 2026 09:00 AM", table.getItems().get(0).getEventDate());
        // The search for "castr" still applies after the update, so the count stays at 1.
        assertEquals("1", count.getText());

        // Delete after a search removes the row from the shown list
        clickOn("Castrated");
        clickOn("#btnDelete");
        clickOn("OK");
        alertOk("The selected breeding events have been deleted successfully.");
        // Only the filtered row was shown, so removing it leaves the list empty; the query below
        // checks the database row is gone too.
        assertTrue(table.getItems().isEmpty());
        assertEquals("0", count.getText());
        assertEquals("0", query("SELECT COUNT(*) FROM EventsT WHERE Event_Name = 'Castrated'"));

        // Add New records an event, shown on return with the search still applied
        clickOn("#btnAddNew");
        // The add form opens in its own window; waiting for its Enter button keeps the next
        // lookups from running before it appears.
        waitFor(() -> lookup("#btnEnter").tryQuery().isPresent());
        fitWindows();
        choose(node("#eventCombobox"), "Castrated");
        // The lookup starts from the select window's own root, so the B1 cell clicked is in that
        // window's goats table and not a B1 shown elsewhere.
        clickOn(from(this.<Node>node("#btnSelect").getScene().getRoot()).lookup("#goatsTable").lookup("B1").<Node>query());
        clickOn("#btnSelect");
        clickOn("#btnEnter").clickOn("OK");
        alertOk("Event(s) recorded successfully.");
        // The new Castrated event matches the search still in force, so it is the one row shown on
        // return.
        assertEquals("1", count.getText());
        assertEquals("B1", table.getItems().get(0).getTagNo());

        GoatScreens.print(this.<Button>node("#printBtn")::fire);
    }

    @Test
    @Order(2)
    void healthRecordsSearchDeleteAndPrint() throws Exception {
        openDashboard();
        clickOn("Events");
        clickOn("Health Records");
        TableView<Health> table = node("#HealthT");
        TextField count = node("#healthTotalCount");
        assertEquals("2", count.getText());

        // "dip" matches goat 2's drug "Dip" regardless of case, leaving one record; clicking its
        // disease selects it.
        clickOn("#healthSearchPanel").write("dip");
        assertEquals("1", count.getText());
        clickOn("Worms");
        clickOn("#btnHealthDelete");
        clickOn("OK");
        alertOk("The selected health records have been deleted successfully.");
        assertTrue(table.getItems().isEmpty());
        assertEquals("0", count.getText());
        // group_concat joins what is left; only "Ticks" remains, so only goat 1's record survives.
        assertEquals("Ticks", query("SELECT group_concat(Disease) FROM HealthT"));

        GoatScreens.print(this.<Button>node("#btnPrintHealth")::fire);
    }

    @Test
    @Order(3)
    void employeeEventsShowStatusSearchAndDelete() throws Exception {
        openDashboard();
        clickOn("Events");
        clickOn("Employee Events");
        TableView<EmployeeEvent> table = node("#employeeTable");
        // Status is read by position: column 6 of the table, so moving columns changes what this
        // checks.
        TableColumn<EmployeeEvent, ?> status = table.getColumns().get(6);
        // The row for Emp_ID 1 shows the name "Admin User", which no insert here supplies, so it
        // comes from employee data outside this seed.
        assertEquals("Admin User", table.getItems().get(0).getEmpName());
        assertEquals("Active", status.getCellData(0));

        clickOn("#employeeSearchPanel").write("nobody");
        assertEquals("0", this.<TextField>node("#employeeTotalCount").getText());
        // Erasing six characters clears "nobody" before "herder" is typed, which matches the
        // event's description.
        clickOn("#employeeSearchPanel").eraseText(6).write("herder");
        assertEquals("1", this.<TextField>node("#employeeTotalCount").getText());

        Button edit = node("#btnEditEmployee");
        // Edit stays hidden until a row is selected.
        assertFalse(edit.isVisible());
        clickOn("Head herder");
        assertTrue(edit.isVisible());
        clickOn("#btnDeleteEmployee");
        clickOn("OK");
        alertOk("1 event(s) deleted successfully.");
        assertTrue(table.getItems().isEmpty());
        assertEquals("0", this.<TextField>node("#employeeTotalCount").getText());
        assertEquals("0", query("SELECT COUNT(*) FROM EmployeeEventsT"));
        // Cleared, the search shows the full list, the deleted event gone from it too
        clickOn("#employeeSearchPanel").eraseText(6);
        // With the search cleared the full list returns, still with no rows, since the only event
        // was deleted.
        assertEquals("0", this.<TextField>node("#employeeTotalCount").getText());
    }

    @Test
    @Order(4)
    void birthThatTakesTheHerdPastTheTrialLimitIsRefused() throws Exception {
        // Seven more goats join D1 and B1; the final query counting nine with onFarm = 1 shows
        // these rows count as on the farm without setting it.
        sql("INSERT INTO GoatsT (Tag_No, Breed_ID, Sex, Date_Of_Birth, Flock_ID) VALUES "
            + "('G3', 1, 'Male', 20200101, 1), ('G4', 1, 'Male', 20200101, 1), ('G5', 1, 'Male', 20200101, 1), "
            + "('G6', 1, 'Male', 20200101, 1), ('G7', 1, 'Male', 20200101, 1), ('G8', 1, 'Male', 20200101, 1), ('G9', 1, 'Male', 20200101, 1)");
        openDashboard();
        clickOn("Events");
        clickOn("#btnAddNew");
        waitFor(() -> lookup("#btnEnter").tryQuery().isPresent());
        fitWindows();
        choose(node("#eventCombobox"), "Birth");
        clickOn(from(this.<Node>node("#btnSelect").getScene().getRoot()).lookup("#goatsTable").lookup("D1").<Node>query());
        clickOn("#btnSelect");
        choose(node("#noOfKidsCombo"), "2");
        // Enter is followed by two OK clicks before the kids form opens for the two chosen kids.
        clickOn("#btnEnter").clickOn("OK").clickOn("OK");
        waitFor(() -> lookup("#kidsContainer").tryQuery().isPresent());
        fitWindows();

        // 9 goats on the farm: two kids would make 11 of the 10 the trial allows
        clickOn("#btnSave");
        // Nine goats plus two kids would be eleven, so saving is stopped with this dialog.
        assertEquals("Free Version Limit Reached", this.<DialogPane>node(".dialog-pane").getHeaderText());
        clickOn("Cancel");
        // After Cancel nothing was saved: the count is still nine.
        assertEquals("9", query("SELECT COUNT(*) FROM GoatsT WHERE onFarm = 1"));
    }
}

/*
 * UI tests for the employee screens, run in a fixed order on one database that AppTest empties
 * once per class. Rows seeded by earlier tests are therefore still present in later ones. Each
 * test seeds its employees with SQL, opens the list from the user menu, drives the forms with
 * TestFX, and checks both the screen and the database. Exports go through real native save dialogs
 * answered by keystrokes and land in target/emp-out, which is emptied first. Each seeded employee
 * has its own mobile number, and the tests use it to find rows and click them.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.controller.EmployeeFormController;
import calriria.database.DatabaseHelper;
import calriria.model.Employee;
import calriria.utils.SecurityUtils;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmployeesTest extends AppTest {

    /**
     * The path is absolute, so the text typed into the native dialog is a full path whatever
     * folder the dialog starts in.
     */
    static final Path OUT = Path.of("target", "emp-out").toAbsolutePath();
    /**
     * This is read once at class load. The program's own "today" for join and event dates is
     * expected to equal it.
     */
    static final LocalDate TODAY = LocalDate.now();

    @BeforeAll
    static void outFolder() throws Exception {
        Files.createDirectories(OUT);
        // Files.delete fails on a non-empty subfolder, so this cleanup expects the folder to hold
        // only files.
        try (var files = Files.list(OUT)) {
            for (Path p : files.toList()) Files.delete(p);
        }
    }

    // ---- helpers ----

    static int ymd(LocalDate d) {
        // BASIC_ISO_DATE has no separators, so the parsed int has the yyyyMMdd form that
        // Employee.intToLocalDate splits back.
        return Integer.parseInt(d.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    /** Adds an active employee with SQL (data the test needs but does not test); returns the Emp_ID. */
    static int seed(String first, String sex, String mobile, String password, LocalDate join, LocalDate birth) throws Exception {
        // Other_Name 'B', the surname, address, role 'Standard' and an email built from the mobile
        // number are fixed, and the CSV line assertion in test 5 relies on them. The password goes
        // through the program's own hashPassword, so logging in with it works.
        sql("INSERT INTO EmployeeT (First_Name, Last_Name, Other_Name, Sex, Mobile_No, Email, Home_Address, Role, Password, Join_Date, Birth_Date)"
                + " VALUES ('" + first + "', 'Okello', 'B', '" + sex + "', '" + mobile + "', '" + mobile + "@farm.test', 'Gulu', 'Standard', '"
                + EmployeeFormController.PasswordUtils.hashPassword(password) + "', " + ymd(join) + ", " + ymd(birth) + ")");
        // MAX(Emp_ID) is the row just inserted, because nothing else inserts in between and IDs
        // grow.
        return Integer.parseInt(query("SELECT MAX(Emp_ID) FROM EmployeeT").get(0));
    }

    /** The first column of every row, as text. */
    static List<String> query(String select) throws Exception {
        try (Connection c = DatabaseHelper.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(select)) {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) rows.add(rs.getString(1));
            return rows;
        }
    }

    void openList() throws Exception {
        openDashboard();
        clickOn("#userMenu").clickOn("Employees");
        waitFor(() -> lookup("#employeeTable").tryQuery().isPresent());
    }

    /** Waits for a window the list opened, sized to its scene if the window manager left it small. */
    void opened(String id) throws Exception {
        waitFor(() -> lookup(id).tryQuery().isPresent());
        fitWindows();
    }

    TableView<Employee> table(Node root) {
        return from(root).lookup("#employeeTable").query();
    }

    Employee row(TableView<Employee> table, String mobile) {
        // Mobile numbers are unique among seeded rows, so this finds one employee, or null when
        // the table's current items lack it.
        return table.getItems().stream().filter(e -> mobile.equals(e.getMobileNo())).findFirst().orElse(null);
    }

    void set(String id, String text) {
        // Ctrl+A selects the existing text, so writing replaces it instead of appending.
        clickOn(id).push(KeyCode.CONTROL, KeyCode.A).write(text);
    }

    <T> void pick(String id, T value) {
        interact(() -> {
            Node n = lookup(id).query();
            // Values are set directly on the FX thread rather than typed. A node that is not a
            // DatePicker must be a ComboBox, or the cast throws ClassCastException.
            if (n instanceof DatePicker d) d.setValue((LocalDate) value);
            else ((ComboBox<T>) n).setValue(value);
        });
    }

    void close(String id) {
        // The window is closed through its Stage on the FX thread, without pressing any button.
        interact(() -> ((Stage) lookup(id).query().getScene().getWindow()).close());
    }

    /** Opens a native save dialog (FileChooser) with fire and saves to file, as TESTING.md says. */
    static void saveAs(Runnable fire, Path file) throws Exception {
        // VK_A means Ctrl+A, so the whole suggested name is replaced by the full path.
        answerFileDialog(fire, KeyEvent.VK_A, file.toString());
    }

    /** Keeps the suggested file name: puts the folder in front of it (Home, then the folder path). */
    static void saveIn(Runnable fire, Path folder) throws Exception {
        answerFileDialog(fire, KeyEvent.VK_HOME, folder + "/");
    }

    /** Exports the table of the view under root through its Export menu to CSV and PDF. */
    void exportBoth(Node root, String name) throws Exception {
        MenuButton export = from(root).lookup("Export").query();
        for (MenuItem item : export.getItems()) {
            // The extension is the item's text lowercased, so an item labelled PDF writes
            // name.pdf.
            Path file = OUT.resolve(name + "." + item.getText().toLowerCase());
            saveAs(item::fire, file);
            // The success alert quotes the item's text and the full path, so the expected message
            // is built from both.
            alertOk(item.getText() + " exported successfully to:\n" + file);
        }
    }

    String csv(String name) throws Exception {
        return read(OUT.resolve(name + ".csv"));
    }

    String pdfText(Path file) throws Exception {
        try (PDDocument doc = Loader.loadPDF(file.toFile())) {
            return new PDFTextStripper().getText(doc);
        }
    }

    // ---- jobs ----

    @Test
    @Order(1)
    void registerRefusesEmptyAndMismatchThenTheNewEmployeeLogsIn() throws Exception {
        openList();
        clickOn("New");
        opened("#registerBtn");
        // A new registration hides the edit-only Save Changes button.
        assertFalse(this.<Node>node("#saveChangesBtn").isVisible());

        clickOn("#registerBtn");
        // An empty form is refused before any password check.
        alertOk("All fields are required.");

        set("#firstName", "Jane");
        set("#lastName", "Akello");
        set("#otherName", "Grace");
        pick("#sex", "Female");
        set("#mobileNumber", "0772000111");
        set("#eMail", "jane@farm.test");
        set("#homeAddress", "Lira");
        pick("#role", "Standard");
        set("#passwd", "secret1");
        set("#rePasswd", "secret2");
        pick("#birthDate", LocalDate.of(1995, 5, 20));
        clickOn("#registerBtn");
        // Every other field is valid here, so the only failure left is the differing password
        // pair.
        alertOk("Passwords do not match!");

        set("#rePasswd", "secret1");
        clickOn("#registerBtn");
        alertOk("Employee registered successfully!");
        // The form clears itself after a successful registration.
        assertEquals("", this.<TextField>node("#firstName").getText());
        close("#registerBtn");
        // Stored salted, not as the plain SHA-256 of the password
        assertFalse(query("SELECT Password FROM EmployeeT WHERE Mobile_No = '0772000111'").contains(SecurityUtils.sha256("secret1")));

        // The list behind the closed form has reloaded. The full name joins first, last and other
        // names with spaces, and the program sets the join date itself.
        Employee jane = row(table(node("#countBox").getScene().getRoot()), "0772000111");
        assertEquals("Jane Akello Grace", jane.getFullName());
        assertEquals(TODAY, jane.getJoinDate());

        clickOn("#userMenu").clickOn("Sign out");
        waitFor(() -> lookup("#txtMobile").tryQuery().isPresent());
        // A successful login with the new credentials shows that the stored salted hash verifies;
        // the user menu then shows the first name.
        login("0772000111", "secret1");
        waitFor(() -> lookup("#userMenu").tryQuery().isPresent());
        assertEquals("Jane", this.<MenuButton>node("#userMenu").getText());
    }

    @Test
    @Order(2)
    void editChangesRoleAndAddressAndABlankPasswordKeepsTheOldOne() throws Exception {
        int id = seed("Moses", "Male", "0772000222", "oldpass", TODAY.minusYears(1), LocalDate.of(1988, 1, 2));
        openList();
        // Clicking the mobile number cell ticks that row, which is the single tick that makes Edit
        // visible.
        clickOn("0772000222");
        clickOn("#btnEdit");
        opened("#saveChangesBtn");
        // In edit mode the Register and Clear buttons are hidden.
        assertFalse(this.<Node>node("#registerBtn").isVisible());
        assertFalse(this.<Node>node("#clearBtn").isVisible());
        assertEquals("Moses", this.<TextField>node("#firstName").getText());

        pick("#role", "Administrator");
        // Emptying one field is enough for the required-fields check to refuse the save.
        clickOn("#homeAddress").push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE);
        clickOn("#saveChangesBtn");
        alertOk("All fields are required.");
        set("#homeAddress", "Kitgum");
        set("#passwd", "newpass");
        set("#rePasswd", "newpas");
        clickOn("#saveChangesBtn");
        // Mismatched new passwords are refused in edit mode as well.
        alertOk("Passwords do not match!");
        clickOn("#passwd").push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE);
        clickOn("#rePasswd").push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE);
        // With both password fields blank, the stored hash is kept; the login with the old
        // password below proves it.
        clickOn("#saveChangesBtn");
        alertOk("Record Updated!");
        // The edit window closes after a successful update.
        assertFalse(lookup("#saveChangesBtn").tryQuery().isPresent());

        // The list reloaded after the edit, so the row shows the new role and address.
        Employee moses = row(node("#employeeTable"), "0772000222");
        assertEquals("Administrator", moses.getRole());
        assertEquals("Kitgum", moses.getHomeAddress());
        assertEquals(List.of("Kitgum"), query("SELECT Home_Address FROM EmployeeT WHERE Emp_ID = " + id));

        clickOn("#userMenu").clickOn("Sign out");
        waitFor(() -> lookup("#txtMobile").tryQuery().isPresent());
        login("0772000222", "oldpass");
        waitFor(() -> lookup("#userMenu").tryQuery().isPresent());
        assertEquals("Moses", this.<MenuButton>node("#userMenu").getText());
    }

    @Test
    @Order(3)
    void cardShowsTheDetailsAndExportsAThreeByTwoInchPdf() throws Exception {
        int id = seed("Peter", "Male", "0772000333", "p", LocalDate.of(2020, 2, 1), LocalDate.of(1990, 3, 15));
        // A NULL other name means the card must show exactly first and last name, with nothing
        // after them.
        sql("UPDATE EmployeeT SET Other_Name = NULL WHERE Emp_ID = " + id);
        openList();
        clickOn("0772000333");
        clickOn("#btnView");
        opened("#lblIDNo");
        assertEquals("Name: Peter Okello", this.<Label>node("#lblName").getText());
        assertEquals("Sex: Male", this.<Label>node("#lblSex").getText());
        assertEquals("Role: Standard", this.<Label>node("#lblRole").getText());
        assertEquals("Birth Date: 15 Mar 1990", this.<Label>node("#lblBirthDate").getText());
        assertEquals("ID No: " + id, this.<Label>node("#lblIDNo").getText());
        assertEquals("Join Date: 01 Feb 2020", this.<Label>node("#lblIssueDate").getText());

        Path file = OUT.resolve("EmployeeCard_" + id + ".pdf");
        // saveIn keeps the suggested file name, which is expected to be EmployeeCard_<id>.pdf
        // inside OUT.
        saveIn(this.<javafx.scene.control.Button>node("#btnExportPDF")::fire, OUT);
        waitFor(() -> Files.exists(file));
        // The file can appear before writing finishes, so the test waits a little longer before
        // loading it.
        Thread.sleep(500);
        try (PDDocument doc = Loader.loadPDF(file.toFile())) {
            assertEquals(1, doc.getNumberOfPages());
            PDRectangle box = doc.getPage(0).getMediaBox();
            // PDF units are 1/72 inch: 216 by 144 points is 3 by 2 inches.
            assertEquals(216f, box.getWidth());
            assertEquals(144f, box.getHeight());
            // The newline after the name checks that the name fills a whole text line.
            assertTrue(new PDFTextStripper().getText(doc).contains("Name: Peter Okello\n"));
        }
    }

    @Test
    @Order(4)
    void recordPromotedThenEditingThatEventChangesTheSameRow() throws Exception {
        int id = seed("Ruth", "Female", "0772000444", "p", TODAY.minusYears(2), LocalDate.of(1992, 7, 7));
        openList();
        clickOn("0772000444");
        clickOn("#btnEvent");
        opened("#cmbEventType");
        // The event form opens with the ticked employee's ID already filled in.
        assertEquals(String.valueOf(id), this.<TextField>node("#txtEmpID").getText());
        pick("#cmbEventType", "Promoted");
        clickOn("#txtDescription").write("Now supervisor");
        clickOn("#btnSave");
        alertOk("Employee event saved successfully!");
        // Promoted does not archive, so the employee is still in the reloaded active list.
        assertTrue(row(node("#employeeTable"), "0772000444") != null);
        String eventId = query("SELECT Event_ID FROM EmployeeEventsT WHERE Emp_ID = " + id).get(0);
        // The whole table is read, so this also proves there is exactly one event row. The date is
        // stored as ISO text, the same as LocalDate.toString.
        assertEquals(List.of(id + "|Promoted|" + TODAY + "|Now supervisor"),
                query("SELECT Emp_ID || '|' || EventType || '|' || EventDate || '|' || Description FROM EmployeeEventsT"));

        // It shows on the Events screen's employee tab; Edit there shows it and Save changes that event
        clickOn("Events");
        clickOn("Employee Events");
        clickOn("Now supervisor");
        clickOn("#btnEditEmployee");
        opened("#dateEvent");
        assertEquals(TODAY, this.<DatePicker>node("#dateEvent").getValue());
        assertEquals("Now supervisor", this.<TextArea>node("#txtDescription").getText());
        assertEquals("Promoted", this.<ComboBox<String>>node("#cmbEventType").getValue());
        // Editing must update that same row: the second query expects one row with the old
        // Event_ID and the new date and text.
        pick("#dateEvent", TODAY.minusDays(3));
        set("#txtDescription", "Supervisor of the west flock");
        clickOn("#btnSave");
        alertOk("Employee event saved successfully!");
        assertEquals(List.of(eventId + "|Promoted|" + TODAY.minusDays(3) + "|Supervisor of the west flock"),
                query("SELECT Event_ID || '|' || EventType || '|' || EventDate || '|' || Description FROM EmployeeEventsT"));
        // The events table shows the new description after saving.
        assertTrue(lookup("Supervisor of the west flock").tryQuery().isPresent());
    }

    @Test
    @Order(5)
    void resignedArchivesWithAgeAndServiceThenExportAndRestore() throws Exception {
        // A birth date thirty years and ten days back gives an age of exactly 30, and a join date
        // three years back gives the service text "3 yrs".
        seed("Tom", "Male", "0772000555", "p", TODAY.minusYears(3), TODAY.minusYears(30).minusDays(10));
        int lucy = seed("Lucy", "Female", "0772000556", "p", TODAY.minusYears(1), LocalDate.of(1990, 1, 1));
        // A second employee is archived straight through SQL, with no other name, for the search
        // and restore steps.
        sql("UPDATE EmployeeT SET isActive = 0, Other_Name = NULL WHERE Emp_ID = " + lucy);
        openList();
        Node list = node("#countBox").getScene().getRoot();
        clickOn("0772000555");
        clickOn("#btnEvent");
        opened("#cmbEventType");
        pick("#cmbEventType", "Resigned");
        clickOn("#txtDescription").write("Moved away");
        clickOn("#btnSave");
        alertOk("Employee event saved successfully!");
        // Resigned archives the employee, and the list reloads once the event form closes, so the
        // row is gone.
        assertEquals(null, row(table(list), "0772000555"));

        clickOn("Archived");
        opened("#restoreBtn");
        Node archived = node("#restoreBtn").getScene().getRoot();
        TableView<Employee> archivedTable = table(archived);
        Employee tom = row(archivedTable, "0772000555");
        // Column 0 is the checkbox, so each index is one more than in the CSV header: 4 is Age and
        // 9 is Service.
        assertEquals(30, archivedTable.getColumns().get(4).getCellData(tom));
        assertEquals("3 yrs", archivedTable.getColumns().get(9).getCellData(tom));
        // Only this test's two employees are archived; earlier tests archive no one.
        assertEquals("Total Count: 2", from(archived).lookup("#countBox").<TextField>query().getText());

        exportBoth(archived, "archived");
        assertTrue(csv("archived").startsWith("ID,Full Name,Sex,Age,Role,Telephone,Home Address,Email,Service\n"));
        // The CSV row carries the full name with the other name, the computed age and the same
        // service text as the table.
        assertTrue(csv("archived").contains(tom.getEmpId() + ",Tom Okello B,Male,30,Standard,0772000555,Gulu,0772000555@farm.test,3 yrs\n"));
        assertTrue(pdfText(OUT.resolve("archived.pdf")).contains("Tom Okello"));

        // Lucy has no other name: her name shows and is found
        clickOn(from(archived).lookup("#searchBox").<Node>query()).write("lucy okello");
        // A two-word search matches because the full name joins first and last names with one
        // space.
        assertEquals("Total Count: 1", from(archived).lookup("#countBox").<TextField>query().getText());
        // Clearing the search brings both rows back before the ticking step.
        push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE);

        // A row click ticks Tom, Lucy's checkbox ticks her, a click on empty table space ticks no one
        clickOn(from(archived).lookup("0772000555").<Node>query());
        Employee lucyRow = row(archivedTable, "0772000556");
        // This finds the TableRow holding the second employee and clicks the checkbox inside it.
        clickOn(from(archived).lookup((TableRow<?> r) -> r.getItem() == lucyRow).lookup(".check-box").<Node>query());
        // This clicks 30 pixels above the table's bottom edge, in empty space below the rows.
        clickOn(point(archivedTable).atPosition(Pos.BOTTOM_CENTER).atOffset(new Point2D(0, -30)));
        // The empty-space click left both ticks in place.
        assertTrue(tom.isSelected() && lucyRow.isSelected());
        clickOn("#restoreBtn");
        // Restore asks for confirmation first, then reports success and closes the archived
        // window.
        alertOk("Are you sure you want to restore the selected employees?");
        alertOk("Selected Employee/s restored successfully.");
        assertFalse(lookup("#restoreBtn").tryQuery().isPresent());
        // The active list refreshed after the restore, so both employees are back.
        assertTrue(row(table(list), "0772000555") != null && row(table(list), "0772000556") != null);
    }

    @Test
    @Order(6)
    void searchByNameAndSexThenExportTheListShown() throws Exception {
        seed("Alice", "Female", "0772000661", "p", TODAY.minusYears(1), LocalDate.of(1999, 9, 9));
        seed("Brian", "Male", "0772000662", "p", TODAY.minusYears(1), LocalDate.of(1998, 8, 8));
        openList();
        Node list = node("#countBox").getScene().getRoot();
        TableView<Employee> table = table(list);

        // Each typed character fires the key-release filter.
        clickOn("#searchBox").write("alice");
        assertEquals("Total Count: 1", this.<TextField>node("#countBox").getText());
        assertEquals("0772000661", table.getItems().get(0).getMobileNo());

        set("#searchBox", "male");
        // The assertions require that "male" leaves out Female rows, even though "female" contains
        // "male" as text.
        assertTrue(table.getItems().stream().allMatch(e -> "Male".equals(e.getSex())));
        assertTrue(row(table, "0772000662") != null);
        assertEquals(null, row(table, "0772000661"));

        set("#searchBox", "admin.user"); // the default admin has no sex recorded
        assertEquals("Total Count: 1", this.<TextField>node("#countBox").getText());
        set("#searchBox", "male");

        // Select All ticks only the rows the search left in the table.
        clickOn("#selectAll");
        assertTrue(table.getItems().stream().allMatch(Employee::isSelected));

        exportBoth(list, "list");
        // Export writes the filtered rows, so the Female employee is absent from the CSV.
        assertTrue(csv("list").contains(",Brian Okello B,Male,"));
        assertFalse(csv("list").contains("Alice"));
        // The PDF carries the report title the list controller passes to the exporter.
        assertTrue(pdfText(OUT.resolve("list.pdf")).contains("Employee List Report"));
    }
}

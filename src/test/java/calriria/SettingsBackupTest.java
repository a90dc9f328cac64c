/*
 * Checks three admin features. Editing the organisation in Settings also updates the dashboard
 * header. An employee with the Worker role gets no Settings or Activation menu items. A backup
 * copies the SQLite database to a path entered in the native file dialog. Results are read back
 * through plain JDBC by three rows overloads: through the app's own connection, through a given
 * URL, or through an open connection. Each overload returns the first column of each row as text,
 * which is why the queries join fields with ||.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.controller.EmployeeFormController;
import calriria.database.DatabaseHelper;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsBackupTest extends AppTest {

    /**
     * A fresh folder for each test, used as the backup target.
     */
    @TempDir Path tmp;

    @Test
    void settingsUpdatesTheOrganisationAndTheHeader() throws Exception {
        // The insert runs only on an empty table, so the UPDATE, which has no WHERE, always has a
        // row to set.
        sql("INSERT INTO OrganisationT (Org_Name) SELECT 'Test Farm' WHERE NOT EXISTS (SELECT 1 FROM OrganisationT)",
                "UPDATE OrganisationT SET Org_Name = 'Hill Farm', Address = 'Box 12', Slogan = 'Healthy goats'");
        openDashboard();
        clickOn("#userMenu").clickOn("Settings");
        clickOn("#btnEditOrganisation");
        waitFor(() -> lookup("#btnUpdate").tryQuery().isPresent());
        fitWindows();
        assertEquals("Hill Farm", this.<TextField>node("#txtOrgName").getText());
        assertEquals("Box 12", this.<TextField>node("#txtAddress").getText());
        assertEquals("Healthy goats", this.<TextField>node("#txtMotto").getText());

        // Ctrl+A selects the old text, so write replaces it.
        clickOn("#txtOrgName").push(KeyCode.CONTROL, KeyCode.A).write("Valley Farm");
        // When editing an existing organisation, Save stays hidden even after typing; changes go
        // through Update.
        assertFalse(this.<Button>node("#btnSave").isVisible());
        clickOn("#txtMotto").push(KeyCode.CONTROL, KeyCode.A).write("Happy goats");
        clickOn("#btnUpdate");
        // Update closes the form, so waiting for its button to vanish means the save has finished.
        waitFor(() -> lookup("#btnUpdate").tryQuery().isEmpty());
        // One joined string per row checks the row count and all three fields at once; the
        // untouched address must still read Box 12.
        assertEquals(List.of("Valley Farm|Box 12|Happy goats"),
                rows("SELECT Org_Name || '|' || Address || '|' || Slogan FROM OrganisationT"));

        clickOn("#dashboardBtn");
        assertEquals("Valley Farm", this.<Label>node("#orgNameLabel").getText());
        assertEquals("Happy goats", this.<Label>node("#orgSloganLabel").getText());
    }

    @Test
    void nonAdministratorHasNoSettingsOrActivation() throws Exception {
        // The password is stored through the app's own hashPassword, so the plain worker1 logs in.
        sql("INSERT INTO EmployeeT (First_Name, Mobile_No, Role, Password) VALUES ('Wanjiru', '0711000111', 'Worker', '"
                + EmployeeFormController.PasswordUtils.hashPassword("worker1") + "')");
        openDashboard("0711000111", "worker1");
        List<String> items = this.<MenuButton>node("#userMenu").getItems().stream().map(MenuItem::getText).toList();
        assertEquals("Wanjiru", this.<MenuButton>node("#userMenu").getText());
        assertTrue(items.contains("Employees"));
        assertFalse(items.contains("Settings"));
        assertFalse(items.contains("Activation"));
    }

    @Test
    void backupSavesACopyOfTheDatabase() throws Exception {
        sql("INSERT INTO GoatsT (Tag_No, Name, Sex) VALUES ('T-001', 'Bella', 'Female'), ('T-002', 'Max', 'Male')");
        openDashboard();
        clickOn("#backUpBtn");
        Path copy = tmp.resolve("farm-backup.db");
        Button backup = node("#btnBackup");
        // The dialog is answered with a full path inside the temp folder.
        answerFileDialog(backup::fire, KeyEvent.VK_A, copy.toString());
        // The success message puts the path after a line break.
        waitFor(() -> lookup("Database backed up to:\n" + copy).tryQuery().isPresent());
        clickOn("OK");

        String goats = "SELECT Tag_No || ' ' || Name || ' ' || Sex FROM GoatsT ORDER BY Goat_ID";
        String tables = "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name";
        // Opens the copy through its own JDBC URL, apart from the app's database.
        assertEquals(List.of("T-001 Bella Female", "T-002 Max Male"), rows("jdbc:sqlite:" + copy, goats));
        // Matching table lists from sqlite_master show the whole schema was copied, not just
        // GoatsT.
        assertEquals(rows(tables), rows("jdbc:sqlite:" + copy, tables));
        assertTrue(Files.size(copy) > 0);
    }

    private static List<String> rows(String query) throws SQLException {
        try (Connection conn = DatabaseHelper.connect()) {
            return rows(conn, query);
        }
    }

    private static List<String> rows(String url, String query) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url)) {
            return rows(conn, query);
        }
    }

    private static List<String> rows(Connection conn, String query) throws SQLException {
        List<String> out = new ArrayList<>();
        // Reads only column 1 of each row.
        try (ResultSet rs = conn.createStatement().executeQuery(query)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }
}

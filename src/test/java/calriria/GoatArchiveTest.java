/*
 * UI tests of the archived-goat window and the customers screen, run against one goat on the farm
 * (T1) and one off it (T2). Both tests share the rows seeded once in @BeforeAll. The customers
 * test is ordered first so it runs while T2 is still archived. The archive test then restores T2,
 * so the farm list ends with both tags. Windows are told apart by title and controls by fx:id,
 * through helpers inherited from GoatScreens.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.model.Goat2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GoatArchiveTest extends GoatScreens {

    /**
     * The onFarm value splits the goats: T1 (1) shows only on the farm list and T2 (0) only in the
     * archive. T2's NULL birth date is what yields the Unknown age checked later.
     */
    @BeforeAll
    static void oneOnFarmOneOff() throws Exception {
        goatsOfBoerNorth("Tag_No, Name, Breed_ID, Sex, Date_Of_Birth, Colour, Blood_Percentage, Flock_ID, onFarm, Supplier_ID, Birth_Weight",
            "('T1', 'Daisy', 1, 'Female', 20240301, 'Brown', 75, 1, 1, 1, 3)",
            "('T2', 'Sold One', 1, 'Male', NULL, 'Black', 50, 1, 0, 1, 3)");
        // Both events fall on goat 1 at the same timestamp, the tie that the single-row check in
        // the customers test depends on.
        sql("INSERT INTO EventsT (Event_Date, Goat_ID, Event_Name) VALUES ('20250101000000', 1, 'Served'), ('20250101000000', 1, 'Birth')");
    }

    @Test
    @Order(2)
    void archivedListExportsPrintsAndRestores() throws Exception {
        openGoats();
        TableView<Goat2> farm = node("#goatsTable");
        // On the goat list the tag sits in column 2, and only the on-farm goat is shown before the
        // restore.
        assertEquals(List.of("T1"), column(farm, 2));
        clickOn("#btnViewArchivedGoats");
        Stage window = stage("Archived Goats");
        // The archive reuses the #goatsTable fx:id, so the lookup is scoped to its window title to
        // avoid reading the main list's table.
        TableView<Goat2> table = in(window.getTitle(), "#goatsTable");
        assertEquals(List.of("T2"), column(table, 2));
        assertEquals(List.of("Unknown"), column(table, 4)); // age of a goat without a birth date
        assertEquals("Total: 1", this.<TextField>in(window.getTitle(), "#listCount").getText());

        // The test relies on the menu order: item 0 exports CSV and item 1 exports PDF.
        MenuButton export = from(window.getScene().getRoot()).lookup(".menu-button").queryAs(MenuButton.class);
        Path csv = saveDialog(export.getItems().get(0)::fire, OUT, "goat_list.csv");
        exportDone();
        assertTrue(Files.readAllLines(csv).get(1).startsWith("1,T2,Sold One,"), read(csv));
        assertTrue(pdf(saveDialog(export.getItems().get(1)::fire, OUT, "goat_list.pdf")));
        exportDone();
        print(this.<Button>in(window.getTitle(), "#btnPrintList")::fire);

        // Ticking the row, confirming with OK and acknowledging the result closes the archive and
        // reloads the farm list.
        clickOn("Sold One");
        clickOn(this.<Button>in(window.getTitle(), "#btnRestore"));
        clickOn("OK");
        alertOk("Selected goats restored successfully.");
        assertFalse(window.isShowing());
        assertEquals(List.of("T1", "T2"), column(farm, 2));
    }

    @Test
    @Order(1)
    void customersListsTheFarmAndOpensCardAndForm() throws Exception {
        openDashboard();
        clickOn("#customerBtn");
        // The customers screen also uses #goatsTable, so the test polls until that table exists
        // before reading it.
        waitFor(() -> lookup("#goatsTable").tryQuery().isPresent());
        TableView<Goat2> table = node("#goatsTable");
        // On this screen the tag is column 1, not column 2 as on the goat list.
        assertEquals(List.of("T1"), column(table, 1)); // once, though two events share her latest date

        // Double-clicking the name opens the goat card, whose title carries the tag.
        quickDoubleClick(lookup("Daisy").query(), "Goat Card — T1");
        assertEquals("Daisy", this.<Label>in("Goat Card — T1", "#lblName").getText());
        clickOn(this.<Button>in("Goat Card — T1", "#btnClose"));

        // Each click of the double-click above, repeated when the busy machine split it, toggled the tick
        if (!table.getItems().get(0).isSelected()) clickOn("Daisy");
        // View acts on the ticked goat, so it opens the same card as the double-click.
        clickOn("#btnView");
        assertEquals("T1", this.<Label>in("Goat Card — T1", "#lblTagNo").getText());
        clickOn(this.<Button>in("Goat Card — T1", "#btnClose"));

        // Edit also needs the ticked goat and opens the Edit Details form with her values filled
        // in.
        clickOn("#btnEdit");
        assertEquals("Daisy", this.<TextField>in("Edit Details", "#txtGoatName").getText());
        // The form shows an Update button, which a new-goat entry would not need.
        assertTrue(this.<Button>in("Edit Details", "#btnUpdate").isVisible());
        clickOn(this.<Button>in("Edit Details", "#btnClose"));
    }
}

/*
 * UI tests that record events from the goat list: a service, then a birth that registers two kids,
 * a sale that archives a goat, and a health event for two goats. Rows are seeded once by
 * EventsScreenTest.seedGoats, plus Dora (D2). The tests must run in order because each builds on
 * the last. The birth needs the service, and the sale test reads D1's lactating status and K1's
 * kid stage left by the birth. Small helpers find controls inside whichever window holds a given
 * fx:id. The locale is restored after each test because the birth step changes it.
 */
package calriria;

import static calriria.EventsScreenTest.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.model.Goat2;
import calriria.model.Health;

import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Breeding, birth, leaving and health events recorded from the goat list. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GoatEventsTest extends GoatScreens {

    @BeforeAll
    static void seed() throws Exception {
        EventsScreenTest.seedGoats();
        // A second doe beside the seeded goats: both does are offered for Served, but only the
        // served one is offered for Birth.
        sql("INSERT INTO GoatsT (Tag_No, Name, Breed_ID, Sex, Date_Of_Birth, Colour, Blood_Percentage, Flock_ID) VALUES "
            + "('D2', 'Dora', 1, 'Female', 20210101, 'Black', 100, 1)");
    }

    /**
     * Captured when the class loads, so the German locale set during the birth step does not leak
     * past the test.
     */
    private static final Locale LOCALE = Locale.getDefault();

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(LOCALE);
    }

    /** The window holding the given fx:id, e.g. the entry form over the goat list. */
    private Parent form(String id) {
        // Any node with the fx:id leads to its scene root. Later lookups therefore stay inside one
        // window even when the list and the event form both hold a #goatsTable.
        return node(id).getScene().getRoot();
    }

    private List<String> tags(TableView<Goat2> table) {
        // Tags in table order, for comparing a whole table with an expected list.
        return table.getItems().stream().map(Goat2::getTagNo).toList();
    }

    private TableView<Goat2> goatList() {
        // #btnEvents exists on the goat list window, so its root yields the list's table rather
        // than the event form's.
        return from(form("#btnEvents")).lookup("#goatsTable").query();
    }

    /** Ticks a goat by clicking its row in the given table. */
    private void tick(TableView<Goat2> table, String tag) {
        // The tag is looked up inside the given table, so a matching label in another window is
        // not clicked.
        clickOn(from(table).lookup(tag).<Node>query());
    }

    private void choose(String combo, String item) {
        choose(node(combo), item);
    }

    private String alertText() {
        // Reads the body of the alert currently shown; callers check it before pressing OK.
        return this.<DialogPane>node(".dialog-pane").getContentText();
    }

    @Test
    @Order(1)
    void servedThenBirthRegistersTheKids() throws Exception {
        openGoats();
        tick(goatList(), "D1");
        clickOn("#btnEvents");
        fitWindows();
        choose("#eventCombobox", "Served");
        TableView<Goat2> table = from(form("#eventCombobox")).lookup("#goatsTable").query();
        // The buck B1 is absent, so the Served list offers only the does.
        assertEquals(List.of("D1", "D2"), tags(table));
        tick(table, "D1");
        clickOn("#btnSelect");
        assertEquals(List.of("D1"), this.<ListView<String>>node("#listViewGoats").getItems());

        // Enter first asks for confirmation. With no buck chosen, the next alert refuses the
        // service.
        clickOn("#btnEnter").clickOn("OK");
        assertEquals("Please select a male goat for serving.", alertText());
        clickOn("OK");
        choose("#maleCombo", "B1");
        clickOn("#btnEnter").clickOn("OK");
        assertEquals("Event(s) recorded successfully.", alertText());
        clickOn("OK");
        // Once served, D1 reads Pregnant on the goat list.
        assertEquals("Pregnant", goatList().getItems().stream().filter(g -> g.getTagNo().equals("D1")).findFirst().get().getStatus());

        // Birth: the pregnant doe, her buck filled in; refused without a number of kids
        tick(goatList(), "D2");
        clickOn("#btnEvents");
        fitWindows();
        choose("#eventCombobox", "Birth");
        table = from(form("#eventCombobox")).lookup("#goatsTable").query();
        assertEquals(List.of("D1"), tags(table));
        tick(table, "D1");
        clickOn("#btnSelect");
        // Selecting D1 fills the buck from her service, B1.
        assertEquals("B1", this.<ComboBox<String>>node("#maleCombo").getValue());
        // Two refusals follow in turn, one for the kids combo and one for the count. Each is
        // dismissed with OK before the count is chosen.
        clickOn("#btnEnter").clickOn("OK");
        assertEquals("Please select the number of kids.", alertText());
        clickOn("OK");
        assertEquals("Please enter the number of kids born.", alertText());
        clickOn("OK");
        choose("#noOfKidsCombo", "2");
        // Under a locale with a decimal comma the kids still save
        Locale.setDefault(Locale.GERMANY);
        clickOn("#btnEnter").clickOn("OK");
        clickOn("OK");

        // Saving the birth opens the kid registration form, prefilled from the parents. The test
        // waits for its kids container.
        waitFor(() -> lookup("#kidsContainer").tryQuery().isPresent());
        fitWindows();
        assertEquals("D1", this.<ComboBox<String>>node("#cmbMother").getValue());
        assertEquals("B1", this.<ComboBox<String>>node("#cmbFather").getValue());
        assertEquals("Saanen", this.<ComboBox<?>>node("#cmbBreed").getValue().toString());
        assertEquals("Hill", this.<ComboBox<?>>node("#cmbFlock").getValue().toString());
        // The kids inherit breed, flock and parents, and the blood percentage is prefilled with
        // two decimals.
        assertEquals("75.00", this.<TextField>node("#bloodPercentage").getText());
        List<TextField> fields = from(this.<Node>node("#kidsContainer")).lookup(".text-field").<TextField>queryAll().stream().toList();
        List<ComboBox<String>> sexes = from(this.<Node>node("#kidsContainer")).lookup(".combo-box").<ComboBox<String>>queryAll().stream().toList();
        // Eight fields means four per kid for two kids: tag, name, weight and colour, in the order
        // of the values below.
        assertEquals(8, fields.size());
        // The first kid's tag is left empty so that the required-tag refusal appears.
        String[] values = {"", "Kip", "3.5", "White", "K2", "Kay", "3.1", "Brown"};
        for (int i = 0; i < 8; i++) if (!values[i].isEmpty()) clickOn(fields.get(i)).write(values[i]);
        choose(sexes.get(0), "Male");
        choose(sexes.get(1), "Female");
        clickOn("#btnSave");
        // The expected text includes the trailing newline of the message.
        assertEquals("Tag No is required for each kid.\n", alertText());
        clickOn("OK");
        clickOn(fields.get(0)).write("K1");
        clickOn("#btnSave");
        assertEquals("Kids registered successfully.", alertText());
        clickOn("OK");
        // The kids are matched by parent, breed and flock IDs. The ordered subquery gives the
        // concatenation K1,K2.
        assertEquals("K1,K2", query("SELECT group_concat(Tag_No) FROM (SELECT Tag_No FROM GoatsT WHERE Mother_ID = 1 AND Father_ID = 2 AND Breed_ID = 2 AND Flock_ID = 1 ORDER BY Tag_No)"));

        assertTrue(tags(goatList()).containsAll(List.of("K1", "K2")));
        tick(goatList(), "D1");
        clickOn("#btnView");
        waitFor(() -> lookup("#txtOffSpringsTags").tryQuery().isPresent());
        // The mother's card lists her offspring's tags, joined by a comma and a space.
        assertEquals("K1, K2", this.<TextArea>node("#txtOffSpringsTags").getText());
        clickOn("#btnClose");
    }

    @Test
    @Order(2)
    void soldGoatLeavesTheFarmListAndIsArchived() throws Exception {
        openGoats();
        tick(goatList(), "D2");
        clickOn("#btnEvents");
        fitWindows();
        choose("#eventCombobox", "Sold");
        TableView<Goat2> table = from(form("#eventCombobox")).lookup("#goatsTable").query();
        // D1 has given birth; her kid K1 is days old
        assertEquals("Lactating", table.getItems().get(tags(table).indexOf("D1")).getStatus());
        assertEquals("Kid", table.getItems().get(tags(table).indexOf("K1")).getGrowthStage());
        // B1 and D2 are both added, then B1 is removed from the selection with Delete and a
        // confirmation. This leaves D2 as the only goat sold.
        tick(table, "B1");
        tick(table, "D2");
        clickOn("#btnSelect");
        ListView<String> selected = node("#listViewGoats");
        assertEquals(List.of("B1", "D2"), selected.getItems());
        clickOn(from(selected).lookup("B1").<Node>query());
        clickOn(from(form("#eventCombobox")).lookup("#btnDelete").<Node>query()).clickOn("OK");
        assertEquals(List.of("D2"), selected.getItems());

        // The reason is saved in More_Info with a "Reason: " prefix, as the query below shows.
        clickOn("#txtReason").write("Market");
        clickOn("#btnEnter").clickOn("OK");
        assertEquals("Event(s) recorded successfully.", alertText());
        clickOn("OK");
        // A sold goat leaves the farm list and appears in the archive window.
        assertFalse(tags(goatList()).contains("D2"));
        assertEquals("Reason: Market", query("SELECT More_Info FROM EventsT WHERE Event_Name = 'Sold'"));

        clickOn("#btnViewArchivedGoats");
        waitFor(() -> lookup("#btnRestore").tryQuery().isPresent());
        TableView<Goat2> archived = from(form("#btnRestore")).lookup("#goatsTable").query();
        assertEquals(List.of("D2"), tags(archived));
    }

    @Test
    @Order(3)
    void healthEventForTwoGoatsShowsOnTheEventsScreenAndTheGoatCard() throws Exception {
        openGoats();
        // Both ticked goats are carried into the health form in the order they were ticked.
        tick(goatList(), "D1");
        tick(goatList(), "B1");
        clickOn("#btnHealth");
        fitWindows();
        waitFor(() -> lookup("#targetCombo").tryQuery().isPresent());
        assertEquals(List.of("D1", "B1"), this.<ListView<String>>node("#listViewGoats").getItems());
        choose("#measureCombo", "Immunisation");
        clickOn("#actionCombo").write("Vaccination");
        clickOn("#txtDisease").write("Pox");
        clickOn("#txtDrugGiven").write("Poxvac");
        clickOn("#btnEnter");
        // With no target chosen, the form refuses with the required-fields message.
        assertEquals("Please make sure all * fields are filled.", alertText());
        clickOn("OK");
        choose("#targetCombo", "Preventive");
        clickOn("#btnEnter");
        assertEquals("Health Event successfully recorded.", alertText());
        clickOn("OK");
        // One HealthT row is written per goat, so two rows for the two goats.
        assertEquals("2", query("SELECT COUNT(*) FROM HealthT WHERE Action = 'Vaccination' AND Disease = 'Pox' AND Drug_Given = 'Poxvac'"));

        // The Events screen's Health Records tab lists both rows.
        clickOn("Events");
        clickOn("Health Records");
        assertEquals(2, this.<TableView<Health>>node("#HealthT").getItems().size());

        clickOn("#goatsBtn");
        tick(goatList(), "B1");
        clickOn("#btnView");
        waitFor(() -> lookup("#healthTable").tryQuery().isPresent());
        TableView<Health> health = node("#healthTable");
        // B1's card shows only its own record of the two.
        assertEquals(1, health.getItems().size());
        assertEquals("Pox", health.getItems().get(0).getDisease());
        clickOn("#btnClose");
    }
}

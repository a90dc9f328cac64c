/*
 * UI tests of the main goat list: search and select-all, the goat card with its picture viewer and
 * exports, the list's exports and print, and delete with its effect on the dashboard. Four goats
 * are seeded once. T1 points to parent IDs 3 and 2, which the card shows as sire T3 and dam T2,
 * and T4 points back to goat 1 as its mother. The seeded events make Daisy pregnant and Mama
 * lactating. The tests run in order, and only the last one deletes Kiddo, so every earlier test
 * sees four goats.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.model.BreedingEvent;
import calriria.model.Goat2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GoatListTest extends GoatScreens {

    @BeforeAll
    static void fourGoats() throws Exception {
        // Only Daisy carries a picture, the one the card's image viewer opens.
        goatsOfBoerNorth("Tag_No, Name, Breed_ID, Sex, Date_Of_Birth, Colour, Blood_Percentage, Flock_ID, Father_ID, Mother_ID, Profile_Pic",
            "('T1', 'Daisy', 1, 'Female', 20240301, 'Brown', 75, 1, 3, 2, " + pngBlob() + ")",
            "('T2', 'Mama', 1, 'Female', 20200101, 'White', 100, 1, NULL, NULL, NULL)",
            "('T3', 'Papa', 1, 'Male', 20200101, 'Black', 100, 1, NULL, NULL, NULL)",
            "('T4', 'Kiddo', 1, 'Male', 20250101, 'Brown', 50, 1, 3, 1, NULL)");
        // Daisy's service has a note that the card's CSV repeats. Mama's two events share one
        // timestamp.
        sql("INSERT INTO EventsT (Event_Date, Goat_ID, Event_Name, Notes) VALUES ('20260304081500', 1, 'Served', 'by Papa')",
            "INSERT INTO EventsT (Event_Date, Goat_ID, Event_Name) VALUES ('20250101000000', 2, 'Served'), ('20250101000000', 2, 'Birth')");
    }

    /**
     * Finds a menu button by its text and returns its item with the given text, throwing if there
     * is none.
     */
    MenuItem item(String menuText, String itemText) {
        MenuButton menu = lookup(menuText).queryAs(MenuButton.class);
        return menu.getItems().stream().filter(i -> itemText.equals(i.getText())).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void searchFemaleAndSelectAll() throws Exception {
        openGoats();
        TableView<Goat2> table = node("#goatsTable");
        // Searching "female" lists only the two does.
        clickOn("#searchBox").write("female");
        // Mama once, with the status of her last event recorded on her latest date
        assertEquals(List.of("T1", "T2"), column(table, 2));
        assertEquals("Lactating", table.getItems().get(1).getStatus());
        assertEquals("Total: 2", this.<TextField>node("#listCount").getText());
        clickOn("#selectAll");
        // Select all ticks every shown row and reveals the Delete button.
        assertTrue(table.getItems().stream().allMatch(Goat2::isSelected));
        assertTrue(node("#btnDelete").isVisible());
        // eraseText(6) clears "female". "male" then lists only T3 and T4, so the search is not a
        // plain substring match, since "female" contains "male".
        clickOn("#searchBox").eraseText(6).write("male");
        assertEquals(List.of("T3", "T4"), column(table, 2));
        // Changing the search leaves no row ticked.
        assertFalse(table.getItems().stream().anyMatch(Goat2::isSelected));
    }

    @Test
    @Order(2)
    void goatCardPictureExportsPrintAndClose() throws Exception {
        openGoats();
        clickOn("Daisy");
        clickOn("#btnView");
        Stage card = stage("Goat Card — T1");
        // The five labels joined with spaces; the blood percentage carries a percent sign.
        assertEquals("T1 Daisy Boer Female 75%", String.join(" ", List.of("#lblTagNo", "#lblName", "#lblBreed", "#lblSex", "#lblBloodPercentage")
                .stream().map(id -> from(card.getScene().getRoot()).lookup(id).queryAs(Label.class).getText()).toList()));
        assertEquals("T3", this.<Label>in(card.getTitle(), "#lblSire").getText());
        assertEquals("T2", this.<Label>in(card.getTitle(), "#lblDam").getText());
        assertEquals("T4", this.<TextArea>in(card.getTitle(), "#txtOffSpringsTags").getText());
        assertEquals("Pregnant", this.<Label>in(card.getTitle(), "#lblCurrentStatus").getText());
        assertEquals("04-03-2026", this.<TableView<BreedingEvent>>in(card.getTitle(), "#eventsTable").getItems().get(0).getEventDate());

        // Double-clicking the photo opens the picture window. One right-arrow step on the slider
        // must raise the preview's scale to the slider's value.
        quickDoubleClick(this.<ImageView>in(card.getTitle(), "#goatImage"), "Goat Picture");
        Slider zoom = in("Goat Picture", "#zoomSlider");
        clickOn(zoom).type(KeyCode.RIGHT);
        ImageView preview = in("Goat Picture", "#previewImage");
        assertTrue(preview.getScaleX() > 1 && preview.getScaleX() == zoom.getValue());
        // The window is closed inside interact so the call runs on the FX thread.
        interact(() -> ((Stage) zoom.getScene().getWindow()).close());

        // On the card, item 0 exports PDF and item 1 exports CSV.
        Path pdf = saveDialog(from(card.getScene().getRoot()).lookup(".menu-button").queryAs(MenuButton.class)
                .getItems().get(0)::fire, OUT, "GoatCard_T1.pdf");
        assertTrue(pdf(pdf));
        Path csv = saveDialog(from(card.getScene().getRoot()).lookup(".menu-button").queryAs(MenuButton.class)
                .getItems().get(1)::fire, OUT, "GoatCard_T1.csv");
        String age = this.<Label>in(card.getTitle(), "#lblAge").getText();
        // The age is read from the card and appears quoted in the CSV, since it holds commas.
        assertTrue(read(csv).startsWith("Goat Card for Daisy\nTag,Name,Breed,Age,Sex,Blood%,Status\nT1,Daisy,Boer,\""
                + age + "\",Female,75%,Pregnant\n"), read(csv));
        assertTrue(read(csv).contains("\n04-03-2026,Served,by Papa\n"), read(csv));
        print(this.<Button>in(card.getTitle(), "#btnPrint")::fire);

        clickOn(this.<Button>in(card.getTitle(), "#btnClose"));
        assertFalse(card.isShowing());
        // The row's context menu View opens the same card.
        rightClickOn("Daisy").clickOn(from(lookup(".context-menu").<Node>query()).lookup("View").<Node>query());
        clickOn(this.<Button>in("Goat Card — T1", "#btnClose"));
    }

    @Test
    @Order(3)
    void listExportsTheShownRowsAndPrints() throws Exception {
        openGoats();
        clickOn("#searchBox").write("female");
        Path csv = saveDialog(item("Export", "Export to CSV")::fire, OUT, "goat_list.csv");
        exportDone();
        List<String> lines = Files.readAllLines(csv);
        assertEquals("#,Tag No,Name,Age,Growth Stage,Sex,Colour,Breed,Blood %,Flock,Status", lines.get(0));
        // The CSV has a header plus the two rows left by the "female" search.
        assertEquals(3, lines.size());
        // The age holds commas, so it is quoted
        String age = this.<TableView<Goat2>>node("#goatsTable").getItems().get(0).getAge();
        assertTrue(lines.get(1).startsWith("1,T1,Daisy,\"" + age + "\",") && lines.get(2).startsWith("2,T2,Mama,"), lines.toString());
        Path pdf = saveDialog(item("Export", "Export to PDF")::fire, OUT, "goat_list.pdf");
        exportDone();
        assertTrue(pdf(pdf));
        print(this.<Button>node("#btnPrintList")::fire);
    }

    @Test
    @Order(4)
    void deleteAsksFirstAndTheChartsFollow() throws Exception {
        openGoats();
        clickOn("Kiddo");
        clickOn("#btnDelete");
        // Cancelling the prompt leaves all four rows.
        clickOn("Cancel");
        TableView<Goat2> table = node("#goatsTable");
        assertEquals(4, table.getItems().size());
        clickOn("#btnDelete");
        clickOn("OK");
        alertOk("Selected goats deleted successfully.");
        // Kiddo (T4) is gone, and the order of the rest is unchanged.
        assertEquals(List.of("T1", "T2", "T3"), column(table, 2));
        clickOn("#dashboardBtn");
        // The dashboard total and the sex pie chart follow from the three goats left.
        waitFor(() -> "Total Goats: 3".equals(this.<Label>node("#lblTotalGoats").getText()));
        assertEquals("[Female (2), Male (1)]", this.<javafx.scene.chart.PieChart>node("#sexPieChart").getData().stream()
                .map(d -> d.getName()).toList().toString());
    }
}

/*
 * Seeds goats, a service event and vaccinations once for the class, then checks the dashboard
 * reminder pane and its three pie charts. The first test reads the due and overdue reminder texts
 * and checks that the bell and close buttons hide the pane and detach it from the border pane's
 * right side. The second test checks that the slice labels count only goats still on the farm. It
 * then double-clicks a chart into an enlarged window, saves it as PDF, prints it, and checks that
 * the chart returns to its parent when the window closes.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemindersChartsTest extends AppTest {

    /**
     * Runs once, so both tests see the same rows.
     */
    @BeforeAll
    static void seed() throws Exception {
        EventsScreenTest.seedGoats();
        // K1, born 30 days ago, is expected to count as a kid, and X1 (onFarm 0) should be left
        // out of every chart. A service 140 days ago is expected to show as due in 10 days. Goat
        // 2's vaccination 7 months ago is expected to be overdue.
        sql("INSERT INTO GoatsT (Tag_No, Name, Breed_ID, Sex, Date_Of_Birth, Colour, Blood_Percentage, Flock_ID, onFarm) VALUES "
                + "('K1', 'Kiddo', 1, 'Female', " + EventsScreenTest.daysAgo(30) + ", 'White', 75, 1, 1), "
                + "('X1', 'Gone', 1, 'Male', 20180101, 'Black', 50, 1, 0)",
            "INSERT INTO EventsT (Event_Date, Goat_ID, Event_Name, MaleGoatID, More_Info, Notes) VALUES ('"
                + EventsScreenTest.daysAgo(140) + "080000', 1, 'Served', 2, 'B1', '')",
            "INSERT INTO HealthT (Health_Date, Goat_ID, Health_Target, Health_Measure, Action, Disease) VALUES ('"
                + LocalDate.now().minusMonths(7).format(EventsScreenTest.DAY) + "', 2, 'Preventive', 'Immunisation', 'Vaccination', ''), ('"
                // D1's later vaccination supersedes the earlier, long overdue one
                + LocalDate.now().minusMonths(8).format(EventsScreenTest.DAY) + "', 1, 'Preventive', 'Immunisation', 'Vaccination', ''), ('"
                + LocalDate.now().minusMonths(1).format(EventsScreenTest.DAY) + "', 1, 'Preventive', 'Immunisation', 'Vaccination', '')");
    }

    @Test
    @Order(1)
    void remindersListDueAndOverdueAndTheBellAndCloseHideThem() throws Exception {
        openDashboard();
        AnchorPane pane = node("#reminderPane");
        BorderPane main = node("#mainBorderPane");
        // Waits until the pane is shown before reading its labels.
        waitFor(pane::isVisible);
        List<String> texts = this.<VBox>node("#reminderBox").getChildren().stream().map(n -> ((Label) n).getText()).toList();
        // texts::toString supplies the whole list as the failure message.
        assertTrue(texts.stream().anyMatch(t -> t.contains("D1 – Served due in 10 days")), texts::toString);
        assertTrue(texts.stream().anyMatch(t -> t.contains("B1 – Vaccination overdue since")), texts::toString);
        assertTrue(texts.stream().noneMatch(t -> t.contains("D1 – Vaccination")), texts::toString);

        // The bell both hides the pane and detaches it; a second press puts back the same
        // instance.
        clickOn("#btnReminderBell");
        assertFalse(pane.isVisible());
        assertNull(main.getRight());
        clickOn("#btnReminderBell");
        assertTrue(pane.isVisible());
        assertSame(pane, main.getRight());

        // The close button also detaches the pane.
        clickOn("#btnCloseReminders");
        waitFor(() -> !pane.isVisible());
        assertNull(main.getRight());
    }

    @Test
    @Order(2)
    void chartsCountOnFarmGoatsAndTheLargeViewSavesAndPrints() throws Exception {
        openDashboard();
        // Names are sorted, so slice order doesn't matter. The Male count of 1 leaves out the
        // off-farm X1.
        assertEquals(List.of("Female (2)", "Male (1)"), labels("#sexPieChart"));
        assertEquals(List.of("Boer (2)", "Saanen (1)"), labels("#breedsPieChart"));
        assertEquals(List.of("Buck (1)", "Doe (1)", "Kid (1)"), labels("#growthStagePieChart"));

        PieChart sex = node("#sexPieChart");
        // Recorded so the chart's return to this parent can be checked after the large view
        // closes.
        AnchorPane home = (AnchorPane) sex.getParent();
        doubleClickOn(sex);
        // The chart node itself moves into the enlarged window, so its scene's window title shows
        // when the move is done.
        waitFor(() -> sex.getScene() != null && "Enlarged View - Sex".equals(((Stage) sex.getScene().getWindow()).getTitle()));
        Stage large = (Stage) sex.getScene().getWindow();
        fitWindows();

        Path pdf = Path.of("target", "sex-chart.pdf").toAbsolutePath();
        Files.deleteIfExists(pdf);
        // Only the %PDF header is checked for the saved file.
        EventsScreenTest.saveViaChooser(button(large, "Save as PDF"), pdf);
        assertTrue(Files.readString(pdf, java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // GoatScreens.print runs the button's fire on the FX thread, presses Enter in the print
        // dialog, and waits for a new complete PDF.
        GoatScreens.print(button(large, "Print")::fire);

        interact(large::close);
        // Closing the enlarged window puts the chart back under its original pane.
        assertSame(home, sex.getParent());
    }

    private List<String> labels(String chart) {
        return this.<PieChart>node(chart).getData().stream().map(PieChart.Data::getName).sorted().toList();
    }

    private Button button(Stage stage, String text) {
        // Finds a button in that window by its exact text.
        return from(stage.getScene().getRoot()).lookup((Node n) -> n instanceof Button b && text.equals(b.getText())).query();
    }
}

/*
 * Walks through the app's start in order. On the first run, the organisation setup form must be
 * filled before the login screen appears. The next test covers login validation, an old unsalted
 * password, and the dashboard's content and layout. The last covers forgot-password, About, the
 * menu toggle, reloading the home view and signing out. @Order runs the setup before the tests
 * that go straight to login.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.utils.SecurityUtils;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest extends AppTest {

    @Test
    @Order(1)
    void firstRunSetsUpTheOrganisationThenLogsIn() throws Exception {
        // startApp begins at the first screen; on the first run this is the setup form, whose Save
        // button starts hidden.
        startApp();
        Button save = node("#btnSave");
        assertFalse(save.isVisible());
        clickOn("#txtOrgName").write("Hill Farm");
        // Typing a name reveals Save.
        assertTrue(save.isVisible());
        clickOn("#txtAddress").write("Box 12");
        clickOn("#txtMotto").write("Healthy goats");
        clickOn(save);
        // Saving leads on to the login screen.
        waitFor(() -> lookup("#txtMobile").tryQuery().isPresent());

        login("0700123456", "admin123");
        waitFor(() -> lookup("#orgNameLabel").tryQuery().isPresent());
        assertEquals("Hill Farm", this.<Label>node("#orgNameLabel").getText());
        assertEquals("Box 12", this.<Label>node("#orgAddressLabel").getText());
        // The slogan is shown inside quotes.
        assertEquals("\"Healthy goats\"", this.<Label>node("#orgSloganLabel").getText());
    }

    @Test
    @Order(2)
    void loginRefusesEmptyAndWrongThenOpensTheDashboard() throws Exception {
        // A password stored before salting (unsalted SHA-256) still logs in
        sql("UPDATE EmployeeT SET Password = '" + SecurityUtils.sha256("admin123") + "' WHERE Mobile_No = '0700123456'");
        // The login below has to match this replaced, unsalted hash.
        startApp();
        // Empty fields are refused before any lookup.
        clickOn("#btnLogin");
        assertEquals("❌ Please enter username and password.", this.<Label>node("#lblError").getText());

        // A wrong password keeps the login screen and opens no dashboard content.
        login("0700123456", "wrong");
        waitFor(() -> "❌ Invalid mobile number or password.".equals(this.<Label>node("#lblError").getText()));
        assertTrue(lookup("#txtMobile").tryQuery().isPresent());
        assertFalse(lookup("#contentArea").tryQuery().isPresent());

        // eraseText(5) removes the five characters of "wrong".
        clickOn("#txtPassword").eraseText(5).write("admin123");
        clickOn("#btnLogin");
        waitFor(() -> lookup("#userMenu").tryQuery().isPresent());
        assertEquals("Admin", this.<MenuButton>node("#userMenu").getText());
        assertEquals("Total Goats: 0", this.<Label>node("#lblTotalGoats").getText());
        // A fresh database shows the 100-day trial and its 10-goat cap.
        assertEquals("Free Trial (100 days left)\nMax 10 Goats", this.<Label>node("#lblLicenseStatus").getText());
        assertTrue(((Stage) node("#userMenu").getScene().getWindow()).isMaximized());

        // The hidden reminder pane takes no width; the home view's header, totals, licence status
        // and charts all lie within the content area
        StackPane content = node("#contentArea");
        // Screen bounds of the content area, used for the containment checks below.
        Bounds seen = content.localToScreen(content.getLayoutBounds());
        // The content area's right edge meets the scene width to within 1 pixel, which allows for
        // fractional layout.
        assertEquals(content.getScene().getWidth(), content.localToScene(content.getLayoutBounds()).getMaxX(), 1);
        for (String id : List.of("#orgNameLabel", "#lblTotalGoats", "#lblLicenseStatus", "#sexPieChart", "#breedsPieChart", "#growthStagePieChart")) {
            Node shown = node(id);
            // Each node's screen bounds must lie wholly inside the content area; the id names any
            // node that fails.
            assertTrue(seen.contains(shown.localToScreen(shown.getLayoutBounds())), id);
        }
    }

    @Test
    @Order(3)
    void aboutForgotPasswordMenuToggleHomeAndSignOut() throws Exception {
        startApp();
        clickOn("#linkForgot");
        waitFor(() -> lookup("Ask an administrator to reset it from the employee list.").tryQuery().isPresent());
        // The forgot-password window is closed through its own stage.
        interact(() -> ((Stage) lookup("Forgot your password?").query().getScene().getWindow()).close());

        login("0700123456", "admin123");
        waitFor(() -> lookup("#userMenu").tryQuery().isPresent());
        clickOn("#userMenu").clickOn("About");
        waitFor(() -> lookup("#lblVersion").tryQuery().isPresent());
        assertEquals("1.0.0", this.<Label>node("#lblVersion").getText());
        interact(() -> ((Stage) lookup("#lblVersion").query().getScene().getWindow()).close());

        VBox menu = node("#menuPane");
        // The toggle hides the menu pane and then shows it again.
        clickOn("#toggleMenuBtn");
        waitFor(() -> !menu.isVisible());
        clickOn("#toggleMenuBtn");
        waitFor(menu::isVisible);

        StackPane content = node("#contentArea");
        clickOn("#goatsBtn");
        clickOn("#dashboardBtn");
        // After switching to goats and back, the first child of the content area is the home view
        // again.
        assertTrue(content.getChildren().get(0).lookup("#lblTotalGoats") != null);

        // Kept so the dashboard window can be checked as closed after signing out.
        Stage dashboard = (Stage) content.getScene().getWindow();
        clickOn("#userMenu").clickOn("Sign out");
        waitFor(() -> lookup("#txtMobile").tryQuery().isPresent());
        // Signing out closes the dashboard window as well as showing the login screen.
        assertFalse(dashboard.isShowing());
    }
}

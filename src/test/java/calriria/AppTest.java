package calriria;

import calriria.database.DatabaseHelper;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as Main does, on a data folder emptied for each test class.
 */
public abstract class AppTest extends FxRobot {

    protected static final Path DATA = Path.of(System.getProperty("user.home"), ".calriria");

    private Application app;

    @BeforeAll
    static void emptyDataFolder() throws Exception {
        // The database, and the window sizes the program keeps in the user's preferences
        for (Path folder : List.of(DATA, DATA.resolveSibling(".java"))) {
            if (Files.exists(folder)) {
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
                }
            }
        }
        FxToolkit.registerPrimaryStage();
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        if (app != null) FxToolkit.cleanupApplication(app);
        interact(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /** Starts the program through its start class. */
    protected void startApp() throws Exception {
        app = FxToolkit.setupApplication(Main.class);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Runs SQL for data a test needs but does not test. */
    protected static void sql(String... statements) throws SQLException {
        DatabaseHelper.initializeDatabase();
        try (Connection conn = DatabaseHelper.connect(); Statement stmt = conn.createStatement()) {
            for (String s : statements) stmt.execute(s);
        }
    }

    /** Starts at the login (organisation set up) and logs in. */
    protected void openDashboard(String mobile, String password) throws Exception {
        sql("INSERT INTO OrganisationT (Org_Name) SELECT 'Test Farm' WHERE NOT EXISTS (SELECT 1 FROM OrganisationT)");
        startApp();
        login(mobile, password);
        waitFor(() -> lookup("#contentArea").tryQuery().isPresent());
    }

    protected void openDashboard() throws Exception {
        openDashboard("0700123456", "admin123");
    }

    protected void login(String mobile, String password) {
        clickOn("#txtMobile").write(mobile);
        clickOn("#txtPassword").write(password);
        clickOn("#btnLogin");
    }

    /** Openbox under Xvfb may show a new window at 200x200: sizes such windows to their scenes. */
    protected void fitWindows() {
        WaitForAsyncUtils.waitForFxEvents();
        interact(() -> Window.getWindows().stream()
            .filter(w -> w instanceof Stage s && (!s.isMaximized() && w.getScene().getWidth() < w.getScene().getRoot().prefWidth(-1)
                || w.getWidth() < 300 && w.getHeight() < 300))
            .forEach(w -> {
                ((Stage) w).setMaximized(false);
                w.sizeToScene();
            }));
    }

    /** Waits for an alert with this text and clicks its OK. */
    protected void alertOk(String text) throws Exception {
        waitFor(() -> lookup(text).tryQuery().isPresent());
        clickOn("OK");
    }

    protected <T extends Node> T node(String query) {
        return lookup(query).query();
    }

    protected static void waitFor(BooleanSupplier condition) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, condition::getAsBoolean);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Opens a native file dialog with the action and answers it (see TESTING.md): Ctrl+A (replace
     * the name) or Home (keep it, type before it), then the text and Enter.
     */
    protected static void answerFileDialog(Runnable open, int firstKey, String text) throws Exception {
        Platform.runLater(open);
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        robot.delay(3000);
        if (firstKey == KeyEvent.VK_A) robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(firstKey);
        robot.keyRelease(firstKey);
        if (firstKey == KeyEvent.VK_A) robot.keyRelease(KeyEvent.VK_CONTROL);
        for (char c : text.toCharArray()) {
            boolean shift = c == '_' || Character.isUpperCase(c);
            int code = switch (c) {
                case '/' -> KeyEvent.VK_SLASH;
                case '.' -> KeyEvent.VK_PERIOD;
                case '-', '_' -> KeyEvent.VK_MINUS;
                default -> KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
            };
            if (shift) robot.keyPress(KeyEvent.VK_SHIFT);
            robot.keyPress(code);
            robot.keyRelease(code);
            if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
        }
        robot.delay(300);
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
        robot.delay(1500);
    }

    protected static String read(Path file) throws IOException {
        return Files.readString(file);
    }
}

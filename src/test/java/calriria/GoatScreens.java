package calriria;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.testfx.matcher.control.LabeledMatchers;

/**
 * Helpers for the goat screens: windows by title, combo choices, and the native file and print
 * dialogs driven with java.awt.Robot.
 */
abstract class GoatScreens extends AppTest {

    /** CUPS-PDF puts the printed pages under the printing user's home, not the test's user.home. */
    static final Path PRINTED = Path.of(System.getenv("HOME"), "PDF");

    static final Path OUT = Path.of(System.getProperty("user.home"), "out");

    /** Breed 1 Boer, flock 1 North, and goat rows with these columns. */
    static void goatsOfBoerNorth(String columns, String... rows) throws Exception {
        sql("INSERT INTO BreedsT (Breed_Name) VALUES ('Boer')", "INSERT INTO FlocksT (Flock_Name) VALUES ('North')");
        for (String row : rows) sql("INSERT INTO GoatsT (" + columns + ") VALUES " + row);
    }

    /** Logs in and opens the goat list. */
    void openGoats() throws Exception {
        openDashboard();
        clickOn("#goatsBtn");
        waitFor(() -> lookup("#goatsTable").tryQuery().isPresent());
    }

    Stage stage(String title) throws Exception {
        waitFor(() -> findStage(title) != null);
        fitWindows();
        return findStage(title);
    }

    private static Stage findStage(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())) return s;
        }
        return null;
    }

    /** A node by fx:id inside the window with this title. */
    <T extends Node> T in(String title, String id) throws Exception {
        return from(stage(title).getScene().getRoot()).lookup(id).query();
    }

    void choose(ComboBox<?> combo, String text) {
        clickOn(combo);
        clickOn(lookup(".combo-box-popup .list-cell").match(LabeledMatchers.hasText(text)).queryLabeled());
    }

    /**
     * A double-click sent straight to the display until the window with this title opens: JavaFX
     * counts the clicks by the time it handles them, which a busy machine can stretch past the
     * double-click time (TestFX's own double-click waits between its clicks, and always does).
     */
    void quickDoubleClick(Node target, String opens) throws Exception {
        moveTo(target);
        Robot robot = new Robot();
        for (int attempt = 0; attempt < 3 && findStage(opens) == null; attempt++) {
            for (int i = 0; i < 2; i++) {
                robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            }
            org.testfx.util.WaitForAsyncUtils.waitForFxEvents();
            robot.delay(1000);
        }
    }

    static <T> List<String> column(TableView<T> table, int col) {
        return table.getItems().stream().map(i -> String.valueOf(table.getColumns().get(col).getCellData(i)))
                .collect(Collectors.toList());
    }

    static Path picture(String name) throws Exception {
        Path dir = Path.of(System.getProperty("user.home"), "pics");
        Files.createDirectories(dir);
        Path file = dir.resolve(name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
        return file;
    }

    static boolean pdf(Path file) throws Exception {
        String text = new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.ISO_8859_1);
        return text.startsWith("%PDF") && text.contains("%%EOF");
    }

    /** A small PNG as an SQL blob literal. */
    static String pngBlob() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return "X'" + java.util.HexFormat.of().formatHex(out.toByteArray()) + "'";
    }

    /** Clicks OK on the information alert an export shows. */
    void exportDone() throws Exception {
        waitFor(() -> lookup(".dialog-pane").tryQuery().isPresent());
        clickOn("OK");
    }

    /** Opens a native open-file dialog with the action and answers it with the path. */
    static void fileDialog(Runnable open, Path path) throws Exception {
        answerFileDialog(open, KeyEvent.VK_A, path + "");
    }

    /** Opens a native save dialog with the action and saves its proposed file name in the folder. */
    static Path saveDialog(Runnable open, Path folder, String expectedName) throws Exception {
        Files.createDirectories(folder);
        Path file = folder.resolve(expectedName);
        Files.deleteIfExists(file);
        answerFileDialog(open, KeyEvent.VK_HOME, folder + "/");
        try {
            org.testfx.util.WaitForAsyncUtils.waitFor(10, java.util.concurrent.TimeUnit.SECONDS, () -> Files.exists(file));
        } catch (java.util.concurrent.TimeoutException e) {
            // close the dialog, or the window clean-up after the test hangs
            new Robot().keyPress(KeyEvent.VK_ESCAPE);
            new Robot().keyRelease(KeyEvent.VK_ESCAPE);
            throw e;
        }
        org.testfx.util.WaitForAsyncUtils.waitForFxEvents();
        return file;
    }

    /** Opens the print dialog with the action, prints, and waits for a new whole PDF from the stand-in. */
    static void print(Runnable open) throws Exception {
        Files.createDirectories(PRINTED);
        long start = System.currentTimeMillis() - 1000;
        Platform.runLater(open);
        Robot robot = new Robot();
        robot.delay(2500);
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
        File[] found = new File[1];
        org.testfx.util.WaitForAsyncUtils.waitFor(60, java.util.concurrent.TimeUnit.SECONDS, () -> {
            File[] files = PRINTED.toFile().listFiles((d, n) -> n.endsWith(".pdf"));
            if (files == null) return false;
            found[0] = Arrays.stream(files).filter(f -> f.lastModified() >= start).findFirst().orElse(null);
            return found[0] != null && pdf(found[0].toPath());
        });
    }
}

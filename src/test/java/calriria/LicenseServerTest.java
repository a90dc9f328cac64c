/*
 * Runs the licence and update server from stubs/ as a child Java process on a free port, then
 * points the app's licence and update addresses at it through system properties. Each test calls
 * startServer before openDashboard, so the properties are set before the dashboard starts. The
 * server prints one "METHOD path" line per request; these lines collect in seen, which the
 * assertions read to prove that a request really arrived. stopServer ends the process after each
 * test.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Activation and the update check against the stand-in server in stubs/. */
class LicenseServerTest extends AppTest {

    /**
     * Null until startServer runs; destroyed after each test.
     */
    private Process server;
    /**
     * Copy-on-write because the reader thread appends lines while the test thread reads them.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /** Starts stubs/LicenseServer.java answering the given version and points both settings at it. */
    private void startServer(String version) throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket closes at once so the server can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Uses the running JVM's own launcher, which can run a single .java source file directly.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Merging stderr into stdout lets one reader drain all of the process's output.
        server = new ProcessBuilder(java, Path.of("stubs", "LicenseServer.java").toAbsolutePath().toString(),
                String.valueOf(port), version).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            // Reads until the stream ends; the exception from a destroyed process is ignored.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) seen.add(line);
            } catch (Exception ignored) {
            }
        });
        // Daemon, so the thread never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The server prints its first line only after server.start(), so a non-empty list means it
        // is already listening.
        waitFor(() -> !seen.isEmpty());
        System.setProperty("calriria.licenseUrl", "http://localhost:" + port + "/api/verify_license.php");
        System.setProperty("calriria.updateUrl", "http://localhost:" + port + "/api/latest_version.txt");
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.destroy();
    }

    @Test
    void activationRefusesEmptyFieldsAndAMadeUpKey() throws Exception {
        startServer("1.0.0");
        openDashboard();
        clickOn("#userMenu").clickOn("Activation");
        waitFor(() -> lookup("#btnActivate").tryQuery().isPresent());
        Label status = node("#lblStatus");

        // The key is checked before the name; only with both filled does the request reach the
        // server, which always answers invalid.
        clickOn("#btnActivate");
        assertEquals("Please enter your license key.", status.getText());
        clickOn("#txtLicenseKey").write("ABCD-1234-EFGH");
        clickOn("#btnActivate");
        assertEquals("Please enter your name or email.", status.getText());
        clickOn("#txtIssuedTo").write("farmer@example.com");
        clickOn("#btnActivate");
        assertEquals("❌ Invalid license key. Please purchase a valid one.", status.getText());
        // Shows that the last message came from the server's answer, not from the form's own
        // checks.
        assertTrue(seen.contains("POST /api/verify_license.php"));

        interact(() -> ((Stage) status.getScene().getWindow()).close());
        // A refused key leaves the trial status unchanged.
        assertTrue(this.<Label>node("#lblLicenseStatus").getText().startsWith("Free Trial (100 days left)"));
    }

    @Test
    void updateCheckAnnouncesANewerVersion() throws Exception {
        startServer("9.9.9");
        openDashboard();
        // 9.9.9 is newer than the running 1.0.0, so a dialog is expected.
        waitFor(() -> lookup("A new version is available: 9.9.9").tryQuery().isPresent());
        assertTrue(lookup("You are using version 1.0.0.").tryQuery().isPresent());
        clickOn("OK");
    }

    @Test
    void updateCheckIsQuietForTheSameVersion() throws Exception {
        startServer("1.0.0");
        openDashboard();
        // Waiting for the GET line proves the check ran; without it, the empty-dialog check could
        // pass before the request was even made.
        waitFor(() -> seen.contains("GET /api/latest_version.txt"));
        assertTrue(lookup(".dialog-pane").tryQuery().isEmpty());
    }

    @Test
    void dashboardOpensWithTheServerDown() throws Exception {
        startServer("9.9.9");
        // Waiting for the exit leaves the addresses pointing at a port with nothing listening.
        server.destroy();
        server.waitFor();
        openDashboard();
        // The dashboard still loads, and no error dialog appears.
        assertEquals("Total Goats: 0", this.<Label>node("#lblTotalGoats").getText());
        assertTrue(lookup(".dialog-pane").tryQuery().isEmpty());
    }
}

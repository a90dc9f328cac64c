// Stand-in for the maker's licence and update server, which can't be had here. Not part of the
// program. The licence check always refuses ({"status":"invalid"}); the update address answers
// the version given at start. Prints each request line it gets.
//
//   java stubs/LicenseServer.java <port> <version>
//
// Licence address: http://localhost:<port>/api/verify_license.php
// Update address:  http://localhost:<port>/api/latest_version.txt

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String version = args[1];

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/verify_license.php", ex -> answer(ex, "application/json", "{\"status\":\"invalid\"}"));
        server.createContext("/api/latest_version.txt", ex -> answer(ex, "text/plain", version));
        server.start();
        System.out.println("Licence/update stand-in on port " + port + ", version " + version);
    }

    private static void answer(HttpExchange ex, String type, String body) throws IOException {
        ex.getRequestBody().readAllBytes();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

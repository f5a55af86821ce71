/*
 * Checks log uploads against a local HTTP server that records each request body. The first test
 * expects the body to end, oldest first, with the entries of a failed command and of the upload
 * itself. The second expects a 500 reply and an unreachable port to be logged as failures, and
 * destroyLog to empty the log.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LogTest extends CommandTestCase {
    /**
     * The server's handler thread writes to this list while the test thread reads it, hence
     * CopyOnWriteArrayList.
     */
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    /** A local server that keeps each body; it answers 500 on /fail and 200 elsewhere. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void uploadLogPostsEachEntryOldestFirst() throws Exception {
        String url = serve();
        run("[['nonsense'],['uploadLog','" + url + "']]");
        assertTrue(uploads.get(0).matches("(?s).* INFO Run command nonsense \\(null\\)\n\\S+ \\S+ ERROR Error: Command failed: "
                + "Unknown command nonsense; the queue goes on\n\\S+ \\S+ INFO Run command uploadLog \\(" + url + "\\)\n"));
    }

    @Test
    public void destroyLogEmptiesTheLogAndFailedUploadsAreLogged() throws Exception {
        String url = serve();
        run("[['uploadLog','" + url + "/fail'],['uploadLog','http://127.0.0.1:1'],['destroyLog'],['uploadLog','" + url + "']]");
        assertEquals(1, count("Error: Command failed: The log upload got HTTP status 500"));
        assertEquals(1, count("Error: Command failed: The log upload failed: "));
        // Index 1 because the upload to port 1 never reached the server; after destroyLog, the
        // body holds only the upload's own entry.
        assertTrue(uploads.get(1).matches("\\S+ \\S+ INFO Run command uploadLog \\(" + url + "\\)\n"));
    }
}

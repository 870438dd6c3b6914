/*
 * Runs Main end to end and checks both what it prints and what it writes to the route table. run
 * swaps System.out and System.err for buffers around Main.main and leaves the captured text in the
 * static out and err, which each test reads after its call. serve turns the RIGHT and DOWN cell
 * lists into windows and sends them over a one-shot loopback socket, and its port goes to Main as
 * the vimeMat port. clear empties a camera's rows before each run so earlier runs cannot add to
 * them, and patterns reads the rows back for comparison.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import db.Manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Runs Main as a user does, from the project root with the shipped settings, against the
 * MariaDB that .ci/run starts and windows served on a loopback port.
 */
public class MainTest {
    /**
     * Each array is one six-cell route, and serve sends three tids along it.
     */
    private static final String[] RIGHT = {"1005", "1105", "1205", "1305", "1405", "1505"};
    private static final String[] DOWN = {"3010", "3011", "3012", "3013", "3014", "3015"};

    /**
     * Each run overwrites these, but only when Main.main returns without throwing, because the
     * assignments come after the finally block.
     */
    private static String out;
    private static String err;

    private static void run(String... args) throws Exception {
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // Autoflush is on, so printed text is already in the buffers when they are read.
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            Main.main(args);
        } finally {
            // The streams are restored in finally, so a throwing Main does not leave later output
            // going into a discarded buffer.
            System.setOut(stdout);
            System.setErr(stderr);
        }
        out = outBytes.toString();
        err = errBytes.toString();
    }

    /**
     * Serves the first numOfWindows of two windows to one connection: three tids on each route,
     * the first half of each track in the first window and the rest in the second, each line in
     * reverse time order.
     */
    private static int serve(int numOfWindows, String[]... routes) throws IOException {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        for (int r = 0; r < routes.length; r++) {
            for (int t = 0; t < 3; t++) {
                for (int i = 0; i < routes[r].length; i++) {
                    // The tid is t, then the route index, then the track index, so route 1 track 2
                    // gives t12. The time part rises with t, then i. Inserting at index 0 on the
                    // next line puts each window's records in reverse time order.
                    String record = String.format("2026121712%02d%02d,t%d%d,%s", t, i, r, t, routes[r][i]);
                    (i < routes[r].length / 2 ? first : second).add(0, record);
                }
            }
        }
        // With six cells, i of 0 to 2 goes to the first window, so each window carries three cells
        // of every track, with its records joined by semicolons.
        List<String> lines = Arrays.asList(String.join(";", first), String.join(";", second));
        // A numOfWindows of 1 sends only the first line, and every line sent ends with a newline.
        byte[] windows = (String.join("\n", lines.subList(0, numOfWindows)) + "\n").getBytes();

        // Port 0 picks a free port. The socket is bound before the thread starts, so Main's
        // connect queues in the backlog of one even if accept has not been reached yet.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // The try closes the server together with the accepted socket, so only one connection
            // is served.
            try (ServerSocket closing = server; Socket socket = server.accept()) {
                OutputStream os = socket.getOutputStream();
                os.write(windows);
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        return server.getLocalPort();
    }

    /** Deletes the camera's rows. */
    private static void clear(String cameraID) throws SQLException {
        // Manager reads the same db.properties as Main, so these rows are the ones Main writes.
        try (Connection con = Manager.getConnection();
             PreparedStatement pstmt = con.prepareStatement("DELETE FROM route WHERE user_id = ?")) {
            pstmt.setString(1, cameraID);
            pstmt.executeUpdate();
        }
    }

    /** The camera's rows as "route_id pattern_id support length" to the grid cells of that pattern. */
    private static Map<String, Set<String>> patterns(String cameraID) throws SQLException {
        Map<String, Set<String>> patterns = new HashMap<>();
        try (Connection con = Manager.getConnection();
             PreparedStatement pstmt = con.prepareStatement(
                     "SELECT route_id, pattern_id, support, length, camera_id FROM route WHERE user_id = ?")) {
            pstmt.setString(1, cameraID);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                // For example, route 2, pattern 0, support 3 and length 6 give the key "2 0 3 6",
                // and rows sharing a key pool their camera_id values into one set.
                String key = rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4);
                patterns.computeIfAbsent(key, k -> new HashSet<>()).add(rs.getString(5));
            }
        }
        return patterns;
    }

    @Test
    public void wrongNumberOfArgumentsPrintsUsageAndReadsNoSettings() throws Exception {
        // There is no system_missing.properties: reading the settings would throw.
        run("cam", "1", "127.0.0.1", "1", "missing", "extra");
        // The run passes six arguments where five are expected, and trim drops any line ending.
        assertEquals("parameters: <cameraID> <profileID> <vimeMat-ip> <vimeMat-port> <object-type>", out.trim());
    }

    @Test
    public void personGroupsPatternsIntoOneRoutePerTrack() throws Exception {
        clear("test-person");
        run("test-person", "1", "127.0.0.1", String.valueOf(serve(2, RIGHT, DOWN)), "person");

        assertTrue(out, out.contains("Results : 2"));
        Map<String, Set<String>> cellsByRoute = new HashMap<>();
        Map<String, Set<String>> patternIDsByRoute = new HashMap<>();
        for (Map.Entry<String, Set<String>> pattern : patterns("test-person").entrySet()) {
            String[] key = pattern.getKey().split(" ");
            cellsByRoute.computeIfAbsent(key[0], k -> new HashSet<>()).addAll(pattern.getValue());
            patternIDsByRoute.computeIfAbsent(key[0], k -> new HashSet<>()).add(key[1]);
        }
        // Comparing a set of cell sets ignores route ids and order and checks only that each route
        // covers exactly one track's cells.
        assertEquals(new HashSet<>(Arrays.asList(new HashSet<>(Arrays.asList(RIGHT)), new HashSet<>(Arrays.asList(DOWN)))),
                new HashSet<>(cellsByRoute.values()));
        for (Set<String> patternIDs : patternIDsByRoute.values()) {
            assertEquals(10, patternIDs.size());
        }
    }

    @Test
    public void vehicleKeepsTheLongestPatternOfEachDirection() throws Exception {
        clear("test-vehicle");
        run("test-vehicle", "1", "127.0.0.1", String.valueOf(serve(2, RIGHT, DOWN)), "vehicle");

        // Route id 2 is right and 4 is down; each six-cell route is mined from its three tracks.
        Map<String, Set<String>> expected = new HashMap<>();
        // Support 3 counts the three tids on the route, and length 6 counts its six cells.
        expected.put("2 0 3 6", new HashSet<>(Arrays.asList(RIGHT)));
        expected.put("4 0 3 6", new HashSet<>(Arrays.asList(DOWN)));
        assertEquals(expected, patterns("test-vehicle"));
    }

    @Test
    public void vimeMatClosingAfterOneWindowMinesThatWindow() throws Exception {
        clear("test-short");
        run("test-short", "1", "127.0.0.1", String.valueOf(serve(1, RIGHT, DOWN)), "vehicle");

        // Only the first half of each track arrives.
        Map<String, Set<String>> expected = new HashMap<>();
        // subList(0, 3) gives the cells with i below 3, which are all the first window carries.
        expected.put("2 0 3 3", new HashSet<>(Arrays.asList(RIGHT).subList(0, 3)));
        expected.put("4 0 3 3", new HashSet<>(Arrays.asList(DOWN).subList(0, 3)));
        assertEquals(expected, patterns("test-short"));
    }

    @Test
    public void unreachableVimeMatIsTriedAsConfiguredAndWritesNothing() throws Exception {
        clear("test-offline");
        int port;
        // Binding and then closing the socket leaves a loopback port with nothing listening, so
        // connects to it are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        run("test-offline", "1", "127.0.0.1", String.valueOf(port), "person");

        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of ConnectException mentions, which must be three.
        assertEquals(3, err.split("java.net.ConnectException", -1).length - 1);
        assertTrue(out, out.contains("Results : 0"));
        assertTrue(patterns("test-offline").isEmpty());
    }
}

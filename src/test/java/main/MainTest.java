package main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {
    private static String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void wrongNumberOfArgumentsPrintsUsageAndReadsNoSettings() throws Exception {
        // There is no system_missing.properties: reading the settings would throw.
        String out = run("cam", "1", "127.0.0.1", "1", "missing", "extra");
        assertEquals("parameters: <cameraID> <profileID> <vimeMat-ip> <vimeMat-port> <object-type>", out.trim());
    }
}

/*
 * Starts the launcher as a separate JVM on this test's class path, writes framed LSP messages to
 * its stdin, then closes stdin and collects everything written to stdout together with the exit
 * code.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The program as an editor starts it: LSP over the standard streams of a new process.
 */
class AMPLLanguageServerLauncherTest {

    /**
     * Asks for markdown hovers and passes two initialization options.
     */
    static final String INITIALIZE = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"capabilities\":"
            + "{\"textDocument\":{\"hover\":{\"contentFormat\":[\"markdown\"]}}},"
            + "\"initializationOptions\":{\"diagnosticsEnabled\":true,\"measureUnitsEnabled\":false}}}";
    static final String SHUTDOWN = "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"shutdown\"}";
    static final String EXIT = "{\"jsonrpc\":\"2.0\",\"method\":\"exit\"}";

    /** Runs the server on the given messages; returns its exit code and what it wrote to stdout. */
    static String[] run(String... messages) throws Exception {
        // Discarding stderr leaves no unread pipe that could fill and block the child.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "tordarex.AMPLLanguageServerLauncher")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            for (String m : messages) {
                byte[] body = m.getBytes(StandardCharsets.UTF_8);
                // Base-protocol framing: the length counts UTF-8 bytes, not chars, and an empty
                // line ends the header.
                in.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                in.write(body);
                in.flush();
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until the child closes stdout; the wait then checks the process really ended
        // within 30 seconds.
        p.getInputStream().transferTo(out);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return new String[] { String.valueOf(p.exitValue()), out.toString(StandardCharsets.UTF_8) };
    }

    @Test
    void initializeShutdownExitEndsWithCodeZero() throws Exception {
        String[] r = run(INITIALIZE, SHUTDOWN, EXIT);
        assertEquals("0", r[0]);
        assertTrue(r[1].startsWith("Content-Length: "), r[1]);
        // The initialize reply carries the server name and the semantic tokens capability, and
        // shutdown answers with a null result.
        assertTrue(r[1].contains("\"serverInfo\":{\"name\":\"AMPL LSP\""), r[1]);
        assertTrue(r[1].contains("\"semanticTokensProvider\""), r[1]);
        assertTrue(r[1].contains("{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":null}"), r[1]);
    }

    @Test
    void exitWithoutShutdownEndsWithCodeOne() throws Exception {
        // Following the LSP rule, exit without a preceding shutdown ends the process with code 1.
        assertEquals("1", run(INITIALIZE, EXIT)[0]);
    }
}

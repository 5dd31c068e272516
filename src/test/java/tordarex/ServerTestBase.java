/*
 * Base of the server tests: before each test it builds a fresh server wired to a RecordingClient.
 * Its helpers send what an editor sends, didOpen for a file and didChangeConfiguration for
 * settings. Files live in a JUnit temporary folder, so relative includes and scope file URIs point
 * into it. Subclasses read results from client and query server directly.
 */
package tordarex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

/**
 * An AMPLLanguageServer connected to a recording client, fed the messages an editor sends.
 */
abstract class ServerTestBase {

    /**
     * JUnit gives each test its own empty folder.
     */
    @TempDir
    Path dir;
    final RecordingClient client = new RecordingClient();
    AMPLLanguageServer server;

    @BeforeEach
    void start() {
        // These Util fields are static and outlive a test, so they are reset before each one;
        // otherwise a setting sent by one test's configuration would reach the next.
        Util.diagnosticsEnabled = true;
        Util.measureUnitsEnabled = true;
        Util.diagnosticSeverity = DiagnosticSeverity.Warning;
        server = new AMPLLanguageServer();
        server.connect(client);
    }

    /** Writes the file, opens it as the editor does and returns its URI in the editor's form. */
    String open(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, text);
        String uri = file.toUri().toString();
        // The text goes both to disk and into didOpen, as version 1 with language id "ampl".
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "ampl", 1, text)));
        // The returned form is the key under which the client records diagnostics for this file.
        return AMPLDoc.toVSCodeURI(uri);
    }

    TextDocumentIdentifier doc(String uri) {
        return new TextDocumentIdentifier(uri);
    }

    void configure(String json) {
        // The JSON string is parsed into the settings element of the notification.
        server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(JsonParser.parseString(json)));
    }
}

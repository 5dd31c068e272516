/*
 * Checks, through a live server, two things: declarations from a file pulled in by include, and
 * checking of units of measure. Each test writes files into the per-test folder and opens one of
 * them as an editor would. It then reads the diagnostics the recording client kept, or asks the
 * server for completion, hover or definition at set positions. Configuration messages change which
 * files are parsed as scope and whether unit checking runs.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.junit.jupiter.api.Test;

/**
 * Included files and units of measure, through the server.
 */
class IncludesAndUnitsTest extends ServerTestBase {

    /**
     * Takes the messages of the last diagnostics published for the URI. If nothing was published
     * for it, last returns null and this throws.
     */
    List<String> messages(String uri) {
        return client.last(uri).getDiagnostics().stream().map(Diagnostic::getMessage).toList();
    }

    @Test
    void includedDeclarationsCountForDiagnosticsCompletionHoverAndDefinition() throws Exception {
        Files.writeString(dir.resolve("inc.mod"), "set S;\nparam cap{S} >= 0;\n");
        // S and cap resolve through the include, so the only error expected is the unknown name on
        // the third line.
        String main = open("main.mod", "include inc.mod;\nvar x{i in S} <= cap[i];\ndisplay ca;\n");
        assertEquals(List.of("'ca' is not declared"), messages(main));

        List<String> labels = server.getTextDocumentService().completion(new CompletionParams(doc(main), new Position(2, 10)))
                .get().getLeft().stream().map(CompletionItem::getLabel).toList();
        assertTrue(labels.contains("cap[]"), labels.toString());
        // Column 10 of "include inc.mod;" falls inside the file name, so the server offers file
        // names, quoted as labels.
        List<CompletionItem> files = server.getTextDocumentService().completion(new CompletionParams(doc(main), new Position(0, 10)))
                .get().getLeft();
        CompletionItem file = files.stream().filter(i -> i.getLabel().equals("'inc.mod'")).findFirst().get();
        assertEquals("(file) inc.mod", file.getDocumentation().getRight().getValue());

        assertTrue(server.getTextDocumentService().hover(new HoverParams(doc(main), new Position(1, 18))).get()
                .getContents().getRight().getValue().contains("param cap{S} >= 0"));

        // Definition locations carry the normalized URI of inc.mod, not the editor form that open
        // returns.
        String inc = AMPLDoc.createNormalizedURI(dir.resolve("inc.mod").toString()).toString();
        Location cap = server.getTextDocumentService().definition(new DefinitionParams(doc(main), new Position(1, 18))).get().getLeft().get(0);
        assertEquals(inc, cap.getUri());
        // cap is declared at the start of the second line of inc.mod.
        assertEquals(new Position(1, 0), cap.getRange().getStart());
        // Column 12 is on the file name after include; its definition is the very start of the
        // included file.
        Location start = server.getTextDocumentService().definition(new DefinitionParams(doc(main), new Position(0, 12))).get().getLeft().get(0);
        assertEquals(inc, start.getUri());
        assertEquals(new Position(0, 0), start.getRange().getStart());

        // Two scope files of the same name in other folders leave the included file's name to it.
        for (String folder : List.of("a", "b"))
            Files.writeString(Files.createDirectories(dir.resolve(folder)).resolve("m.mod"), "param " + folder + ";\n");
        // Two files named m.mod in folders a and b are now scope files; the include of inc.mod
        // must still resolve to inc.mod in the test folder.
        configure("{\"filesToParse\": [\"" + dir.resolve("a/m.mod").toUri() + "\", \"" + dir.resolve("b/m.mod").toUri() + "\", \"" + dir.resolve("main.mod").toUri() + "\"]}");
        assertEquals(inc, server.getTextDocumentService().definition(new DefinitionParams(doc(main), new Position(0, 12))).get().getLeft().get(0).getUri());
    }

    @Test
    void errorsOfAnIncludedFileArePublishedAgainstIt() throws Exception {
        // The second line "param cap >= ;" has its error at column 13, the ';' where a bound is
        // missing.
        Files.writeString(dir.resolve("inc.mod"), "set S;\nparam cap >= ;\n");
        open("main.mod", "include inc.mod;\n");
        // Diagnostics are looked up under the editor form of inc.mod's URI, not under main.mod's.
        Diagnostic d = client.last(AMPLDoc.toVSCodeURI(dir.resolve("inc.mod").toString())).getDiagnostics().get(0);
        assertEquals(new Position(1, 13), d.getRange().getStart());
    }

    @Test
    void aScopeFileThatIsAlsoIncludedIsParsedOnce() throws Exception {
        Files.writeString(dir.resolve("inc.mod"), "set S;\nparam cap{S};\n");
        // inc.mod is both a scope file and the target of main.mod's include.
        configure("{\"filesToParse\": [\"" + dir.resolve("inc.mod").toUri() + "\", \"" + dir.resolve("main.mod").toUri() + "\"]}");
        String main = open("main.mod", "include inc.mod;\nvar x{i in S} <= cap[i];\n");
        // Both files must publish empty diagnostic lists.
        assertEquals(List.of(), messages(main));
        assertEquals(List.of(), messages(AMPLDoc.toVSCodeURI(dir.resolve("inc.mod").toString())));
    }

    static final String UNITS = """
            #@unit crate
            param w 'kg' >= 0;
            param d '[m]';
            param c 'crate';
            param v 'kg' {1..3};
            var x 'kg' >= 0;
            var y 'crate' >= 0;
            s.t. ok: x + w * 2 <= w;
            s.t. ratio: x / d * d + sum{i in 1..3} v[i] <= w;
            s.t. crates: y + c <= c;
            s.t. bad: x + d <= w;
            s.t. badcrate: y + x <= c;
            s.t. badsum: d + sum{i in 1..3} v[i] <= w;
            """;

    @Test
    void inconsistentUnitsAreReportedAndHoverShowsTheUnit() throws Exception {
        String uri = open("units.mod", UNITS);
        // Only the start lines of the diagnostics are compared; the whole list is the failure
        // message.
        assertEquals(List.of(10, 11, 12), client.last(uri).getDiagnostics().stream().map(d -> d.getRange().getStart().getLine()).toList(),
                client.last(uri).getDiagnostics().toString());
        String hover = server.getTextDocumentService().hover(new HoverParams(doc(uri), new Position(6, 4))).get()
                .getContents().getRight().getValue();
        assertTrue(hover.contains("[crate]"), hover);
    }

    @Test
    void measureUnitsCanBeTurnedOff() throws Exception {
        // The setting lives under the "ampl" section. The base class sets the flag back to true
        // before each test, so this only affects the current one.
        configure("{\"ampl\": {\"measureUnitsEnabled\": false}}");
        assertEquals(List.of(), messages(open("units.mod", UNITS)));
    }
}

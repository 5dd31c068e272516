/*
 * Exercises each editor-facing feature of AMPLLanguageServer in-process, calling its text document
 * and workspace services and reading either the results or what the connected client was sent.
 * Diagnostics are followed through open, change, save, close and configuration changes, and the
 * other tests cover completion, hover, signature help, go to definition, document and workspace
 * symbols, and semantic tokens. Positions in the assertions are zero-based line and column.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

/**
 * The editor's jobs, through an AMPLLanguageServer connected to a recording client.
 */
class AMPLLanguageServerTest extends ServerTestBase {

    static final String MODEL = """
            set S;
            param p{S} default 0;
            var flow{S, S} >= 0;
            minimize cost: sum{i in S} p[i] * flow[i, i];
            s.t. cap{i in S}: flow[i, i] <= 10;
            """;

    @Test
    void initializeReadsTheOptionsAndTheClientsHoverFormat() throws Exception {
        InitializeParams params = new InitializeParams();
        // With diagnostics off, the undeclared q appended later publishes an empty list.
        params.setInitializationOptions(JsonParser.parseString("{\"diagnosticsEnabled\": false}"));
        TextDocumentClientCapabilities text = new TextDocumentClientCapabilities();
        // The client lists markdown as its hover format, so hover contents come back as markdown.
        text.setHover(new HoverCapabilities(List.of("markdown"), false));
        params.setCapabilities(new ClientCapabilities(null, text, null));
        InitializeResult result = server.initialize(params).get();
        assertEquals("AMPL LSP", result.getServerInfo().getName());
        String uri = open("m.mod", MODEL + "display q;");
        assertEquals(List.of(), client.last(uri).getDiagnostics());
        Hover hover = server.getTextDocumentService().hover(new HoverParams(doc(uri), new Position(0, 4))).get();
        assertEquals("markdown", hover.getContents().getRight().getKind());

        // Initializing again with no capabilities switches hovers back to plain text.
        server.initialize(new InitializeParams()).get();
        assertEquals("plaintext", server.getTextDocumentService().hover(new HoverParams(doc(uri), new Position(0, 4))).get()
                .getContents().getRight().getKind());
    }

    @Test
    void diagnosticsFollowOpenChangeSaveAndClose() throws Exception {
        String uri = open("m.mod", "param p;\nvar y >= q;\n");
        PublishDiagnosticsParams published = client.last(uri);
        assertEquals(1, published.getDiagnostics().size());
        assertEquals("'q' is not declared", published.getDiagnostics().get(0).getMessage());
        assertEquals(new Position(1, 9), published.getDiagnostics().get(0).getRange().getStart());
        assertEquals(DiagnosticSeverity.Warning, published.getDiagnostics().get(0).getSeverity());

        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2),
                List.of(new TextDocumentContentChangeEvent("param p;\nvar y >= p;\n"))));
        // Each check follows a save: the fixed text clears the list, and the dangling '+' later
        // gives one diagnostic.
        server.getTextDocumentService().didSave(new DidSaveTextDocumentParams(doc(uri)));
        assertEquals(List.of(), client.last(uri).getDiagnostics());

        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 3),
                List.of(new TextDocumentContentChangeEvent("param p;\nvar y >= p + ;\n"))));
        server.getTextDocumentService().didSave(new DidSaveTextDocumentParams(doc(uri)));
        assertEquals(1, client.last(uri).getDiagnostics().size());
        // Closing the document publishes an empty list for its URI.
        server.getTextDocumentService().didClose(new DidCloseTextDocumentParams(doc(uri)));
        assertEquals(List.of(), client.last(uri).getDiagnostics());
    }

    @Test
    void configurationSetsScopeFilesSeverityAndTurnsDiagnosticsOff() throws Exception {
        // a.mod exists only on disk, so b.mod parsed alone has S and p undeclared.
        Files.writeString(dir.resolve("a.mod"), "set S;\nparam p{S};\n");
        String b = open("b.mod", "var x{i in S} >= p[i];\n");
        assertTrue(client.last(b).getDiagnostics().size() > 0);

        // filesToParse accepts a plain path, with backslashes escaped for JSON, as well as a file
        // URI; once a.mod is parsed along with b.mod, S and p resolve and the diagnostics clear.
        configure("{\"ampl\": {\"diagnosticSeverity\": \"Error\", \"filesToParse\": [\""
                + dir.resolve("a.mod").toString().replace("\\", "\\\\") + "\", \"" + dir.resolve("b.mod").toUri() + "\"]}}");
        assertEquals(List.of(), client.last(b).getDiagnostics());

        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(b, 2),
                List.of(new TextDocumentContentChangeEvent("var x{i in S} >= r[i];\n"))));
        server.getTextDocumentService().didSave(new DidSaveTextDocumentParams(doc(b)));
        // The undeclared r is now reported with the configured Error severity.
        assertEquals(DiagnosticSeverity.Error, client.last(b).getDiagnostics().get(0).getSeverity());

        // Turning diagnostics off republishes an empty list for the open file.
        configure("{\"diagnosticsEnabled\": false}");
        assertEquals(List.of(), client.last(b).getDiagnostics());
    }

    @Test
    void aWholeSettingsSectionRepublishesWithItsNewSeverity() throws Exception {
        String uri = open("m.mod", "var y >= q;\n");
        // Settings nested under the ampl section take effect together, and the open file is
        // republished with the new severity.
        configure("{\"ampl\": {\"diagnosticsEnabled\": true, \"diagnosticSeverity\": \"Hint\"}}");
        assertEquals(DiagnosticSeverity.Hint, client.last(uri).getDiagnostics().get(0).getSeverity());
    }

    @Test
    void completionProposesNamesWithIndexBracketsAndKeywordsWithHelp() throws Exception {
        // Column 10 ends "fl": the built-in floor and the two-subscript flow, shown as "flow[,]",
        // are the matches.
        String uri = open("m.mod", MODEL + "display fl");
        List<CompletionItem> items = server.getTextDocumentService()
                .completion(new CompletionParams(doc(uri), new Position(5, 10))).get().getLeft();
        assertEquals(List.of("floor", "flow[,]"), items.stream().map(CompletionItem::getLabel).sorted().toList());

        String keyword = open("k.mod", "mini");
        CompletionItem minimize = server.getTextDocumentService()
                .completion(new CompletionParams(doc(keyword), new Position(0, 4))).get().getLeft().stream()
                .filter(i -> i.getLabel().equals("minimize")).findFirst().get();
        // A keyword proposal carries documentation that mentions the keyword.
        assertTrue(minimize.getDocumentation().getRight().getValue().contains("minimize"));

        // At column 0 there is no prefix, so nothing is proposed.
        assertEquals(List.of(), server.getTextDocumentService()
                .completion(new CompletionParams(doc(keyword), new Position(0, 0))).get().getLeft());
    }

    @Test
    void hoverShowsDeclarationsAndKeywordHelp() throws Exception {
        String uri = open("m.mod", MODEL);
        Hover onP = server.getTextDocumentService().hover(new HoverParams(doc(uri), new Position(3, 27))).get();
        assertTrue(onP.getContents().getRight().getValue().contains("param p{S} default 0"),
                onP.getContents().getRight().getValue());
        // Column 16 is inside sum, whose help text is longer than the name itself.
        Hover onSum = server.getTextDocumentService().hover(new HoverParams(doc(uri), new Position(3, 16))).get();
        assertTrue(onSum.getContents().getRight().getValue().length() > "sum".length());
        assertNull(server.getTextDocumentService().hover(new HoverParams(doc(uri), new Position(0, 6))).get());
    }

    @Test
    void signatureHelpShowsTheIndexingAndTheActivePart() throws Exception {
        String uri = open("m.mod", MODEL + "display flow[1, ");
        SignatureHelp help = server.getTextDocumentService()
                .signatureHelp(new SignatureHelpParams(doc(uri), new Position(5, 16))).get();
        // The cursor follows "flow[1, ", so the label is flow's indexing and the active parameter
        // is the second one, index 1.
        assertEquals("{S, S}", help.getSignatures().get(0).getLabel());
        assertEquals(1, help.getActiveParameter());
        assertNull(server.getTextDocumentService().signatureHelp(new SignatureHelpParams(doc(uri), new Position(1, 3))).get());
    }

    @Test
    void definitionFindsTheDeclarationInWhicheverFileDeclaresIt() throws Exception {
        Files.writeString(dir.resolve("a.mod"), "set S;\nparam p{S};\n");
        configure("{\"filesToParse\": [\"" + dir.resolve("a.mod").toUri() + "\", \"" + dir.resolve("b.mod").toUri() + "\"]}");
        String b = open("b.mod", "var x{i in S} >= p[i];\n");
        // Column 17 is p, declared in a.mod; the location starts at (1,0), the start of its
        // declaration line.
        Location loc = server.getTextDocumentService().definition(new DefinitionParams(doc(b), new Position(0, 17))).get().getLeft().get(0);
        assertEquals(AMPLDoc.createNormalizedURI(dir.resolve("a.mod").toString()).toString(), loc.getUri());
        assertEquals(new Position(1, 0), loc.getRange().getStart());
        // Column 4 is x, declared in b.mod itself at (0,0), while column 15, the '=', has no
        // target.
        Location own = server.getTextDocumentService().definition(new DefinitionParams(doc(b), new Position(0, 4))).get().getLeft().get(0);
        assertEquals(new Position(0, 0), own.getRange().getStart());
        assertNull(server.getTextDocumentService().definition(new DefinitionParams(doc(b), new Position(0, 15))).get());
    }

    @Test
    void documentAndWorkspaceSymbolsListTheDeclarations() throws Exception {
        String uri = open("m.mod", MODEL);
        // A TreeMap sorts the names, so the order in which symbols are returned does not matter.
        Map<String, SymbolKind> symbols = new java.util.TreeMap<>();
        for (var e : server.getTextDocumentService().documentSymbol(new DocumentSymbolParams(doc(uri))).get()) {
            DocumentSymbol s = e.getRight();
            symbols.put(s.getName(), s.getKind());
        }
        assertEquals(List.of("S", "cap", "cost", "flow", "p"), List.copyOf(symbols.keySet()));
        assertEquals(SymbolKind.Variable, symbols.get("flow"));

        // An empty query matches all five declarations, each one located in m.mod.
        List<? extends WorkspaceSymbol> all = server.getWorkspaceService().symbol(new WorkspaceSymbolParams("")).get().getRight();
        assertEquals(5, all.size());
        assertTrue(all.stream().allMatch(s -> s.getLocation().getLeft().getUri().endsWith("m.mod")));

        // a formatting request leaves the declarations of the last open in place
        server.getTextDocumentService().formatting(new DocumentFormattingParams(doc(uri), new FormattingOptions(4, true))).get();
        assertEquals(5, server.getTextDocumentService().documentSymbol(new DocumentSymbolParams(doc(uri))).get().size());
    }

    @Test
    void semanticTokensTypeKeywordsStringsAndDeclaredNames() throws Exception {
        String uri = open("m.mod", "set S;\nparam n := 'a';\nvar x{S} >= n;\nzz;\n");
        // Each token is five integers: line delta, start delta on the same line, length, type
        // index and modifier bits, so 3 is declaration (1) plus readonly (2).
        List<Integer> data = server.getTextDocumentService().semanticTokensFull(new SemanticTokensParams(doc(uri))).get().getData();
        assertEquals(List.of(0, 0, 3, 4, 0, // set
                0, 4, 1, 2, 3, // S: label, declaration + readonly
                1, 0, 5, 4, 0, // param
                0, 6, 1, 0, 3, // n: variable, declaration + readonly
                0, 5, 3, 3, 0, // 'a'
                1, 0, 3, 4, 0, // var
                0, 4, 1, 0, 1, // x: variable, declaration
                0, 2, 1, 2, 2, // S
                0, 6, 1, 0, 2), // n
                data);
    }
}

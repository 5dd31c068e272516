/*
 * Answers LSP document requests for AMPL. It keeps a map from normalized URI to AMPLDoc, filled by
 * didOpen and by getDocFromPath, which loads missing files from disk, and hands these documents to
 * one SimpleAMPLProcessor for tokens, completion, hover, signature help, definitions and
 * formatting. parseAll runs on open, save and file-list change: it parses the current document
 * together with the configured file list, clears old diagnostics and publishes the processor's
 * errors per source through the server. didChange only replaces text, so symbol queries reflect
 * the last parse. Several requests answer null and are not provided.
 */
package tordarex;

import tordarex.TextServices.DocumentSymbolService;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.VariableDecl;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.MarkedString;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.ParameterInformation;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.SignatureInformation;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;

public class AMPLTextDocumentService implements TextDocumentService {

    /**
     * One processor shared by every request; its symbols and errors are those of the most recent
     * parseAll.
     */
    SimpleAMPLProcessor sap;
    AMPLLanguageServer server;
    DocumentSymbolService dss;
    // Track which document was last opened or saved, to provide a default context for parsing
    URI lastOpenedUri;

    /**
     * Normalized URIs from the server's file list, parsed as extra scope next to the current
     * document.
     */
    private List<URI> filesToParse = new ArrayList<URI>();

    /**
     * Resolves each listed URI through getDocFromPath, so files that were never opened are loaded
     * from disk and cached; entries that cannot be loaded are skipped and the list order is kept.
     */
    private List<AMPLDoc> filesToParseDocs() {
        List<AMPLDoc> docs = new ArrayList<AMPLDoc>(filesToParse.size());
        for (URI uri : filesToParse) {
            AMPLDoc doc = getDocFromPath(uri.toString());
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    public AMPLTextDocumentService(AMPLLanguageServer s) {
        super();
        this.server = s;
        this.dss = new DocumentSymbolService(this);
        this.sap = new SimpleAMPLProcessor();
        // Insertion order matters, because parseAll without a remembered document falls back to
        // the first document added here.
        docslist = new LinkedHashMap<>();
    }

    public SimpleAMPLProcessor parser() {
        return sap;
    }

    @Override
    public CompletableFuture<SemanticTokens> semanticTokensFull(final SemanticTokensParams params) {
        try {
            // The lookup runs on the request thread; an exception there yields an empty token set
            // instead of a failed request.
            AMPLDoc target = getDocFromPath(params.getTextDocument().getUri());
            return CompletableFuture.supplyAsync(() -> {
                List<Integer> vscodeTokens = sap.getAllVSTokens(target);
                return new SemanticTokens(vscodeTokens);
            });
        } catch (Exception ex) {
            return CompletableFuture.supplyAsync(() -> {
                return new SemanticTokens();
            });
        }
    }

    /**
     * The inserted text and the label are both the replacement string. Documentation is
     * additionalProposalInfo when present, otherwise displayString, and is always marked as
     * markdown. The kind follows the declaration class of entity; when entity matches no
     * declaration class, proposals with extra info become keywords and the rest references.
     */
    private List<CompletionItem> ToLSP(List<SimpleAMPLProcessor.MyCompletionProposal> src) {
        ArrayList<CompletionItem> props = new ArrayList<CompletionItem>(src.size());
        for (SimpleAMPLProcessor.MyCompletionProposal e : src) {
            CompletionItem completionItem = new CompletionItem();
            completionItem.setInsertText(e.replacementString);
            completionItem.setLabel(e.replacementString);
            if (e.additionalProposalInfo == null) {
                MarkupContent md = new MarkupContent();
                md.setKind("markdown");
                md.setValue(e.displayString);
                completionItem.setDocumentation(md);
            } else {
                MarkupContent md = new MarkupContent();
                md.setKind("markdown");
                md.setValue(e.additionalProposalInfo);
                completionItem.setDocumentation(md);
            }
            if (e.entity instanceof VariableDecl) {
                completionItem.setKind(CompletionItemKind.Variable);
                completionItem.setDetail("variable");
            } else if (e.entity instanceof ParameterDecl) {
                completionItem.setKind(CompletionItemKind.Value);
                completionItem.setDetail("parameter");
            } else if (e.entity instanceof SetDecl) {
                completionItem.setKind(CompletionItemKind.Value);
                completionItem.setDetail("set");
            } else if (e.entity instanceof ObjectiveDecl) {
                completionItem.setKind(CompletionItemKind.Function);
                completionItem.setDetail("objective");
            } else if (e.entity instanceof ConstraintDecl) {
                completionItem.setKind(CompletionItemKind.Function);
                completionItem.setDetail("constraint");
            } else {
                if (e.additionalProposalInfo != null) {
                    completionItem.setKind(CompletionItemKind.Keyword);
                } else {
                    completionItem.setKind(CompletionItemKind.Reference);
                }
            }
            props.add(completionItem);
        }
        return props;
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(final CompletionParams completionParams) {
        // The markdown flag is read before the async step so the supplier uses the value current
        // at request time.
        boolean markdown = Util.hoverMarkdownSupported;
        AMPLDoc target = getDocFromPath(completionParams.getTextDocument().getUri());
        return CompletableFuture.supplyAsync(() -> {
            List<CompletionItem> completionItems = ToLSP(
                    sap.getCompletionProposals(target.getWordStarted(completionParams.getPosition()), 0, markdown));
            return Either.forLeft(completionItems);
        });
    }

    @Override
    public CompletableFuture<CompletionItem> resolveCompletionItem(final CompletionItem completionItem) {
        // No lazy resolution is offered, matching resolveProvider set to false in initialize.
        return null;
    }

    @Override
    public CompletableFuture<Hover> hover(final HoverParams params) {
        // All matching proposals are combined into one hover. A markdown client sees them split by
        // horizontal rules. No proposals, or any exception, yields no hover. The document is looked
        // up here, on the thread that also changes the document list.
        TextDocumentIdentifier tid = params.getTextDocument();
        AMPLDoc currentdoc = getDocFromPath(tid.getUri());
        return CompletableFuture.supplyAsync(() -> {
            try {
                boolean markdown = Util.hoverMarkdownSupported;
                List<Either<String, MarkedString>> markedStrings = new ArrayList<Either<String, MarkedString>>(); //either String or MarkedString
                Position pos = params.getPosition();

                List<SimpleAMPLProcessor.MyHoverProposal> props = sap.getHoverProposals(currentdoc.getWordAround(pos, 0, false), markdown);
                if (props.isEmpty()) {
                    return null;
                }
                // Two proposals "a" and "b" become "a\n\n---\n\nb" in markdown and "a\n\nb" in
                // plain text.
                String separator = markdown ? "\n\n---\n\n" : "\n\n";
                String combined = props.stream().map(p -> p.text).collect(Collectors.joining(separator));
                String kind = markdown ? "markdown" : "plaintext";
                return new Hover(new MarkupContent(kind, combined));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        });
    }

    @Override
    public CompletableFuture<SignatureHelp> signatureHelp(SignatureHelpParams params) {

        // getWordBefore yields the symbol name before the bracket and an indexLevel, where -1
        // means the cursor is not inside an index list.
        AMPLDoc target = getDocFromPath(params.getTextDocument().getUri());

        AMPLDoc.SignatureHelper sh = target.getWordBefore(params.getPosition());

        SimpleAMPLProcessor.MySymbol s = sap.getSymbol(sh.word);
        if (sh.indexLevel == -1) {
            return CompletableFuture.completedFuture(null);
        }
        if (s == null) {
            return CompletableFuture.completedFuture(null); //unknown symbol
        }
        // Only declarations with an indexing expression get help; scalar symbols and unknown names
        // answer null.
        Indexing ind = s.decl.getIndexing();
        if (ind == null) {
            return CompletableFuture.completedFuture(null); //no indices
        }

        // Each part of the indexing becomes one parameter, formatted by the AST; the label is the
        // whole formatted indexing.
        List<Expr> parts = ind.getParts();
        ArrayList<SignatureInformation> signatures = new ArrayList<SignatureInformation>(1);
        SignatureInformation si = new SignatureInformation();
        ArrayList<ParameterInformation> parameters = new ArrayList<ParameterInformation>(parts.size());
        for (Expr e : parts) {
            StringBuilder part = new StringBuilder();
            e.format(part);
            parameters.add(new ParameterInformation(part.toString()));
        }

        StringBuilder sb = new StringBuilder();
        ind.format(sb);
        si.setLabel(sb.toString());
        si.setParameters(parameters);
        
        signatures.add(si);
        // indexLevel becomes the active parameter, so a value of 1 highlights the second indexing
        // part.
        SignatureHelp res = new SignatureHelp(signatures,0,sh.indexLevel);
        return CompletableFuture.completedFuture(res);
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params) {

        // Tries a symbol definition first; if none exists, the word is read again with the flag
        // set and, when a parsed source has that name, the answer points to the start of that
        // file.
        AMPLDoc requestDoc = getDocFromPath(params.getTextDocument().getUri());
        String symbol = requestDoc.getWordAround(params.getPosition(), 0, false);
        SimpleAMPLProcessor.MyDefinitionLocation md = sap.getDefinitionLocation(symbol);
        if (md == null) {
            String filename = requestDoc.getWordAround(params.getPosition(), 0, true);
            if (sap.parser.consumer.alreadyParsed(filename)) {
                String fullpath = sap.parser.getParsedSourceWithName(filename);
                if (fullpath != null) {
                    // Offsets 0 and 0 make an empty range at the top of the named source.
                    md = sap.new MyDefinitionLocation(fullpath, 0, 0);
                }
            }
        }

        if (md == null) {
            return CompletableFuture.completedFuture(null);
        } else {
            // The target file may never have been opened; getDocFromPath then loads it from disk
            // so its offsets can be turned into line and column positions.
            AMPLDoc locationdoc = getDocFromPath(md.doc);
            Location l[] = new Location[1];
            l[0] = new Location(locationdoc.uri().toString(),
                    new Range(locationdoc.toPosition(md.start), locationdoc.toPosition(md.end)));
            return CompletableFuture.completedFuture(Either.forLeft(Arrays.asList(l)));
        }
    }

    @Override
    public CompletableFuture<List<? extends Location>> references(ReferenceParams referenceParams) {
        return null;
    }

    @Override
    public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(DocumentHighlightParams params) {
        return null;
    }

    @Override
    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(final DocumentSymbolParams params) { 
        return dss.documentSymbol(params);
    }

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        return null;
    }

    @Override
    public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams codeLensParams) {
        return null;
    }

    @Override
    public CompletableFuture<CodeLens> resolveCodeLens(CodeLens codeLens) {
        return null;
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
        AMPLDoc target = getDocFromPath(params.getTextDocument().getUri());
        // The formatter receives the whole parse scope as well as the target document.
        return sap.fm.formatting(params, target, filesToParseDocs());
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams documentRangeFormattingParams) {
        return null;
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> onTypeFormatting(DocumentOnTypeFormattingParams documentOnTypeFormattingParams) {
        return null;
    }

    @Override
    public CompletableFuture<WorkspaceEdit> rename(RenameParams renameParams) {
        return null;
    }

    /**
     * Picks the document to treat as current: the last opened or saved one while it is still in
     * the map, else the first document added, or null when the map is empty.
     */
    public void parseAll() {
        AMPLDoc current = lastOpenedUri != null ? docslist.get(lastOpenedUri) : null;
        if (current == null && !docslist.isEmpty()) {
            current = docslist.values().iterator().next();
        }
        parseAll(current);
    }

    /**
     * Parses first, then clears diagnostics for every scoped file and the current one, then
     * publishes the new errors; files that became error-free lose stale markers, and with
     * diagnostics disabled only the clearing happens.
     */
    public void parseAll(AMPLDoc current) {
        List<AMPLDoc> scope = filesToParseDocs();
        sap.Parse(current, scope);
        for (AMPLDoc scopedDoc : scope) {
            server.ClearDiagnostics(scopedDoc.uri().toString());
        }
        if (current != null) {
            server.ClearDiagnostics(current.uri().toString());
        }
        if (Util.diagnosticsEnabled) {
            HashMap<String, List<Diagnostic>> d = toLSPDiag(sap.getErrorsBySource());
            if (d != null) {
                for (Map.Entry<String, List<Diagnostic>> entry : d.entrySet()) {
                    server.PublishDiagnostics(AMPLDoc.toVSCodeURI(entry.getKey()),
                            entry.getValue());
                }
            }
        }
    }

    LinkedHashMap<URI, AMPLDoc> docslist;

    /**
     * Normalizing first lets different spellings of one file share a single entry. On a miss the
     * file is loaded from its URI and cached only if loading succeeded; otherwise null is returned
     * and nothing is stored.
     */
    public AMPLDoc getDocFromPath(String uri) {
        URI nuri = AMPLDoc.createNormalizedURI(uri);
        AMPLDoc existing = docslist.get(nuri);
        if (existing != null) {
            return existing;
        } else {
            Util.log("getDocFromPath: " + uri + " not found in docslist, which contains: " + docslist.keySet());
            AMPLDoc loaded = AMPLDoc.fromURI(nuri);
            if (loaded != null) {
                docslist.put(nuri, loaded);
            }
            return loaded;
        }
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        TextDocumentItem tdi = params.getTextDocument();
        URI uri = AMPLDoc.createNormalizedURI(tdi.getUri());
        AMPLDoc newDoc;

        // Without text in the request, load the document from its URI
        if (tdi.getText() == null || tdi.getText().length() == 0) {
            newDoc = AMPLDoc.fromURI(uri);
        } else {
            newDoc = new AMPLDoc(tdi.getText(), uri);
        }
        // Replaces any earlier document for this URI, including text from earlier edits.
        docslist.put(uri, newDoc);
        lastOpenedUri = uri;

        // Paths.get(URI) needs a URI whose scheme has an installed file system, such as file; the
        // processor's current directory then follows the folder of the most recently opened file.
        Path path = Paths.get(uri);
        String directory = path.getParent().toString();
        sap.setCurrentDir(directory);
        parseAll(newDoc);
    }

    @Override
    public void didChange(DidChangeTextDocumentParams didChangeTextDocumentParams) {

        // Joins the text of all change events; under full sync the client sends one event with the
        // whole document, so the result is that text.
        StringBuilder sb = new StringBuilder();
        List<TextDocumentContentChangeEvent> ct = didChangeTextDocumentParams.getContentChanges();
        for (TextDocumentContentChangeEvent ce : ct) {
            sb.append(ce.getText().toString());
        }

        AMPLDoc target = getDocFromPath(didChangeTextDocumentParams.getTextDocument().getUri());
        // No parse runs here, so diagnostics and symbols catch up only on the next save, open or
        // file-list change.
        target.updateContents(sb.toString());
    }

    public LinkedHashMap<URI, AMPLDoc> getDocsList() {
        return docslist;
    }

    /**
     * Rebuilds the parse scope from the new list, null meaning an empty scope. Files dropped from
     * the list have their diagnostics cleared before the switch, then a full parse runs with the
     * default current document.
     */
    public void didChangeFileList(List<String> list) {
        List<URI> newFilesToParse = new ArrayList<URI>();
        if (list != null) {
            for (String s : list) {
                newFilesToParse.add(AMPLDoc.createNormalizedURI(s));
            }
        }
        // Clear diagnostics for files no longer in the list
        for (URI oldUri : filesToParse) {
            if (!newFilesToParse.contains(oldUri)) {
                server.ClearDiagnostics(oldUri.toString());
            }
        }
        this.filesToParse = newFilesToParse;
        parseAll();
    }

    public void ClearAllDiagnostics() {
        for (URI key : docslist.keySet()) {
            server.ClearDiagnostics(key.toString());
        }
    }

    private HashMap<String, List<Diagnostic>> toLSPDiag(Map<String, List<tordarex.sampl.Diagnostic>> samplDiag) {
        HashMap<String, List<Diagnostic>> dmap = new HashMap<>();
        for (Map.Entry<String, List<tordarex.sampl.Diagnostic>> entry : samplDiag.entrySet()) {
            List<Diagnostic> newList = new ArrayList<>(entry.getValue().size());
            for (tordarex.sampl.Diagnostic d : entry.getValue()) {
                if (d.getLineNumber() == 0) {
                    continue;
                }
                Position start = new Position(d.getLineNumber() - 1, d.getColumnNumber() - 1);
                Position end = new Position(d.getLineNumber(), 0);
                // Severity is left unset here; PublishDiagnostics applies the global one.
                Diagnostic newd = new Diagnostic(
                        new Range(start, end),
                        d.getMessage());
                newList.add(newd);
            }
            dmap.put(AMPLDoc.toVSCodeURI(entry.getKey()), newList);
        }
        return dmap;
    }

    
    @Override
    public void didClose(DidCloseTextDocumentParams didCloseTextDocumentParams) {
        // The document stays in the map after closing, so later lookups still see its last
        // in-memory text; only its diagnostics are cleared.
        URI uri = AMPLDoc.createNormalizedURI(didCloseTextDocumentParams.getTextDocument().getUri());
        server.ClearDiagnostics(uri.toString());
    }

    @Override
    public void didSave(DidSaveTextDocumentParams didSaveTextDocumentParams) {
        Util.log("File saved!");
        URI uri = AMPLDoc.createNormalizedURI(didSaveTextDocumentParams.getTextDocument().getUri());
        // Clears this file's markers, then reparses with the saved document as current.
        server.ClearDiagnostics(uri.toString());
        AMPLDoc target = getDocFromPath(uri.toString());
        // Remembered so a later parseAll without an argument, such as after a file-list change,
        // uses this document.
        lastOpenedUri = uri; // mark last saved file
        parseAll(target);
    }

}

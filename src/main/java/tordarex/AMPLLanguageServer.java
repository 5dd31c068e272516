/*
 * Serves as the entry point of the AMPL language server. The constructor builds the text-document
 * and workspace services and points the shared Util logging and diagnostic hooks back at this
 * object, so later messages reach the client once connect has stored it. initialize copies two
 * boolean options and the client's hover format into Util statics, then advertises the features
 * the document service answers. Diagnostics from the document service pass through
 * PublishDiagnostics, which applies the global enable flag and severity. shutdown and exit
 * together decide the process exit status.
 */
package tordarex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.SemanticTokensLegend;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.SignatureHelpOptions;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.WorkspaceFoldersOptions;
import org.eclipse.lsp4j.WorkspaceServerCapabilities;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.WorkspaceService;

public class AMPLLanguageServer implements LanguageServer, LanguageClientAware {

    private AMPLTextDocumentService textDocumentService;
    private WorkspaceService workspaceService;
    private LanguageClient client;
    /**
     * Exit status used by exit(); it stays 1 unless shutdown ran first, so an exit without a prior
     * shutdown reports failure.
     */
    private int errorCode = 1;
    /**
     * Raw file list as last given; the document service keeps its own copy as normalized URIs.
     */
    private List<String> filesToParse = new ArrayList<String>();

    /**
     * Stores the list, then has the document service normalize it, clear diagnostics of dropped
     * files and run a full parse, all before this call returns.
     */
    public void updateFilesToParse(List<String> newFiles) {
        this.filesToParse = newFiles;
        this.textDocumentService.didChangeFileList(newFiles);
    }

    public List<String> getFilesToParse() {
        return filesToParse;
    }

    public AMPLLanguageServer() {
        this.textDocumentService = new AMPLTextDocumentService(this);
        this.workspaceService = new AMPLWorkspaceService(this);
        // Util hooks now call into this instance; anything logged before connect is dropped
        // because client is still null.
        Util.logMessage = this::logMessage;
        Util.append = this::PublishDiagnostics;
        Util.doLog = msg -> this.logMessage(Util.LogLevel.INFO, msg);
        Util.showLog();
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams initializeParams) {
        final ServerCapabilities capabilities = new ServerCapabilities();
        final InitializeResult initializeResult = new InitializeResult(capabilities);
        // Options other than a JSON object leave the Util flags unchanged, and a key whose value
        // is not a JSON boolean, such as the string "true", is ignored.
        Object initOptions = initializeParams.getInitializationOptions();
        if (initOptions instanceof JsonObject) {
            JsonObject options = (JsonObject) initOptions;
            if (options.has("diagnosticsEnabled")) {
                JsonElement val = options.get("diagnosticsEnabled");
                if (val.isJsonPrimitive() && val.getAsJsonPrimitive().isBoolean()) {
                    Util.diagnosticsEnabled = val.getAsBoolean();
                }
            }
            if (options.has("measureUnitsEnabled")) {
                JsonElement val = options.get("measureUnitsEnabled");
                if (val.isJsonPrimitive() && val.getAsJsonPrimitive().isBoolean()) {
                    Util.measureUnitsEnabled = val.getAsBoolean();
                }
            }
        }

        if (initOptions != null) {
            logMessage(Util.LogLevel.INFO, "Initialization options: " + initOptions.toString());
        }

        // Reset first, so a client that sends no hover capability, or lacks "markdown" in its
        // content formats, gets plain text.
        Util.hoverMarkdownSupported = false;
        if (initializeParams.getCapabilities() != null
                && initializeParams.getCapabilities().getTextDocument() != null
                && initializeParams.getCapabilities().getTextDocument().getHover() != null) {
            List<String> contentFormat = initializeParams.getCapabilities().getTextDocument().getHover().getContentFormat();
            Util.hoverMarkdownSupported = contentFormat != null && contentFormat.contains("markdown");
        }
        logMessage(Util.LogLevel.INFO, "Hover markdown support: " + Util.hoverMarkdownSupported);

        capabilities.setDocumentFormattingProvider(true);
        // With full sync every change notification carries the whole text, which didChange relies
        // on when it joins the change events.
        capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);

        CompletionOptions completionOptions = new CompletionOptions();
        completionOptions.setResolveProvider(false);
        capabilities.setCompletionProvider(completionOptions);

        capabilities.setHoverProvider(Boolean.TRUE);
        capabilities.setDefinitionProvider(Boolean.TRUE);

        capabilities.setDocumentSymbolProvider(Boolean.TRUE);
        capabilities.setWorkspaceSymbolProvider(true);
        // Legend order fixes the token type indices 0 to 5 and the modifier bits, so the token
        // list built by the processor must use these positions; true announces full-document token
        // requests.
        capabilities.setSemanticTokensProvider(new SemanticTokensWithRegistrationOptions(
                new SemanticTokensLegend(
                        Arrays.asList("variable", "function", "label", "string", "keyword", "method"),
                        Arrays.asList("declaration", "readonly")),
                true));
        // "[" opens an index list in AMPL, so typing it asks for signature help.
        capabilities.setSignatureHelpProvider(new SignatureHelpOptions(Arrays.asList("[")));

        WorkspaceServerCapabilities workspaceCapabilities = new WorkspaceServerCapabilities();
        WorkspaceFoldersOptions workspaceFoldersOptions = new WorkspaceFoldersOptions();
        workspaceFoldersOptions.setSupported(true);
        workspaceCapabilities.setWorkspaceFolders(workspaceFoldersOptions);
        capabilities.setWorkspace(workspaceCapabilities);

        initializeResult.setServerInfo(new ServerInfo("AMPL LSP", "1.0"));

        logMessage(Util.LogLevel.INFO, "Language server initialization completed.");

        return CompletableFuture.completedFuture(initializeResult);
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        // Records a clean shutdown so the following exit ends with status 0.
        errorCode = 0;
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        // Ends the JVM with 0 after shutdown, otherwise with 1.
        System.exit(errorCode);
    }

    @Override
    public AMPLTextDocumentService getTextDocumentService() {
        return this.textDocumentService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return this.workspaceService;
    }

    @Override
    public void connect(LanguageClient languageClient) {
        client = languageClient;
        logMessage(Util.LogLevel.INFO, "AMPL Language Server started successfully.");
    }

    /**
     * Does nothing until connect has supplied a client.
     */
    public void logMessage(Util.LogLevel level, String message) {
        if (client != null) {
            client.logMessage(new MessageParams(level.getMessageType(), message));
        }
    }

    /**
     * Publishing an empty list replaces whatever the client showed for that URI.
     */
    public void ClearDiagnostics(String uri) {
        if (client != null) {
            client.publishDiagnostics(new PublishDiagnosticsParams(AMPLDoc.toVSCodeURI(uri), new ArrayList<>()));
        }
    }

    /**
     * Changes the caller's list in place: with diagnostics disabled it is emptied, so the publish
     * still clears the file, and with them enabled every entry gets the one global severity.
     */
    public void PublishDiagnostics(String uri, List<Diagnostic> diagnostics) {
        if (uri != null) {
            uri = AMPLDoc.toVSCodeURI(uri);
        }
        if (client != null) {
            if (Util.diagnosticsEnabled) {
                diagnostics.forEach(diagnostic -> diagnostic.setSeverity(Util.diagnosticSeverity));
            } else {
                diagnostics.clear();
            }
            client.publishDiagnostics(new PublishDiagnosticsParams(AMPLDoc.toVSCodeURI(uri), diagnostics));
        }
    }
}

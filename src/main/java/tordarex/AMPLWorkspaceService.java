/*
 * Handles the language server's workspace-level requests: configuration changes and workspace
 * symbol search. Incoming settings are normalized into a Map, unwrapped from an "ampl" section if
 * present, and applied to static flags in Util. The changed flags then trigger reparses through
 * the server's text document service. Symbol search reads every declaration held by the
 * processor's parser, filters them by name and turns their character offsets into LSP locations
 * using the document that declared each one.
 */
package tordarex;

import tordarex.TextServices.DocumentSymbolService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.WorkspaceService;

public class AMPLWorkspaceService implements WorkspaceService {

    private final AMPLLanguageServer server;
    
    public AMPLWorkspaceService(AMPLLanguageServer server) {
        this.server = server;
    }

    /**
     * Flattens nested maps into dotted keys, so {"ampl": {"x": 1}} logs the line "ampl.x = 1"; an
     * empty prefix marks the top level.
     */
    private void logSettingsRecursively(Map<String, Object> settings, String prefix) {
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            Object value = entry.getValue();
            
            if (value instanceof Map) {
                logSettingsRecursively((Map<String, Object>) value, key);
            } else {
                Util.log(key + " = " + value);
            }
        }
    }

    private Map<String, Object> jsonObjectToMap(JsonObject jsonObj) {
        // Convert JsonObject to Map<String, Object>
        Gson gson = new Gson();
        // Gson turns nested objects into Maps, JSON booleans into Boolean and numbers into Double,
        // so the Boolean casts below hold only when the client sends real JSON booleans.
        return gson.fromJson(jsonObj, Map.class);
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        Object settings = params.getSettings();
        Util.log(settings.toString());
        Map<String, Object> settingsMap;
        if (settings instanceof JsonObject) {
            settingsMap = this.jsonObjectToMap((JsonObject) settings);
        } else if (settings instanceof Map) {
            settingsMap = (Map) settings;
        } else {
            Util.log("Settings are not in the expected format: " + settings.getClass().getName());
            return;
        }
        Util.log("Settings are in this format: " + settingsMap.toString());

        // Accepts both a wrapped payload {"ampl": {...}} and a flat one; once the map is
        // unwrapped, keys outside the "ampl" section are no longer read.
        if(settingsMap.containsKey("ampl")) {
            settingsMap = (Map<String, Object>) settingsMap.get("ampl");
        }

        if (settingsMap.containsKey("diagnosticSeverity")) {
            // The cast requires a JSON string; any other type throws ClassCastException here.
            String severity = (String) settingsMap.get("diagnosticSeverity");
            // Applied before the reparses below, so that they publish with it. Comparison ignores
            // case; any value other than the four names leaves the previous severity in place.
            switch (severity.toUpperCase()) {
                case "ERROR":
                    Util.diagnosticSeverity = DiagnosticSeverity.Error;
                    break;
                case "WARNING":
                    Util.diagnosticSeverity = DiagnosticSeverity.Warning;
                    break;
                case "INFORMATION":
                    Util.diagnosticSeverity = DiagnosticSeverity.Information;
                    break;
                case "HINT":
                    Util.diagnosticSeverity = DiagnosticSeverity.Hint;
                    break;
            }
        }

        // Runs before the parseAll calls below, so in step order the new file list is in place by
        // the time any reparse starts.
        if (settingsMap.containsKey("filesToParse")) {
            server.updateFilesToParse((List<String>) settingsMap.get("filesToParse"));
        }

        if (settingsMap.containsKey("diagnosticsEnabled")) {
            Util.diagnosticsEnabled = (Boolean) settingsMap.get("diagnosticsEnabled");
            // Old diagnostics are cleared first and then every document is reparsed under the new
            // flag. If this notification also sets measureUnitsEnabled, parseAll runs a second
            // time below.
            server.getTextDocumentService().ClearAllDiagnostics();
            server.getTextDocumentService().parseAll();
        }

        if (settingsMap.containsKey("measureUnitsEnabled")) {
            Util.measureUnitsEnabled = (Boolean) settingsMap.get("measureUnitsEnabled");
            server.getTextDocumentService().parseAll();
        }
        
        // Reports the resulting state of all three flags, including those that this notification
        // left unchanged.
        Util.logMessage.accept(Util.LogLevel.INFO, "Configuration updated: " + 
            "DiagnosticsEnabled=" + Util.diagnosticsEnabled + 
            ", Severity=" + Util.diagnosticSeverity +
            ", MeasureUnitsEnabled=" + Util.measureUnitsEnabled);
    }

    /**
     * Watched-file events are accepted and ignored.
     */
    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams didChangeWatchedFilesParams) {
    }

    @Override
    public CompletableFuture<Either<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>>> symbol(
            WorkspaceSymbolParams params) {
        try {
            // Get all symbols from the parsed documents
            List<SimpleAMPLProcessor.MySymbol> symbols = server.getTextDocumentService().sap.getAllSymbols();
            
            // Convert to workspace symbols
            List<WorkspaceSymbol> workspaceSymbols = new ArrayList<>();
            
            for (SimpleAMPLProcessor.MySymbol s : symbols) {
                // The query keeps the names that contain it, in any letter case; "" keeps all.
                if (!s.name.toLowerCase().contains(params.getQuery().toLowerCase()))
                    continue;
                // Each symbol stores only a path and character offsets, so its document is looked
                // up to turn start and end into a line/column Range. Any exception in this loop
                // drops the whole result.
                var doc = server.getTextDocumentService().getDocFromPath(s.location.doc);
                Location l = new Location(doc.uri().toString(), doc.toRange(s.location.start, s.location.end));
                // The symbol kind comes from the declaration object, not from its name.
                var d = new WorkspaceSymbol(s.name, DocumentSymbolService.getKindType(s.decl), Either.forLeft(l));
                workspaceSymbols.add(d);
            }
            
            var result = Either.<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>>forRight(workspaceSymbols);
            return CompletableFuture.completedFuture(result);
        } catch (Exception e) {
            // A failure still completes the future normally, with an empty list, so the client
            // gets no symbols rather than an error response.
            Util.logMessage.accept(Util.LogLevel.INFO, "Error retrieving symbols: " + e.getMessage());
            var emptyResult = Either.<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>>forRight(new ArrayList<>());
            return CompletableFuture.completedFuture(emptyResult);
        }
    }
}

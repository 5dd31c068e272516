/*
 * Holds global settings and output hooks assigned elsewhere, plus small helpers for declaration
 * type names, path normalization and logging. log sends a message at once through logMessage.
 * appendToLog buffers messages until showLog pushes them out as line-ranged diagnostics and
 * through doLog. When a hook is null, its output is dropped.
 */
package tordarex;

import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.VariableDecl;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class Util {

    /**
     * In showLog it receives a null first argument together with the buffered messages as
     * diagnostics.
     */
    public static BiConsumer<String, List<Diagnostic>> append;
    public static BiConsumer<LogLevel, String> logMessage;
    public static Consumer<String> doLog;

    public enum LogLevel {
        INFO(MessageType.Info),
        WARNING(MessageType.Warning),
        ERROR(MessageType.Error);


        private final MessageType messageType;

        LogLevel(MessageType messageType) {
            this.messageType = messageType;
        }

        public MessageType getMessageType() {
            return messageType;
        }
    }

    public static boolean diagnosticsEnabled = true;
    public static DiagnosticSeverity diagnosticSeverity = DiagnosticSeverity.Warning;
    public static boolean measureUnitsEnabled = true;
    public static boolean hoverMarkdownSupported = false;

    /**
     * Objectives split into "maximize" and "minimize"; any class not listed gives "".
     */
    public static String getType(Referable decl) {
        if (decl instanceof VariableDecl)
            return "variable";
        if (decl instanceof ConstraintDecl)
            return "constraint";
        if (decl instanceof TableDecl)
            return "table";
        if (decl instanceof ObjectiveDecl) {
            if (((ObjectiveDecl) decl).isMaximization())
                return "maximize";
            return "minimize";
        }
        if (decl instanceof ParameterDecl)
            return "parameter";
        if (decl instanceof SetDecl)
            return "set";
        if (decl instanceof SuffixDecl)
            return "suffix";
        return "";
    }

    private static ArrayList<Diagnostic> ToDiagList(List<String> list) {

        ArrayList<Diagnostic> diagnostics = new ArrayList<>();
        int line = 1;
        for (String message : list) {
            Range range = new Range(new Position(line++, 0), new Position(line, 0));
            diagnostics.add(new Diagnostic(range, message));
        }
        return diagnostics;
    }

    /**
     * A copy-on-write list lets appendToLog run while showLog copies or clears the buffer.
     */
    private final static List<String> toLog = new CopyOnWriteArrayList<>();

    public static void appendToLog(String message) {
        toLog.add(message);
    }

    /**
     * Sends the buffered messages to both sinks if they are set, then removes them from the buffer.
     * A message appended meanwhile stays for the next call.
     */
    public static void showLog() {
        List<String> messages = List.copyOf(toLog);
        if (append != null) {
            append.accept(null, ToDiagList(messages));
        }
        if (doLog != null) {
            messages.forEach(doLog);
        }
        // Clears only the copied prefix. With 3 messages copied and 1 appended meanwhile, the list
        // holds 4 and removing sublist(0, 3) leaves the new one.
        toLog.subList(0, messages.size()).clear();
    }

    /**
     * Nothing is buffered, so a message is lost while logMessage is unset.
     */
    public static void log(String message) {
        if (Util.logMessage != null) {
            Util.logMessage.accept(LogLevel.INFO, message);
        }
    }

    public static String normalizeDocPath(String docPath) {
        if(docPath.startsWith("file:///")) {
            docPath = Paths.get(URI.create(docPath)).toString();
        } else if (docPath.startsWith("file://")) {
            docPath = docPath.substring("file://".length());
        }
        return Paths.get(docPath).toAbsolutePath().toString();
    }
}

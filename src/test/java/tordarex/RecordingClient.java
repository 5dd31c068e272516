/*
 * Stands in for the editor side of the connection. Only published diagnostics are kept, in arrival
 * order. Every other notification is dropped, and message requests are answered at once with no
 * choice.
 */
package tordarex;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * A LanguageClient that keeps what the server sends it.
 */
class RecordingClient implements LanguageClient {

    /**
     * A copy-on-write list lets last iterate over a snapshot even while the server adds to it.
     */
    final List<PublishDiagnosticsParams> diagnostics = new CopyOnWriteArrayList<>();

    /** The diagnostics last published for a URI, or null if none were. */
    PublishDiagnosticsParams last(String uri) {
        // The whole list is scanned and the last match wins, so a later publication for a URI
        // replaces earlier ones.
        PublishDiagnosticsParams found = null;
        for (PublishDiagnosticsParams p : diagnostics)
            if (p.getUri().equals(uri))
                found = p;
        return found;
    }

    @Override
    public void telemetryEvent(Object object) {
    }

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams params) {
        diagnostics.add(params);
    }

    @Override
    public void showMessage(MessageParams params) {
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
        // Completed at once with null, so a server that waits on the answer does not block.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(MessageParams params) {
    }
}

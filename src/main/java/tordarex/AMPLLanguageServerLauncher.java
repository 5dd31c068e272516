package tordarex;

import java.io.InputStream;
import java.io.PrintStream;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Program entry point. The server speaks LSP over standard input and output until the client
 * sends exit or closes the input.
 */
public class AMPLLanguageServerLauncher {

    public static void main(String[] args) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        // Standard output carries only the protocol; anything else printed goes to standard error.
        System.setOut(System.err);

        AMPLLanguageServer server = new AMPLLanguageServer();
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, in, out);
        server.connect(launcher.getRemoteProxy());
        launcher.startListening().get();
        // The input closed without an exit notification. Exiting the same way gives code 0 after
        // shutdown and 1 without.
        server.exit();
    }
}

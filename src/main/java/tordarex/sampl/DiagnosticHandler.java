package tordarex.sampl;

/**
 * Receives the diagnostics of the parser and of the semantic checks.
 */
public interface DiagnosticHandler {

    void diagnostic(Diagnostic d);
}

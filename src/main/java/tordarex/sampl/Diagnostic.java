package tordarex.sampl;

/**
 * A message about a position in a source: 1-based line and column, 0 when there is no position.
 */
public interface Diagnostic {

    String getMessage();

    String getSourceName();

    int getLineNumber();

    int getColumnNumber();
}

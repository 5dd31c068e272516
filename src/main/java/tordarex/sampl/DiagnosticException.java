package tordarex.sampl;

/**
 * An error at an offset of a source; the source may be null and the offset -1 when there is no position.
 */
public class DiagnosticException extends SAMPLException implements Diagnostic {

    private static final long serialVersionUID = 1L;

    private final transient Source source;
    private final int offset;

    public DiagnosticException(String message, Source source, int offset) {
        super(message);
        this.source = source;
        this.offset = offset;
    }

    public Source getSource() {
        return source;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String getSourceName() {
        return source == null ? null : source.getName();
    }

    // Offset clamped to the text, or -1 without a position.
    private int position() {
        return source == null || offset < 0 ? -1 : Math.min(offset, source.getText().length());
    }

    @Override
    public int getLineNumber() {
        int pos = position();
        if (pos < 0)
            return 0;
        String text = source.getText();
        int line = 1;
        for (int i = 0; i < pos; i++)
            if (text.charAt(i) == '\n')
                line++;
        return line;
    }

    @Override
    public int getColumnNumber() {
        int pos = position();
        if (pos < 0)
            return 0;
        return pos - (source.getText().lastIndexOf('\n', pos - 1) + 1) + 1;
    }

    @Override
    public String toString() {
        return getSourceName() + ":" + getLineNumber() + ":" + getColumnNumber() + ": " + getMessage();
    }
}

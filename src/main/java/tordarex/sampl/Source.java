/*
 * Holds a named AMPL text, either given as a string or read whole from a UTF-8 file, and gives it
 * out as a string or as a single reader.
 */
package tordarex.sampl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A named AMPL text: a document's contents or a file read whole. The text is kept as given.
 */
public final class Source {

    private final String name;
    private final String text;
    private Reader reader;

    private Source(String name, String text) {
        this.name = name;
        // A null text is stored as empty, so getText never returns null.
        this.text = text == null ? "" : text;
    }

    public static Source newStringSource(String name, String text) {
        return new Source(name, text);
    }

    public static Source newFileSource(String path) throws IOException {
        return new Source(path, Files.readString(Paths.get(path), StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public Reader getReader() {
        // The reader is made on the first call and the same one is returned afterwards, so text it
        // has already consumed is not read again.
        if (reader == null)
            reader = new StringReader(text);
        return reader;
    }
}

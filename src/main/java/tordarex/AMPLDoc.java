package tordarex;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * An AMPL text known to the server: the contents of an open editor or of a file read from disk,
 * under its normalized URI. Offsets index into contents; positions are 0-based lines and UTF-16
 * characters, as LSP counts them.
 */
public class AMPLDoc {

    /**
     * The whole text. The parser's offsets index into this string.
     */
    public String contents;
    private final URI uri;
    /**
     * Line starts of the text they were computed from, rebuilt when contents is another string.
     */
    private LineIndex lines;

    private record LineIndex(String text, int[] starts) {
    }

    public AMPLDoc(String contents, URI uri) {
        this.contents = contents;
        this.uri = uri;
    }

    public URI uri() {
        return uri;
    }

    /**
     * Turns an LSP URI, a Java file URI or a path (relative ones against the working directory) into
     * an absolute file URI. The same file always gives an equal URI, so it can key the document
     * cache, and the result gives itself back.
     */
    public static URI createNormalizedURI(String s) {
        Path path = s.startsWith("file:") ? Paths.get(URI.create(s)) : Paths.get(s);
        path = path.toAbsolutePath().normalize();
        String p = path.toString();
        // "c:\x" and "C:\x" are the same file on Windows.
        if (p.length() >= 2 && p.charAt(1) == ':' && Character.isLowerCase(p.charAt(0))) {
            path = Paths.get(Character.toUpperCase(p.charAt(0)) + p.substring(1));
        }
        return path.toUri();
    }

    /**
     * Reads the file as UTF-8. Returns null if it cannot be read.
     */
    public static AMPLDoc fromURI(URI uri) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(uri));
            return new AMPLDoc(new String(bytes, StandardCharsets.UTF_8), uri);
        } catch (Exception e) {
            Util.log("Cannot read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Gives the URI as the editor writes it, so published diagnostics attach to the open document:
     * "file:///" and the absolute path with "/", each segment percent-encoded, a Windows drive in
     * lower case with its colon encoded ("file:///c%3A/Users/me/m.mod"). Takes URIs and plain paths,
     * gives its own output back unchanged, and null for null.
     */
    public static String toVSCodeURI(String uri) {
        if (uri == null) {
            return null;
        }
        Path path = Paths.get(createNormalizedURI(uri));
        List<String> segments = new ArrayList<>();
        for (Path name : path) {
            segments.add(name.toString());
        }
        String root = path.getRoot() == null ? "" : path.getRoot().toString().replace('\\', '/');
        StringBuilder sb = new StringBuilder("file://");
        if (root.length() >= 2 && root.charAt(1) == ':') {
            sb.append('/').append(Character.toLowerCase(root.charAt(0))).append("%3A");
        }
        for (String segment : segments) {
            sb.append('/').append(encode(segment));
        }
        if (segments.isEmpty()) {
            sb.append('/');
        }
        return sb.toString();
    }

    /**
     * Percent-encodes everything but letters, digits and "-._~", byte by byte in UTF-8.
     */
    private static String encode(String segment) {
        StringBuilder sb = new StringBuilder();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && (Character.isLetterOrDigit(c) || "-._~".indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private int[] lineStarts() {
        LineIndex current = lines;
        if (current == null || current.text() != contents) {
            String text = contents;
            List<Integer> starts = new ArrayList<>();
            starts.add(0);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
                    starts.add(i + 1);
                }
            }
            current = new LineIndex(text, starts.stream().mapToInt(Integer::intValue).toArray());
            lines = current;
        }
        return current.starts();
    }

    /**
     * Converts an offset into contents to a position. "\n", "\r\n" and a lone "\r" each end a line.
     * A negative offset gives (0,0) and one past the end gives the end of the text.
     */
    public Position toPosition(int offset) {
        if (offset < 0) {
            return new Position(0, 0);
        }
        offset = Math.min(offset, contents.length());
        int[] starts = lineStarts();
        int line = 0;
        int low = 0;
        int high = starts.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (starts[mid] <= offset) {
                line = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return new Position(line, offset - starts[line]);
    }

    /**
     * An end before the start gives an empty range at the start.
     */
    public Range toRange(int start, int end) {
        return new Range(toPosition(start), toPosition(Math.max(start, end)));
    }

    /**
     * Converts a position to an offset into contents. A character past the end of its line gives
     * the end of the line, a line past the last gives the end of the text.
     */
    private int toOffset(Position pos) {
        int[] starts = lineStarts();
        int line = pos.getLine();
        if (line < 0) {
            return 0;
        }
        if (line >= starts.length) {
            return contents.length();
        }
        int lineEnd = starts[line];
        while (lineEnd < contents.length() && contents.charAt(lineEnd) != '\n' && contents.charAt(lineEnd) != '\r') {
            lineEnd++;
        }
        return starts[line] + Math.max(0, Math.min(pos.getCharacter(), lineEnd - starts[line]));
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static boolean isWordChar(char c, boolean fileName) {
        return isNameChar(c) || (fileName && "./\\-:~".indexOf(c) >= 0);
    }

    /**
     * Returns the part of a name left of the cursor, the prefix being typed, or "" if there is
     * none.
     */
    public String getWordStarted(Position pos) {
        int offset = toOffset(pos);
        int start = offset;
        while (start > 0 && isNameChar(contents.charAt(start - 1))) {
            start--;
        }
        return contents.substring(start, offset);
    }

    /**
     * Returns the word under the cursor, or the one ending at it, or null if there is none. The
     * delta shifts the cursor by that many characters first. A name is letters, digits and '_';
     * with fileName set, ". / \ - : ~" count as well, so the cursor on include "dir/model.mod"
     * gives dir/model.mod.
     */
    public String getWordAround(Position pos, int delta, boolean fileName) {
        int offset = Math.max(0, Math.min(contents.length(), toOffset(pos) + delta));
        int start;
        if (offset < contents.length() && isWordChar(contents.charAt(offset), fileName)) {
            start = offset;
        } else if (offset > 0 && isWordChar(contents.charAt(offset - 1), fileName)) {
            start = offset - 1;
        } else {
            return null;
        }
        int end = start;
        while (start > 0 && isWordChar(contents.charAt(start - 1), fileName)) {
            start--;
        }
        while (end < contents.length() && isWordChar(contents.charAt(end), fileName)) {
            end++;
        }
        return contents.substring(start, end);
    }

    /**
     * The name whose subscript holds the cursor, and the 0-based position of the cursor among the
     * subscript's parts. An indexLevel of -1 means the cursor is in no subscript.
     */
    public static class SignatureHelper {
        public String word;
        public int indexLevel;

        public SignatureHelper(String word, int indexLevel) {
            this.word = word;
            this.indexLevel = indexLevel;
        }
    }

    /**
     * Looks left of the cursor for the open '[' it stands in, counting the commas between at that
     * level: "x[" gives (x,0), "x[i, " gives (x,1), "x[a[1,2], " gives (x,1). A ';', an open '(' or
     * '{', or the start of the text first gives (null,-1), as does "x[i]". Never returns null.
     */
    public SignatureHelper getWordBefore(Position pos) {
        int i = toOffset(pos) - 1;
        int depth = 0;
        int indexLevel = 0;
        for (; i >= 0; i--) {
            char c = contents.charAt(i);
            if (c == ';') {
                return new SignatureHelper(null, -1);
            } else if (c == ')' || c == ']' || c == '}') {
                depth++;
            } else if (c == '(' || c == '[' || c == '{') {
                if (depth > 0) {
                    depth--;
                } else if (c == '[') {
                    break;
                } else {
                    return new SignatureHelper(null, -1);
                }
            } else if (c == ',' && depth == 0) {
                indexLevel++;
            }
        }
        if (i < 0) {
            return new SignatureHelper(null, -1);
        }
        int end = i;
        while (end > 0 && Character.isWhitespace(contents.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > 0 && isNameChar(contents.charAt(start - 1))) {
            start--;
        }
        if (start == end) {
            return new SignatureHelper(null, -1);
        }
        return new SignatureHelper(contents.substring(start, end), indexLevel);
    }

    /**
     * Replaces the whole text, as full document sync sends it.
     */
    public void updateContents(String text) {
        contents = text;
    }
}

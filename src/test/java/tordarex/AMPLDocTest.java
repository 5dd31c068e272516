/*
 * Checks AMPLDoc's text helpers: offsets to editor positions, the word at or before a cursor, the
 * subscript still open before a cursor, and the URI and path forms of a file.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.nio.file.Path;

import org.eclipse.lsp4j.Position;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AMPLDocTest {

    static AMPLDoc doc(String text) {
        return new AMPLDoc(text, URI.create("file:///m.mod"));
    }

    @Test
    void offsetsBecomePositionsAcrossLineBreaks() {
        // Here c is offset 4 and e offset 7, so a lone '\r' ends a line too; offsets outside the
        // text clamp to (0,0) and to the end of the last line, (3,2).
        AMPLDoc d = doc("ab\r\ncd\ref\ngh");
        assertEquals(new Position(0, 0), d.toPosition(-1));
        assertEquals(new Position(1, 1), d.toPosition(5));
        assertEquals(new Position(2, 0), d.toPosition(7));
        assertEquals(new Position(3, 2), d.toPosition(100));
    }

    @Test
    void wordsAroundAndBeforeTheCursor() {
        AMPLDoc d = doc("s.t. cap: x.lb <= 1;\ninclude \"dir/m.mod\";");
        // At column 7 only the already typed "ca" of cap counts, and at column 5 nothing of the
        // word is typed yet.
        assertEquals("ca", d.getWordStarted(new Position(0, 7)));
        assertEquals("", d.getWordStarted(new Position(0, 5)));
        assertEquals("cap", d.getWordAround(new Position(0, 8), 0, false));
        // On the ':' after cap or the '.' after x the word just before is returned, while '<' at
        // column 15 touches no word.
        assertEquals("x", d.getWordAround(new Position(0, 11), 0, false));
        assertNull(d.getWordAround(new Position(0, 15), 0, false));
        // With true, the '/' at column 12 does not split the word, so the whole quoted file name
        // comes back.
        assertEquals("dir/m.mod", d.getWordAround(new Position(1, 12), 0, true));
    }

    @Test
    void indexLevelCountsCommasOfTheOpenSubscript() {
        AMPLDoc d = doc("display x[a[1,2], b, ");
        AMPLDoc.SignatureHelper sh = d.getWordBefore(new Position(0, 21));
        assertEquals("x", sh.word);
        // Only commas at the top level of x's open bracket count; the one inside a[1,2] does not.
        assertEquals(2, sh.indexLevel);
        assertEquals(0, d.getWordBefore(new Position(0, 10)).indexLevel);
        // A bracket already closed, or an open parenthesis instead of a bracket, gives -1.
        assertEquals(-1, doc("display x[1];").getWordBefore(new Position(0, 12)).indexLevel);
        assertEquals(-1, doc("display (x").getWordBefore(new Position(0, 10)).indexLevel);
    }

    @Test
    void urisAreNormalizedAndGivenInTheEditorsForm(@TempDir Path dir) {
        Path file = dir.resolve("my dir").resolve("m.mod");
        URI normalized = AMPLDoc.createNormalizedURI(file.toString());
        // A plain path, its file URI and the normalized URI all agree, and the editor form
        // survives a round trip with the space kept percent-encoded.
        assertEquals(normalized, AMPLDoc.createNormalizedURI(file.toUri().toString()));
        assertEquals(normalized, AMPLDoc.createNormalizedURI(normalized.toString()));
        String editor = AMPLDoc.toVSCodeURI(file.toString());
        assertEquals(editor, AMPLDoc.toVSCodeURI(editor));
        assertEquals(editor, AMPLDoc.toVSCodeURI(normalized.toString()));
        assertEquals(true, editor.startsWith("file:///") && editor.endsWith("/my%20dir/m.mod"));
        assertEquals(file.toAbsolutePath().toString(), Util.normalizeDocPath(normalized.toString()));
        assertNull(AMPLDoc.fromURI(normalized));
    }
}

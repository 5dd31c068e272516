/*
 * Checks how DiagnosticException turns a character offset into one-based line and column numbers
 * for a string source, including offsets past the end and missing positions.
 */
package tordarex.sampl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DiagnosticExceptionTest {

    @Test
    void lineAndColumnAreOneBasedFromTheOffset() {
        Source src = Source.newStringSource("m.mod", "set S;\r\nparam p;\n\tvar x;");
        DiagnosticException atStart = new DiagnosticException("e", src, 0);
        assertEquals(1, atStart.getLineNumber());
        assertEquals(1, atStart.getColumnNumber());
        DiagnosticException second = new DiagnosticException("e", src, 14);
        assertEquals(2, second.getLineNumber());
        assertEquals(7, second.getColumnNumber());
        // An offset past the end lands after the last character: "\tvar x;" is seven characters
        // long, giving column 8, with the tab counting as one.
        DiagnosticException pastEnd = new DiagnosticException("e", src, 1000);
        assertEquals(3, pastEnd.getLineNumber());
        assertEquals(8, pastEnd.getColumnNumber());
        assertEquals("m.mod", pastEnd.getSourceName());
    }

    @Test
    void noPositionGivesLineAndColumnZero() {
        // A null source or a negative offset both give line and column 0.
        assertEquals(0, new DiagnosticException("e", null, 3).getLineNumber());
        DiagnosticException noOffset = new DiagnosticException("e", Source.newStringSource("m", "x"), -1);
        assertEquals(0, noOffset.getLineNumber());
        assertEquals(0, noOffset.getColumnNumber());
    }
}

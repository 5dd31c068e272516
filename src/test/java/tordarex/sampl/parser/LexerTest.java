/*
 * Checks the lexer by feeding it string sources and recording what it reports, both as returned
 * token kinds with their data and through a token handler. `on` must run before any `lex` call,
 * since it installs the source and a handler that appends to `handled`. `all` then lexes in one
 * mode until EOF, and the tests compare kinds, texts, positions and errors for each mode.
 */
package tordarex.sampl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.Source;

class LexerTest {

    /**
     * The table is kept as a field so the last check in the first test can compare `getIdentifier`
     * with the very object the table holds for "card".
     */
    final IdentifierTable ids = new IdentifierTable(true);
    final Lexer lexer = new Lexer(ids);
    /**
     * Each token callback is stored as kind@position+length and each comment text as given, in the
     * order they arrive. It is never cleared by `on`, so tests clear it themselves.
     */
    final List<String> handled = new ArrayList<>();

    Lexer on(String text) {
        lexer.setSource(Source.newStringSource("t", text));
        lexer.setTokenHandler(new TokenHandler() {
            @Override
            public void token(TokenKind kind, int position, int length) {
                handled.add(kind.name() + "@" + position + "+" + length);
            }

            @Override
            public void getComment(String msg) {
                handled.add(msg);
            }
        });
        return lexer;
    }

    /** Lexes the whole text in one mode, as kind:data pairs. */
    List<String> all(String text, Lexer.Mode mode) throws DiagnosticException {
        on(text);
        List<String> out = new ArrayList<>();
        // The loop stops at EOF, so EOF never appears in the list. `getTokenData` is read right
        // after each `lex`, before the next call replaces it.
        for (TokenKind k = lexer.lex(mode); k != TokenKind.EOF; k = lexer.lex(mode))
            out.add(k.name() + ":" + lexer.getTokenData());
        return out;
    }

    @Test
    void defaultModeNamesKeywordsNumbersStringsAndOperators() throws Exception {
        assertEquals(List.of("KW_param:param", "IDENTIFIER:p", "LBRACE:{", "NUMBER:1", "DOT_DOT:..", "IDENTIFIER:n",
                "RBRACE:}", "S_DOT_T_DOT:s.t.", "NUMBER:1.5d3", "LESS_EQUAL:<=", "STRING:it's", "IMPLICATIONBOTH:<==>",
                "LESS:<", "MINUS:-", "GREATER:>", "NUMBER:.5", "IDENTIFIER:e", "SEMI:;"),
                all("param p{1..n} s.t. 1.5d3 <= 'it''s' <==> <-> .5e # note\n;", Lexer.Mode.DEFAULT));
        // Cleared because the first `all` call above also filled the list.
        handled.clear();
        all("param p # note", Lexer.Mode.DEFAULT);
        // Example: "param p # note" gives param at 0 with length 5, p at 6 with length 1, and a
        // comment at 8 with length 6 covering "# note". The comment text then follows through
        // `getComment`.
        assertEquals(List.of("KW_param@0+5", "IDENTIFIER@6+1", "COMMENT@8+6", "# note"), handled);
        on("card");
        lexer.lex(Lexer.Mode.DEFAULT);
        assertSame(ids.get("card"), lexer.getIdentifier());
    }

    @Test
    void dataFileNameOptionAndCommentModes() throws Exception {
        // In DATA mode "a-b", "." and "1d3" come back as strings, while "-1.5e2" stays a number
        // with its sign.
        assertEquals(List.of("KW_tr:(tr)", "STRING:a-b", "NUMBER:-1.5e2", "STRING:.", "STRING:1d3", "COLON_EQUAL::=",
                "STRING:x y", "STAR:*"), all("(tr) a-b -1.5e2 . 1d3 := 'x y' *", Lexer.Mode.DATA));
        assertEquals(List.of("STRING:../x/y.mod", "SEMI:;"), all("../x/y.mod;", Lexer.Mode.FILENAME));
        assertEquals(List.of("STRING:cplex", "COMMA:,", "NUMBER:-3", "DOT:.", "STRING:mipgap"),
                all("cplex, -3 .mipgap", Lexer.Mode.OPTION));
        handled.clear();
        // The two leading spaces are skipped, so the comment starts at 2 and spans the 12
        // characters of "# total cost" without the line end.
        assertEquals(List.of("COMMENTALIAS:# total cost"), all("  # total cost\r\n", Lexer.Mode.COMMENT));
        assertEquals(List.of("COMMENTALIAS@2+12"), handled);
    }

    @Test
    void lexicalErrorsAreReportedPastTheBadInput() throws Exception {
        // The expected sequence is an error for '$' at column 1, then x, then the unterminated
        // string, then an error for the unclosed comment. After that EOF comes back on every call.
        on("$ x 'open\n/* never closed");
        DiagnosticException stray = assertThrows(DiagnosticException.class, () -> lexer.lex(Lexer.Mode.DEFAULT));
        assertEquals(1, stray.getColumnNumber());
        assertEquals(TokenKind.IDENTIFIER, lexer.lex(Lexer.Mode.DEFAULT));
        DiagnosticException string = assertThrows(DiagnosticException.class, () -> lexer.lex(Lexer.Mode.DEFAULT));
        assertEquals("Unterminated string", string.getMessage());
        assertThrows(DiagnosticException.class, () -> lexer.lex(Lexer.Mode.DEFAULT));
        assertEquals(TokenKind.EOF, lexer.lex(Lexer.Mode.DEFAULT));
        assertEquals(TokenKind.EOF, lexer.lex(Lexer.Mode.DEFAULT));
    }
}

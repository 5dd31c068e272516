/*
 * Tests textDocument/formatting on the live server. Each case opens model, data or command text,
 * asks for formatting and compares the replacement text with expected output, either as a whole or
 * by fragments. The formatted helper also reopens the result as a new file and demands zero
 * diagnostics. It thereby checks that the output parses again in the same folder, next to the
 * files it includes or reads. Scope files are set through configuration where the data or commands
 * need declarations from elsewhere.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.TextEdit;
import org.junit.jupiter.api.Test;

/**
 * textDocument/formatting through the server.
 */
class MyFormatterTest extends ServerTestBase {

    /**
     * Tab size 4 with spaces, the indentation seen in the expected outputs.
     */
    List<? extends TextEdit> format(String uri) throws Exception {
        return server.getTextDocumentService().formatting(
                new DocumentFormattingParams(doc(uri), new FormattingOptions(4, true))).get();
    }

    /** Formats the text, checks that the answer parses again with no diagnostic, and returns it. */
    String formatted(String name, String text) throws Exception {
        // The server answers with a single edit whose new text is the whole formatted document.
        List<? extends TextEdit> edits = format(open(name, text));
        assertEquals(1, edits.size());
        String out = edits.get(0).getNewText();
        // The output is opened in the same folder under a new name, so relative model and data
        // file names still resolve when it is parsed again.
        String again = open("again-" + name, out);
        // The formatted text is the failure message, so a failing case shows what was produced.
        assertEquals(List.of(), client.last(again).getDiagnostics(), out);
        return out;
    }

    @Test
    void modelIsReLaidWithItsCommentsAndDeclarations() throws Exception {
        // Input with extra spaces before a comment, a bound list with a comma, a constraint split
        // over two lines and a block comment.
        String out = formatted("model.mod", """
                # Transport model
                set ORIG;   # origins
                set DEST;
                param cost 'shipping cost' {ORIG, DEST} >= 0;
                var Trans{ORIG, DEST} >= 0, <= 100;
                minimize Total: sum{i in ORIG, j in DEST} cost[i,j] * Trans[i,j];  # the objective
                subject to Supply{i in ORIG}:
                    sum{j in DEST} Trans[i,j] <= 10;
                /* a block
                   comment */
                problem Small: Trans, Supply, Total;
                """);
        // The expected text collapses comment spacing to one space and drops the comma between
        // bounds. It puts a space after subscript commas, joins the constraint onto one line and
        // separates statements of different kinds by blank lines.
        assertEquals("""
                # Transport model
                set ORIG; # origins
                set DEST;

                param cost 'shipping cost'{ORIG, DEST} >= 0;

                var Trans{ORIG, DEST} >= 0 <= 100;

                minimize Total: sum{i in ORIG, j in DEST} cost[i, j] * Trans[i, j]; # the objective

                subject to Supply{i in ORIG}: sum{j in DEST} Trans[i, j] <= 10;

                /* a block
                   comment */
                problem Small: Trans, Supply, Total;
                """, out);
    }

    @Test
    void commandScriptKeepsItsStatements() throws Exception {
        String out = formatted("script.run", """
                set S; param p{S}; var x{S} >= 0; problem Small: x;
                option solver cplex;
                option Small.presolve 0;
                option solver;
                let p['a'] := 3;
                # loop over S
                for {i in S} {
                  if p[i] > 1 then let p[i] := 0; else display i;
                }
                solve;
                display x, p;
                """);
        // Fragments, since the whole layout is not pinned. The for loses the space before its
        // indexing, and the one-line if splits into then and else branches indented by four
        // spaces.
        for (String part : List.of("option solver cplex;", "option Small.presolve 0", "option solver;", "let p['a'] := 3;", "# loop over S\nfor{i in S} {",
                "    if p[i] > 1 then\n        let p[i] := 0;\n    else\n        display i;", "solve;", "display x, p;"))
            assertTrue(out.contains(part), out);
    }

    @Test
    void dataIsLaidOutAsAlignedTablesOfThisFileOnly() throws Exception {
        // decl.mod declares everything the data needs. other.dat is also a scope file, yet only
        // data.dat's own statements may appear in the edit.
        Files.writeString(dir.resolve("decl.mod"), "set S; set T; param n; param p{S}; param q{S}; param r{S}; param s{S}; param t{S};");
        Files.writeString(dir.resolve("other.dat"), "set T := u v w;");
        configure("{\"filesToParse\": [\"" + dir.resolve("decl.mod").toUri() + "\", \"" + dir.resolve("other.dat").toUri()
                + "\", \"" + dir.resolve("data.dat").toUri() + "\"]}");
        List<? extends TextEdit> edits = format(open("data.dat", """
                set S := a b c;
                param n := 3;
                param p := a 5;
                param q default 0 := a 1 b 2;
                param: r s :=
                  a 1 2
                  b 3 .
                  c 5 6;
                param: q s t :=
                  a 1 . .
                  b 3 4 5
                  c 6 . .;
                """));
        // A single value stays on the param line and the ';' moves to its own line. Multi-value
        // params become tables whose entries line up under the column labels. '.' entries are
        // kept.
        assertEquals("""
                set S := a b c;
                param n := 3;
                param p := a 5
                ;
                param     q default 0 :=
                      a   1
                      b   2
                ;
                param:     r   s :=
                       a   1   2
                       b   3   .
                       c   5   6
                ;
                param:     q   s   t :=
                       a   1   .   .
                       b   3   4   5
                       c   6   .   .
                ;
                """, edits.get(0).getNewText());
    }

    @Test
    void semanticTokensStayAfterFormatting() throws Exception {
        // The edit is not applied; the test checks that the server still returns tokens for the
        // open document after formatting.
        String uri = open("m.mod", "set S;\n");
        format(uri);
        // Per LSP each token is five numbers: line delta, start delta, length, type, modifiers. So
        // "set" at 0,0 with length 3, then S four columns on with length 1.
        assertEquals(List.of(0, 0, 3, 4, 0, 0, 4, 1, 2, 3),
                server.getTextDocumentService().semanticTokensFull(new SemanticTokensParams(doc(uri))).get().getData());
    }

    @Test
    void longSetListsWrapAtTheLineLimitAndErrorsGiveNoEdit() throws Exception {
        StringBuilder members = new StringBuilder();
        // Forty " memberN" entries make one line of a few hundred characters, far past the
        // 100-column limit.
        for (int i = 0; i < 40; i++)
            members.append(" member").append(i);
        Files.writeString(dir.resolve("decl.mod"), "set S;");
        configure("{\"filesToParse\": [\"" + dir.resolve("decl.mod").toUri() + "\"]}");
        String out = format(open("long.dat", "set S :=" + members + ";")).get(0).getNewText();
        String[] lines = out.split("\n");
        // The set must wrap onto several lines, each at most 100 characters, with continuation
        // lines indented by four spaces.
        assertTrue(lines.length > 3, out);
        for (String line : lines)
            assertTrue(line.length() <= 100, line);
        assertTrue(lines[1].startsWith("    member"), out);
        // A syntax error yields an empty edit list rather than a rewrite.
        assertFalse(format(open("bad.mod", "var x >= ;")).iterator().hasNext());
    }

    @Test
    void indexedProblemEnvironAndTableKeepTheirDeclarations() throws Exception {
        String out = formatted("indexed.mod", """
                set S; var x{S}; s.t. c{i in S}: x[i] >= 0;
                problem P{i in S}: x, c;
                environ F{S};
                table T{i in S} IN "x.csv": [a], x;
                """);
        // The table gets a space before its indexing and before the colon, and its double-quoted
        // file name becomes single-quoted.
        for (String part : List.of("problem P{i in S}: x, c;", "environ F{S};", "table T {i in S} IN 'x.csv' : [a], x;"))
            assertTrue(out.contains(part), out);
    }

    @Test
    void modelAndDataFilesKeepTheirKeywordAndOnlyABareDataOrModelSwitchesSection() throws Exception {
        Files.writeString(dir.resolve("t.mod"), "set S; set T;");
        Files.writeString(dir.resolve("u.mod"), "param n;");
        Files.writeString(dir.resolve("t.dat"), "set S := a b;");
        // After the bare "data;", "set S := c d;" is data. "model u.mod;" names a file, so per the
        // test name it does not switch back, and the following set is still data. The text comes
        // back unchanged.
        String out = formatted("run.run", "model t.mod;\ndata;\nset S := c d;\nmodel u.mod;\nset T := e f;\nmodel;\ndata t.dat;\n");
        assertEquals("model t.mod;\ndata;\nset S := c d;\nmodel u.mod;\nset T := e f;\nmodel;\ndata t.dat;\n", out);
        // Column 7 of "model t.mod;" lies inside the file name of the reopened copy, so completion
        // must list both files of the folder.
        assertTrue(server.getTextDocumentService().completion(new CompletionParams(doc(AMPLDoc.toVSCodeURI(dir.resolve("again-run.run").toUri().toString())), new Position(0, 7)))
                .get().getLeft().stream().map(CompletionItem::getLabel).toList().containsAll(List.of("'t.mod'", "'t.dat'")));
    }

    @Test
    void dataFileIsWrittenInDataSyntaxWithEveryStatementAndTheSubscriptOfAnIndexedSet() throws Exception {
        Files.writeString(dir.resolve("trans.mod"), "set ORIG; set DEST; set LINKS within ORIG cross DEST; set AREA{ORIG}; param limit{LINKS}; param T;"
                + "set M{ORIG, DEST}; set CITIES; param supply{CITIES} default 0; param demand{CITIES};");
        // again-d.dat, the name the formatted output is reopened under, is a scope file with
        // trans.mod, so the reparse sees these declarations.
        configure("{\"filesToParse\": [\"" + dir.resolve("trans.mod").toUri() + "\", \"" + dir.resolve("again-d.dat").toUri() + "\"]}");
        // Every statement ends up on its own line. The tuples (GARY,FRA) and (CLEV,LAN) are
        // written without parentheses, and the indexed set keeps its subscript [bands]. The
        // "param: CITIES:" form keeps its set name.
        assertEquals("param limit := GARY FRA 5\n;\nset LINKS := GARY FRA CLEV LAN;\nset AREA[bands] := east north;\nparam T := 3.5;\n"
                + "set M[GARY,FRA] := a b;\nparam supply default 5 := A 1\n;\nparam: CITIES: demand := B 2\n;\n",
                formatted("d.dat", "param limit := GARY FRA 5; set LINKS := (GARY,FRA) (CLEV,LAN); set AREA[bands] := east north; param T := 3.5;"
                        + "set M[GARY,FRA] := a b; param supply default 5 := A 1; param: CITIES: demand := B 2;"));
    }

    @Test
    void blockBranchesOfAnIfKeepTheirBraces() throws Exception {
        Files.writeString(dir.resolve("t.mod"), "param p; param q;");
        // A blank line follows the model command. Both branches keep their braces with four-space
        // bodies, and else starts its own line.
        assertEquals("model t.mod;\n\nif p > 2 then {\n    let p := 1;\n    let q := 2;\n}\nelse {\n    let q := 3;\n}\n",
                formatted("if.run", "model t.mod; if p > 2 then { let p := 1; let q := 2; } else { let q := 3; }"));
    }

    @Test
    void statementsKeepTheirKeywordOptionCommasAndRedirections() throws Exception {
        Files.writeString(dir.resolve("t.mod"), "var x; s.t. c: x >= 0;");
        String out = formatted("kw.run", """
                model t.mod;
                option solver cplex, presolve 0;
                unfix x; delete c; purge c; solexpand c;
                display x > out.txt; display x >> out.txt; solve > solve.log;
                """);
        // File names after > and >> are written in double quotes, and the comma-separated option
        // list stays one statement.
        for (String part : List.of("option solver cplex, presolve", "unfix x;", "delete c;", "purge c;", "solexpand c;",
                "display x > \"out.txt\";", "display x >> \"out.txt\";", "solve > \"solve.log\";"))
            assertTrue(out.contains(part), out);
    }

    @Test
    void fileCommandsAndTheCommandThatEndsTheInputKeepTheirKeyword() throws Exception {
        Files.writeString(dir.resolve("t.mod"), "param p;");
        // File names of remove, load and close come out double-quoted. The parenthesised include
        // expression keeps its parentheses with single-quoted strings, while commands drops the
        // quotes round t.mod.
        assertEquals("model t.mod;\nremove \"r.txt\";\nload \"f.dll\";\nclose \"o.txt\";\nclose;\ninclude ('t' & '.mod');\ncommands t.mod;\nquit;\n",
                formatted("f.run", "model t.mod; remove \"r.txt\"; load \"f.dll\"; close \"o.txt\"; close; include (\"t\" & \".mod\"); commands \"t.mod\"; quit;"));
        // Both runs reuse e.run; open rewrites the file and opens it again under the same URI.
        for (String end : List.of("exit;", "end;"))
            assertTrue(formatted("e.run", "model t.mod; " + end).endsWith(end + "\n"), end);
    }

    @Test
    void loopNamesAreWrittenOnTheLoopsAndTheirJumps() throws Exception {
        Files.writeString(dir.resolve("t.mod"), "param p;");
        String out = formatted("loop.run", """
                model t.mod;
                for outer {i in 1..3} { for {j in 1..3} { if i + j > 4 then break outer; } }
                repeat loop2 { let p := p + 1; if p > 3 then continue loop2; else continue; } until p > 10;
                """);
        // Loop names stay on for and repeat as well as on break and continue; "1..3" gains spaces
        // round the "..".
        for (String part : List.of("for outer {i in 1 .. 3} {", "break outer;", "repeat loop2 {", "continue loop2;", "continue;"))
            assertTrue(out.contains(part), out);
    }

    @Test
    void aQuitInABranchOrBlockIsKeptWithTheStatementsAfterIt() throws Exception {
        String out = formatted("quit.run", """
                param k default 0;
                if k > 1 then quit;
                if k > 1 then { quit; }
                for {i in 1..3} { if i > 2 then quit; let k := k + i; }
                display k;
                """);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // quit; each of the three must survive.
        assertEquals(3, out.split("quit;", -1).length - 1, out);
        for (String part : List.of("if k > 1 then {", "let k := k + i;", "display k;"))
            assertTrue(out.contains(part), out);
    }

    @Test
    void argumentsAndFileNamesBuiltByAnExpressionKeepTheirParentheses() throws Exception {
        String out = formatted("expr.run", """
                param n := 3;
                shell ("echo " & n); write ("bfile" & n); option log_file ("f" & n);
                display n > ("out" & n & ".txt"); printf "%d", n >> ("g" & n); solve > ("s" & n);
                """);
        // Strings inside the parenthesised expressions become single-quoted, and the parentheses
        // stay.
        for (String part : List.of("shell ('echo ' & n);", "write ('bfile' & n);", "option log_file ('f' & n);",
                "display n > ('out' & n & '.txt');", "printf '%d', n >> ('g' & n);", "solve > ('s' & n);"))
            assertTrue(out.contains(part), out);
    }

    @Test
    void statementsInALoopOrBranchStandAtTheIndentationOfTheirBlock() throws Exception {
        String out = formatted("indent.run", """
                param n default 3;
                var x{1..n} >= 0;
                for {i in 1..n} {
                  option solver cplex;
                  solve;
                  if i > 2 then { shell "echo done"; }
                  for {j in 1..n} { if j > i then break; let x[j] := i; }
                  reset data n;
                }
                """);
        // Whole lines are matched: four spaces inside the for body, eight inside the if block
        // within it.
        for (String line : List.of("    option solver cplex;", "    solve;", "        shell \"echo done\";", "    reset data n;"))
            assertTrue(out.lines().toList().contains(line), out);
        // The inner for's last statement is indented eight spaces; a blank line follows, then its
        // closing brace at four.
        assertTrue(out.contains("        let x[j] := i;\n\n    }\n"), out);
    }
}

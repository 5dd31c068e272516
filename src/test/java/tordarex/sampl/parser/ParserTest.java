/*
 * Runs `Parser` and `Sema` together over string sources and checks what reaches an AST consumer
 * and a diagnostics list. The consumer records declarations, top-level statements and data
 * callbacks as text. Each test shares one identifier table, `Sema` and `Parser`, so a model parse
 * declares names that a later parse with `isData` true fills with values. `Sema` gets the
 * temporary directory as its base, which lets include, remove and load name files written there.
 */
package tordarex.sampl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tordarex.sampl.Diagnostic;
import tordarex.sampl.Source;
import tordarex.sampl.Tuple;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.sema.EmptyASTConsumer;
import tordarex.sampl.sema.Sema;

/**
 * Parser and Sema joined as SimpleParser joins them.
 */
class ParserTest {

    final List<Diagnostic> diagnostics = new ArrayList<>();
    final List<Decl> decls = new ArrayList<>();
    final List<String> data = new ArrayList<>();
    final List<Stmt> stmts = new ArrayList<>();

    /**
     * Data callbacks are stored as "key k", a bare value, "key=value" or "default v", so tests can
     * match them as strings.
     */
    final EmptyASTConsumer consumer = new EmptyASTConsumer() {
        @Override
        public void onDecl(Decl decl) {
            decls.add(decl);
        }

        @Override
        public void onTopLevelStmt(Stmt stmt) {
            stmts.add(stmt);
        }

        @Override
        public void onKey(Object key) {
            data.add("key " + text(key));
        }

        @Override
        public void onData(Object val) {
            data.add(text(val));
        }

        @Override
        public void onData(Object key, Object val, int index) {
            data.add(text(key) + "=" + text(val));
        }

        @Override
        public void onDefaultData(Object val) {
            data.add("default " + text(val));
        }
    };

    /**
     * Tuples are joined by commas, and a Double with an integral value prints without a fraction,
     * so 3.0 gives "3" while 2.5 stays "2.5". Anything else goes through `String.valueOf`.
     */
    static String text(Object o) {
        if (o instanceof Tuple t) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < t.size(); i++)
                sb.append(i > 0 ? "," : "").append(text(t.get(i)));
            return sb.toString();
        }
        return o instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : String.valueOf(o);
    }

    @TempDir
    Path dir;
    final IdentifierTable ids = new IdentifierTable(true);
    /**
     * The lambda reads `dir` only when called, which is after JUnit has injected the temporary
     * directory.
     */
    final Sema sema = new Sema(diagnostics::add, consumer, ids, () -> dir.toString());
    final Parser parser = new Parser(sema, ids, diagnostics::add);

    /**
     * `isData` selects data-file parsing. The same parser is used for the model and then for the
     * data.
     */
    void parse(String text, boolean isData) throws Exception {
        parser.parse(Source.newStringSource("test.mod", text), isData);
    }

    static final String MODEL = """
            set S;
            set A dimen 2;
            param n integer > 0;
            param p{S} default 0;
            param q{i in S: i <> "x"} >= 0, default 1;
            var x{S} >= 0, <= 10;
            var y binary;
            var z{S} integer;
            minimize cost: sum{i in S} p[i] * x[i] + y;
            subject to cap{i in S}: x[i] + z[i] <= n;
            s.t. total: sum{i in S} x[i] >= 1;
            check: n >= 1;
            problem small: x, cap, cost;
            """;

    @Test
    void modelDeclarationsReachTheConsumerWithoutDiagnostics() throws Exception {
        parse(MODEL, false);
        assertEquals(List.of(), diagnostics);
        List<String> names = decls.stream().map(Decl::getName).toList();
        assertTrue(names.containsAll(List.of("S", "A", "n", "p", "q", "x", "y", "z", "cost", "cap", "total", "small")), names.toString());
        Decl cap = decls.stream().filter(d -> "cap".equals(d.getName())).findFirst().get();
        // The declaration range runs from the "subject to" keyword to the index of its closing
        // ';'.
        assertEquals(MODEL.indexOf("subject to"), cap.getStart());
        assertEquals(MODEL.indexOf(';', MODEL.indexOf("subject to")), cap.getEnd());
    }

    @Test
    void dataValuesReachTheConsumer() throws Exception {
        parse("set S; set T; param n; param p{S}; param a{S}; param b{S}; param m{S, T};", false);
        // In the `param:` table a '.' entry means no value, so b gets only "b=3" from row b and
        // nothing for the '.'.
        parse("""
                set S := a b c;
                set T := u v;
                param n := 3;
                param p default 0 := a 1 b 2.5;
                param: a b :=
                  a 1 2
                  b 3 .;
                param m (tr): a b :=
                  u 1 2
                  v 3 4;
                """, true);
        assertEquals(List.of(), diagnostics);
        // The transposed table keys entries by column then row. Row v under column a gives
        // "a,v=3", and row u under column b gives "b,u=2".
        assertTrue(data.containsAll(List.of("key a", "key c", "key v", "3", "default 0", "a=1", "b=2.5",
                "b=3", "a,v=3", "b,u=2")), data.toString());
        assertTrue(data.stream().noneMatch(s -> s.equals("b=.")), data.toString());
    }

    @Test
    void commandScriptParsesWithoutDiagnostics() throws Exception {
        Files.writeString(dir.resolve("other.run"), "display p;");
        parse("""
                set S; param p{S}; var x{S};
                option solver cplex;
                option presolve 0, display_precision 6;
                let p["a"] := 3;
                for {i in S} {
                  if p[i] > 1 then let p[i] := 0; else display i;
                }
                solve;
                display x, p;
                include "other.run";
                """, false);
        assertEquals(List.of(), diagnostics);
    }

    @Test
    void wrongTextGivesDiagnosticsAtTheirPositionAndParsingGoesOn() throws Exception {
        // Each bad line yields one diagnostic, and parsing continues far enough to declare last.
        parse("""
                param p := undeclared;
                var x >= ;
                var y $ >= 0;
                param s symbolic := 'open
                var last;
                """, false);
        List<String> at = diagnostics.stream().map(d -> d.getLineNumber() + ":" + d.getColumnNumber() + " " + d.getMessage()).toList();
        // Columns count from 1; "undeclared" starts at column 12 of its line.
        assertTrue(at.containsAll(List.of("1:12 'undeclared' is not declared", "2:10 Expected expression",
                "3:7 Unexpected character '$'", "4:21 Unterminated string")), at.toString());
        assertTrue(decls.stream().anyMatch(d -> "last".equals(d.getName())));
    }

    @Test
    void setTypesOfTheSameDimensionAreAssignableAndAlternatives() throws Exception {
        parse("set A dimen 2; set B dimen 2; param c; let A := B; let A := if c > 0 then A else B;", false);
        assertEquals(List.of(), diagnostics);
    }

    @Test
    void subscriptCountMessagesNameTheNeededCountFirst() throws Exception {
        // Each message names the declared subscript count first and the given count second.
        parse("set S; param p{S}; param q{S, S}; param r := p[1, 2]; param t := q[1];", false);
        assertEquals(List.of("p needs 1 subscripts, not 2", "q needs 2 subscripts, not 1"),
                diagnostics.stream().map(Diagnostic::getMessage).toList());
    }

    @Test
    void dataForANameThatIsNoParameterIsReportedAndParsingGoesOn() throws Exception {
        parse("set S; param demand{S};", false);
        // Data for q, qq and zz is reported once per name, while demand in the same table is still
        // accepted.
        parse("""
                param q := [GARY,*] FRA 1;
                param: qq demand := FRA 1 2;
                param zz := 5;
                """, true);
        assertEquals(List.of("'q' is not a parameter", "'qq' is not a parameter", "'zz' is not a parameter"),
                diagnostics.stream().map(Diagnostic::getMessage).toList());
    }

    @Test
    void dataAfterATransposedTableIsReadAsWrittenAndAPartialRowCountsTheMissingItems() throws Exception {
        parse("set ORIG; set DEST; set LINKS within ORIG cross DEST; param cost{ORIG, DEST}; param limit{LINKS};", false);
        // After the transposed table, `limit` reads its keys as written, giving "GARY,FRA=5". The
        // last line gives cost one key, CLEV, where a pair plus a value are needed, so 2 items are
        // reported missing.
        parse("""
                param cost (tr): GARY CLEV := FRA 39 27 LAN 11 12;
                param limit := GARY FRA 5;
                param zz := 5;
                param cost := GARY FRA 39 CLEV;
                """, true);
        assertTrue(data.containsAll(List.of("CLEV,FRA=27", "GARY,FRA=5")), data.toString());
        assertEquals(List.of("'zz' is not a parameter", "Expected 2 more item(s)"),
                diagnostics.stream().map(Diagnostic::getMessage).toList());
    }

    @Test
    void removeAndLoadNameFilesThatAreNotRead() throws Exception {
        // The file holds text the lexer would reject, so an empty diagnostics list shows remove
        // does not read it; the absent files raise nothing either.
        Files.writeString(dir.resolve("results.txt"), "not $ AMPL");
        parse("remove \"results.txt\"; remove \"absent.txt\"; load \"absent.dll\";", false);
        assertEquals(List.of(), diagnostics);
    }

    @Test
    void aQuitInABranchOrBlockDoesNotEndTheSource() throws Exception {
        // A quit inside a branch, a block or a loop body does not end the source, so each later
        // display of an undeclared name is still reported.
        parse("param k default 0; if k > 1 then quit; display zz1; if k > 1 then { quit; } display zz2;"
                + " for {i in 1..3} { if i > 2 then quit; let k := k + i; } display zz3;", false);
        assertEquals(List.of("'zz1' is not declared", "'zz2' is not declared", "'zz3' is not declared"),
                diagnostics.stream().map(Diagnostic::getMessage).toList());
    }

    @Test
    void andBindsTighterThanOrAndExactlyIsAnOperand() throws Exception {
        parse("set S; var x{S} binary; param k; s.t. c: k > 0 or k < 5 and k > 2;"
                + " s.t. d: k > 0 or exactly 1 {i in S} (x[i] = 1);", false);
        assertEquals(List.of(), diagnostics);
        ConstraintDecl c = (ConstraintDecl) decls.stream().filter(d -> "c".equals(d.getName())).findFirst().get();
        // OR at the top shows "k < 5 and k > 2" was grouped as the right operand.
        assertEquals(BinaryExpr.Kind.OR, ((BinaryExpr) c.getExpr()).getKind());
    }

    @Test
    void anInvalidReadIsReportedAndHandsOnNoNullStatement() throws Exception {
        // The first read gets an expression instead of a name, and the second uses '>' where '<'
        // is required.
        parse("param p; if p > 0 then read p + 1 < 'f.txt'; for {i in 1..2} read p > 'f.txt';", false);
        assertEquals(List.of("Invalid read argument", "Expected '<'"), diagnostics.stream().map(Diagnostic::getMessage).toList());
        // Every statement handed on can be written, the branch and the loop body too.
        stmts.forEach(s -> s.format(new StringBuilder()));
    }

    @Test
    void anIncludeInsideADataStatementReadsItsFile() throws Exception {
        Files.writeString(dir.resolve("more.dat"), "data;\nparam n := 4;\n");
        parse("set S; param n; param p{S};", false);
        // The included file starts with "data;" and sets n to 4, which must reach the consumer as
        // the value "4".
        parse("set S := a b; param p := include more.dat;", true);
        assertEquals(List.of(), diagnostics);
        assertTrue(data.contains("4"), data.toString());
    }
}

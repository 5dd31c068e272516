/*
 * Formats a model or data document into a single text edit for a language-server formatting
 * request. formatting() copies the client's indent settings and resets shared state, then calls
 * the processor's Format. During that call, the consumer callbacks onSourceSwitch, onDecl,
 * onTopLevelStmt and the data callbacks append to one StringBuilder, which MyVisitor also writes
 * into. Callbacks for sources other than the current document are dropped through thisFile.
 * Comments queued in MyTokenizerFormatter are written before the nodes that start after them, and
 * getFormattedText appends any that remain. The result replaces the whole document only when the
 * processor reported no errors.
 */
package tordarex;

import tordarex.sampl.Source;
import tordarex.sampl.Tuple;
import tordarex.sampl.ast.ASTVisitor;
import tordarex.sampl.ast.AllDiffExpr;
import tordarex.sampl.ast.BasicStmt;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.CallExpr;
import tordarex.sampl.ast.CheckDecl;
import tordarex.sampl.ast.CheckStmt;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.CompoundStmt;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.CountExpr;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.DoubleInequalityExpr;
import tordarex.sampl.ast.DropRestoreStmt;
import tordarex.sampl.ast.EmptyStmt;
import tordarex.sampl.ast.EnvironDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.FixStmt;
import tordarex.sampl.ast.ForStmt;
import tordarex.sampl.ast.IfStmt;
import tordarex.sampl.ast.ImplicationExpr;
import tordarex.sampl.ast.IndexDef;
import tordarex.sampl.ast.IndexedExpr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IntervalExpr;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.JumpStmt;
import tordarex.sampl.ast.LetStmt;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.Node;
import tordarex.sampl.ast.NumberOfExpr;
import tordarex.sampl.ast.NumericLiteral;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.OptionStmt;
import tordarex.sampl.ast.OutputStmt;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.PiecewiseLinearExpr;
import tordarex.sampl.ast.ProblemDecl;
import tordarex.sampl.ast.RangeExpr;
import tordarex.sampl.ast.ReadStmt;
import tordarex.sampl.ast.Reference;
import tordarex.sampl.ast.RepeatStmt;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SetLiteral;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.ast.StringLiteral;
import tordarex.sampl.ast.SubscriptExpr;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.SuffixExpr;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.TableIOStmt;
import tordarex.sampl.ast.UnaryExpr;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.format.Doc;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.sema.ASTConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

public class MyFormatter implements ASTConsumer {

    /**
     * Node that opened the current run of same-class nodes; checkFileSection compares against it
     * to decide where blank lines go.
     */
    private Node lastVisited;
    /**
     * The first node is only recorded. A node of the same class as lastVisited adds no blank line,
     * except that each further constraint gets one. A node of a different class gets a blank line
     * and becomes the new lastVisited. Example: param, param, var, subject to, subject to gives a
     * blank line before the var, one before the first constraint, and one before the second
     * constraint.
     */
    private void checkFileSection(Node node) {
        if (lastVisited == null) {
            lastVisited = node;
            return;
        }
        if (lastVisited.getClass().equals(node.getClass())) {
            if (lastVisited instanceof ConstraintDecl) {
                write("");
            }
            return;
        }
        write("");
        lastVisited = node;
    }
    /**
     * Indent unit for write, appendNL and Doc rendering. formatting() replaces it from the client
     * options, so four spaces is used only before the first request.
     */
    String tab = "    ";
    /**
     * Holds the comment queue read by the Write*Comments helpers; formatting() clears it before
     * each run.
     */
    MyTokenizerFormatter tokenizer = new MyTokenizerFormatter();
    public MyTokenizerFormatter tokenizer() { return tokenizer; }

    /**
     * currentDoc decides which source's callbacks are formatted in onSourceSwitch and supplies the
     * source text that the comment helpers slice.
     */
    public void setCurrentDoc(AMPLDoc doc) {
        Util.log("Current doc = "+doc.uri().toString());
        currentDoc = doc;
    }
    private AMPLDoc currentDoc;
    private final SimpleAMPLProcessor sap;
    private final MyVisitor visitor;
    /**
     * The visitor receives this same out builder, so visitor output and formatter output
     * interleave in call order. Field initializers run before the constructor body, so out is
     * already non-null here.
     */
    public MyFormatter(SimpleAMPLProcessor sap) {
        this.sap = sap;
        this.visitor = new MyVisitor(out);
    }
  
   
    /**
     * Comments still queued after the last node are flushed at the end of the text before it is
     * returned.
     */
    public String getFormattedText( ) {
        WriteRemainingComments();
        return out.toString(); 
    }

    private final StringBuilder out = new StringBuilder();
    /**
     * Number of tab units that write and appendNL put at the start of a line; visitor branches and
     * loop bodies raise it around their contents.
     */
    private int indentLevel = 0;

    private void indent() { indentLevel++; }
    private void dedent() { indentLevel--; }


    /**
     * Start column handed to Doc.render, measured in characters of the indent string. Example:
     * indentLevel 2 with a four-space tab gives 8, but with a tab character it gives 2.
     */
    private int getStartingIndex() {
        return tab.repeat(indentLevel).length();
    }
    /**
     * Renders a data value. A Tuple is written recursively: inside a data section its parts are
     * separated by spaces without brackets, elsewhere as "[a, b]". Non-numbers are written bare in
     * a data section unless they contain a space; everywhere else they are quoted. An integral
     * number is printed through a long, so 3.0 becomes "3" and 2.5 stays "2.5". NaN and infinite
     * values produce no text at all.
     */
    private StringBuilder appendObject(Object obj, StringBuilder sb) {
        if (obj instanceof Tuple) {
            String separator = " ";

            if (!visitor.inDataSection) {
                separator = ", ";
                sb.append("[");
            }
            Tuple t = (Tuple) obj;
            appendObject(t.get(0), sb);
            for (int i = 1; i < t.size(); ++i) {
                sb.append(separator);
                appendObject(t.get(i), sb);
            }
            if (!visitor.inDataSection) {
                sb.append("]");
            }
        } else if (!(obj instanceof Number)) {
            if (visitor.inDataSection && !String.valueOf(obj).contains(" "))
                sb.append(String.valueOf(obj));
            else
                sb.append("\"" + obj + "\"");
        } else {
            double d = ((Number) obj).doubleValue();
            // NaN and infinite values are not written
            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                // rint equals d only when d has no fractional part, which selects the long form.
                double f = Math.rint(d);
                if (d == f) {
                    sb.append((long) d);
                } else {
                    sb.append(d);
                }
            }
        }
        return sb;
    }
    private void appendObject(Object obj) {
        appendObject(obj, out);
    }
    private String objectToString(Object obj) {
        StringBuilder sb = new StringBuilder();
        appendObject(obj, sb);
        return sb.toString();
    }

    /**
     * Output primitives: appendns adds text as is, append adds one space before it, appendNL adds
     * indentation without ending the line, and write adds a full indented line ending in a
     * newline.
     */
    private void appendns(String text) {
        out.append(text);
    }
    private void append(String text) {
        out.append(" ").append(text); 
    }
    private void appendNL (String text) {
        out.append(tab.repeat(indentLevel)).append(text); 
    }
    private void write(String line) {
        out.append(tab.repeat(indentLevel)).append(line).append("\n");
    }
    /**
     * Resets the output buffer and the section tracking, so the first node of the next run gets no
     * leading blank line.
     */
    public void clearText() {
        out.setLength(0);
        lastVisited = null;
    }

    /**
     * Copied from the client's FormattingOptions on each formatting() call.
     */
    boolean trimFinalNewlines = false;
    boolean addFinalNewline = false;


    /**
     * Pipeline for one request. The tab becomes tabSize spaces when spaces are requested,
     * otherwise a single tab character. The buffer, the comment queue and the visitor's buffer are
     * cleared, and the current document and the data-section flag are set. Format then produces
     * the text. The edit covers position (0,0) up to line Integer.MAX_VALUE, so the whole document
     * is replaced. When the processor reports errors, the returned list is empty and the document
     * is left unchanged.
     */
    public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params, AMPLDoc target, Collection<AMPLDoc> docslist){
        FormattingOptions opt = params.getOptions();
        int tabsize = opt.getTabSize();
        if (opt.isInsertSpaces())
            tab = " ".repeat(tabsize);
        else
            tab = "\t";

        trimFinalNewlines = opt.isTrimFinalNewlines();
        addFinalNewline = opt.isInsertFinalNewline();

       
        clearText();
        tokenizer.clear();
        // visitor.out is the builder passed in the constructor, the same one as out.
        visitor.out.setLength(0);

        setCurrentDoc(target);
        // A data file starts in data-section mode, so tuples and strings are rendered in data
        // syntax until a "model;" statement switches it off.
        visitor.inDataSection = SimpleParser.isDatFile(target);
        sap.Format(currentDoc, docslist);

        // A final newline is added only to non-empty output that does not already end with one.
        if (addFinalNewline) {
            if (out.length() > 0) {
                if (!out.toString().endsWith("\n")) {
                    out.append("\n");                
                }
            }
        }

        List<TextEdit> edits = new ArrayList<>();
        // Errors are read after Format has run, so they reflect this formatting pass.
        if (sap.getErrors().size() == 0) {

            Position start = new Position(0, 0);
            Position end = new Position(Integer.MAX_VALUE, 0);
            Range range = new Range(start,end);
        
            TextEdit edit = new TextEdit(range,getFormattedText());
            edits.add(edit);
        }
        return  CompletableFuture.completedFuture(edits);
    }

   

    /**
     * Gate checked by every callback; only nodes from the document being formatted produce output.
     */
    Boolean thisFile = true;

    /*
        For real, the current doc hasnt been changed, this means that the onSourceSwitch
        needs to handle the source names matching the currentDoc name.
     */

    public void onSourceSwitch(Source s) {
        // Without a current document everything is formatted. Otherwise a source counts as this
        // file only when its name equals the document URI string, so included files produce no
        // output.
        if (currentDoc == null) {
            thisFile = true;
            return;
        }
        thisFile = currentDoc.uri().toString().equals(s.getName());
        Util.log("onSourceSwitch ("+thisFile.toString()+"): "+currentDoc.uri().toString());
    }

    
    /**
     * Each remaining comment becomes its own line at the current indentation, in queue order.
     */
    private void WriteRemainingComments() {
        while (!tokenizer.comments.isEmpty()) {
            MyTokenizerFormatter.MyComment comment = tokenizer.comments.poll();
            write(comment.msg);
        }
    }
    /**
     * Writes, in order, the queued comments whose end (position + length) lies strictly before the
     * node's start, stopping at the first that does not. Example: a comment at 10 with length 5
     * ends at 15, so it is written before a node starting at 16 but not before one starting at 15.
     */
    private void WriteEarlierComments(Node n) {
        while (!tokenizer.comments.isEmpty() && n.getStart() > tokenizer.comments.peek().position + tokenizer.comments.peek().length) {
            MyTokenizerFormatter.MyComment comment = tokenizer.comments.poll();
            write(comment.msg);
        }
    }
    /**
     * Scans the source text from the node's end to the start of the oldest queued comment. For
     * each newline found there, it appends that comment's text after a space on the current output
     * line and removes one comment from the queue.
     */
    private void WriteBeforeEndOfLineComments(Node n) {
        if (tokenizer.comments.size() == 0)
            return;

        MyTokenizerFormatter.MyComment c = tokenizer.comments.peek();
        int commentStart = c.position;
        int nodeEnd = n.getEnd();
        for (int i=nodeEnd; i<commentStart; i++) {
            if (currentDoc.contents.charAt(i)=='\n'){
                append(c.msg);
                tokenizer().comments.poll();
            }
        }
    }
    

    /**
     * When any queued comment starts strictly inside the declaration's span, the raw source slice
     * plus ";" is appended instead of formatted text, so the comment keeps its place. Comments at
     * the head of the queue that lie within the span, ends included, are then removed so they are
     * not written again. Returns whether the raw slice was written.
     */
    private boolean WriteIfInterleaved(Node d) {
        boolean wroteUnformatted = false;

        for (MyTokenizerFormatter.MyComment c : tokenizer.comments) {
            if (c.position > d.getStart() && c.position < d.getEnd()) {
                appendns(currentDoc.contents.substring(d.getStart(), d.getEnd())+";");
                wroteUnformatted = true;
                break;
            }
        }
        while ((!tokenizer.comments.isEmpty()) && d.getStart() <= tokenizer.comments.peek().position && d.getEnd() >= tokenizer.comments.peek().position) { 
            tokenizer.comments.poll(); 
        }
        return wroteUnformatted;
    }

    /**
     * The order matters: the section blank line comes first, then earlier comments, then the
     * interleaved check, which may emit the raw text. Only when it did not is sb filled by format
     * and written.
     */
    public void onDecl(Decl d)  {
        if (!thisFile)
            return;
     
        checkFileSection(d);
        WriteEarlierComments(d);
       
        boolean wroteUnformatted = WriteIfInterleaved(d);
       
        StringBuilder sb = new StringBuilder();
        if (!wroteUnformatted)
            d.format(sb);            
        
        // With an inline alias, only the trailing comment is appended after " # "; otherwise a
        // non-null alias is written as a " # " comment. Example: alias "x" adds " # x" to the
        // line.
        if (d.isAliasFormattedInline()) {
            if (d.getTrailingComment() != null) {
                sb.append(" # ");
                sb.append(d.getTrailingComment());
            }
        } else {
            if (d.getAlias() != null) { 
                sb.append(" # ");
                sb.append(d.getAlias());
            }
        }
        
        if (!wroteUnformatted) {
            // These five kinds are rendered by the visitor through Doc, which appends the trailing
            // comment itself, so sb and the alias text added above are not written for them.
            if (!(
                (d instanceof ConstraintDecl) || 
                (d instanceof ObjectiveDecl) || 
                (d instanceof VariableDecl) || 
                (d instanceof ParameterDecl) || 
                (d instanceof SetDecl)
                )) { 
                write(sb.toString());
            } else {
                d.accept(visitor);
            }
        }
    }
    
    /**
     * Empty statements return before checkFileSection, so they neither add blank lines nor change
     * lastVisited.
     */
    public void onTopLevelStmt(Stmt s) {
        if (!thisFile)
            return;
        if (s instanceof EmptyStmt)
            return;
        checkFileSection(s);
        WriteEarlierComments(s);
        s.accept(visitor);
    }

    @Override
    public void onSourcesEnd() {
    }

    /**
     * Set and subscript for the next data block. onKey writes the "set" header once and then nulls
     * setData; formatData uses it for a "param:" header; onDataEnd clears both.
     */
    SetDecl setData;
    Object key;

    @Override
    public void onDataStart(SetDecl decl, Object key) {
        if (!thisFile)
            return;
        this.setData = decl;
        this.key = key;
    }

    /**
     * Finishes a data statement. formatData must run before the reset because it reads setData,
     * currentDefault, colNames and rows. The closing ";\n" also ends the set lists written by
     * onKey and the scalar assignments written by onData, none of which end their line.
     */
    @Override
    public void onDataEnd() {
        if (!thisFile)
            return;
        // The last row is only added here, because rows are otherwise completed when the next key
        // arrives. It is padded as those are.
        if (currentRow != null) {
            for (int i=currentRow.size(); i<nDataSpecs+1; ++i)
                currentRow.add(null);
            rows.add(currentRow);
            currentRow = null;
        }
        formatData();
        colNames.clear();
        rows.clear();
        currentRow = null;
        setData = null;
        key = null;
        currentDefault = null;
        appendns(";\n");

    }

    /**
     * inData marks a tabular block between onDataStart(Decl[]) and formatData. inScalarData marks
     * that the next onData value completes "param x := ". nDataSpecs is the number of
     * declarations, so every row has nDataSpecs + 1 cells including the key.
     */
    boolean inData = false;
    boolean inScalarData = false;
    int nDataSpecs = 0;

    /**
     * colNames holds the set label ("S:" or "") at index 0, then one name per declaration. Each
     * row is the key followed by one value per declaration, with null for a missing value, which
     * is printed as ".".
     */
    private List<String> colNames = new ArrayList<>();
    private List<List<Object>> rows = new ArrayList<>();
    private List<Object> currentRow = null;
    Object currentDefault;

    /**
     * Returns n copies of ch, or "" when n is zero or negative. Example: rep(' ', 3) is three
     * spaces.
     */
    private static String rep(char ch, int n) {
        if (n <= 0)
            return "";
        char[] arr = new char[n];
        Arrays.fill(arr, ch);
        return new String(arr);
    }

    /**
     * A single declaration without indexing writes "param x := " (or "var x := ") at once and
     * leaves inData false. Otherwise the column headers are collected. Example: decls a and b with
     * set S give colNames ["S:", "a", "b"].
     */
    @Override
    public void onDataStart(Decl[] decls) {
        if (!thisFile)
            return;
        if (decls.length == 1 && decls[0].getIndexing() == null) {
            inScalarData = true;
            appendns(decls[0] instanceof VariableDecl ? "var " : "param ");
            appendns(decls[0].getName());
            appendns(" := ");
            return;
        }
        inData = true;
        nDataSpecs = decls.length;
        colNames.add(setData != null ? setData.getName() + ":" : ""); 
        for (Decl decl: decls)
            colNames.add(decl.getName());
    }

    /**
     * Only non-tabular blocks use keys here, as set members. The first key writes "set NAME[sub]
     * :=" and clears setData, so later keys are only appended. In a tabular block keys arrive with
     * onData instead.
     */
    @Override
    public void onKey(Object key) {
        if (!thisFile)
            return;
        if (!inData) {
            if (setData != null) {
                String indexing = "";
                if (setData.getIndexing() != null && this.key != null) {
                    // The positions of a subscript are separated by commas, also in a data section.
                    Tuple t = this.key instanceof Tuple ? (Tuple) this.key : new Tuple(new Object[] { this.key });
                    // Example: key Tuple (1, "a") in a data section gives "[1,a]"; a non-tuple key
                    // 3 is wrapped and gives "[3]".
                    StringJoiner subscript = new StringJoiner(",", "[", "]");
                    for (int i = 0; i < t.size(); i++)
                        subscript.add(objectToString(t.get(i)));
                    indexing = subscript.toString();
                }

                appendns("set " + setData.getName() + indexing + " :=");
                setData = null;
            }
            appendDataElement(objectToString(key));
        }
    }

    /**
     * The current line length is counted from the last newline; lastIndexOf returns -1 when there
     * is none, so the whole buffer counts. When a space plus the element would exceed
     * MAXLINELENGTH, the element starts a new line indented by one tab. Example: a 95-character
     * line and a 6-character element give 102 > 100, so it wraps.
     */
    private void appendDataElement(String elementText) {
        // Determine if we need to wrap the line
        int lastNewline = out.lastIndexOf("\n");
        int currentLineLength = out.length() - lastNewline - 1;

        if (currentLineLength > 0) {
            if (currentLineLength + 1 + elementText.length() > visitor.MAXLINELENGTH) {
                out.append("\n").append(tab);
            } else {
                out.append(" ");
            }
        } else {
            out.append(" ");
        }
        out.append(elementText);
    }

    /**
     * Only completes a scalar assignment begun in onDataStart. Clearing the flag makes any further
     * value in the block ignored.
     */
    @Override
    public void onData(Object value) {
        if (!thisFile)
            return;
        if (inScalarData) {
            appendObject(value);
            inScalarData = false;
        }
    }

    /**
     * Stored until formatData, which adds it to the header as "default v".
     */
    @Override
    public void onDefaultData(Object value) {
        if (!thisFile)
            return;
        currentDefault = value;
    }

    /**
     * Consecutive calls with the same key fill one row. A new key pads the finished row to
     * nDataSpecs + 1 cells and stores it. The value goes into cell index + 1, and padding fills
     * skipped cells with null. Example: row [k] with index 2 gives padding 2 - 1 + 1 = 2, so [k,
     * null, null, v]. Row [k, v0] with index 1 gives padding 0, so [k, v0, v1].
     */
    @Override
    public void onData(Object key, Object value, int index) {
        if (!thisFile)
            return;
        if (currentRow == null) {
            currentRow = new ArrayList<>();
            currentRow.add(key);
        } else if (key != currentRow.get(0)) {
            for (int i=currentRow.size(); i<nDataSpecs+1; ++i)
                currentRow.add(null);
            rows.add(currentRow);
            currentRow = new ArrayList<>();
            currentRow.add(key);
        }
        int padding = index-currentRow.size()+1;
        for (int i=0; i<padding; ++i)
            currentRow.add(null);
        currentRow.add(value);
    }
    
    /**
     * One declaration with one row collapses to a single line. Example: p with row [1, 5] gives
     * "param p := 1 5", or "param: S: p := 1 5" when a set is pending, since colNames[0] already
     * ends in ":". Otherwise a table is built: each column's width is the longest of its header
     * and its cells, with null counted as ".".
     */
    private void formatData() {
        if (!inData)
            return;

        // Special case: single param with single value
        if (nDataSpecs == 1 && rows.size() == 1) {
            String dflt = currentDefault != null ? " default " + objectToString(currentDefault) : "";
            write((setData != null ? "param: " + colNames.get(0) + " " : "param ") + colNames.get(1) + dflt
                    + " := " + objectToString(rows.get(0).get(0)) + " " + objectToString(rows.get(0).get(1)));
            inData = false;
            return;
        }

        int cols = colNames.size();
        int[] widths = new int[cols];

        // Compute column widths using header names
        for (int c = 0; c < cols; c++) {
            widths[c] = Math.max(widths[c], colNames.get(c) == null ? 0 : colNames.get(c).length());
        }

        for (List<Object> row : rows) {
            for (int c = 0; c < cols; c++) {
                String s = (row.get(c) == null) ? "." : objectToString(row.get(c));  
                widths[c] = Math.max(widths[c], s.length());
            }
        }

        // "param " is used only for one declaration without a set; otherwise "param: ".
        String label = (setData == null && nDataSpecs <= 1) ? "param " : "param: ";
        String gap = "   ";

        StringBuilder header = new StringBuilder();
        header.append(label);

        if (this.setData != null) {
            String name = colNames.get(0);
            header.append(String.format ("%-" + widths[0] + "s", name));
        } else {
            header.append(rep(' ', widths[0]));
        }

        if (cols > 1)
            header.append(gap);

        // Remaining columns
        for (int c = 1; c < cols; c++) {
            String name = colNames.get(c);
            header.append(String.format ("%-" + widths[c] + "s", name));
            if (c < cols - 1)
                header.append(gap);
        }

        if (currentDefault != null) {
            header.append(" default ").append(objectToString(currentDefault));
        }

        header.append(" :=");

        write(header.toString());
 
        // Rows are indented by the label's length, so each key sits under column 0 and each value
        // starts in its header's column. Example: decls a and b with rows [1, 10, 2] give "param:
        // a    b :=" above "       1   10   2".
        String rowPrefix = rep (' ', label.length());

        // Print data rows
        for (List<Object> row : rows) {
            StringBuilder line = new StringBuilder();
            line.append(rowPrefix);

            // Leading key directly under set name
            line.append(String.format("%-" + widths[0] + "s", row.get(0) != null ? objectToString(row.get(0)) : "."));

            if (cols > 1)
                line.append(gap);

            for (int c = 1; c < cols; c++) {
                line.append(String.format("%-" + widths[c] + "s", row.get(c) != null ? objectToString(row.get(c)) : "."));
                if (c < cols - 1)
                    line.append(gap);
            }

            write(line.toString());
        }
        inData = false;
    }

    // Collects the comments reported by the tokenizer, in source order
    public class MyTokenizerFormatter extends MyTokenizer {
        MyComment current;

        public class MyComment {
            public String msg;
            public int position;
            public int length;
        }

        Queue<MyComment> comments = new LinkedList<>();

        /**
         * A COMMENT token opens a pending record with its position and length; it is queued only
         * when getComment supplies the text. Other token kinds are ignored.
         */
        @Override
        public void token(TokenKind kind, int position, int length) {
            if (kind != TokenKind.COMMENT)
                return;
            current = new MyComment();
            current.position = position;
            current.length = length;
        }

        /**
         * Requires a preceding token call for a COMMENT, since it fills the pending record; with
         * none, current is null.
         */
        @Override
        public void getComment(String msg) {
            current.msg = msg;
            comments.add(current);
        }

        /**
         * Drops the pending record and the queue so comments from an earlier run do not reach the
         * next document.
         */
        @Override
        public void clear() {
            current = null;
            comments.clear();
        }
    }
   
    public class MyVisitor implements ASTVisitor {
      
        StringBuilder out;
      
        MyVisitor( StringBuilder out) {
            this.out = out;
        }
    
        public void visit(CountExpr node) {
            
        }
        public void visit(NumericLiteral node) {
            append(String.valueOf(node.getValue()));
        }
        
        /**
         * Inside an option or include, a string without spaces or '=' is written bare. Example: x
         * stays x, but "a b" is quoted. Elsewhere strings are always quoted.
         */
        public void visit(StringLiteral node) {
            if (isOptionstmt) {
                if ((!node.getValue().contains(" ")) && (!node.getValue().contains("="))) {
                    append(node.getValue());
                    return;
                }
            }
            append("\"" + node.getValue() + "\"");
        }
      
    
        public void visit(SetLiteral node) {
            
        }
        /**
         * Writes only the identifier's name after a space.
         */
        public void visit(Reference node) {
            append(node.getIdentifier().getName());
        }
    
        public void visit(IndexDef node) {
            
        }
    
        public void visit(SubscriptExpr node) {
            
        }
    
        public void visit(SuffixExpr node) {
            
        }
    
        public void visit(CallExpr node) {
            
        }
    
        public void visit(ParenExpr node) {
            // An argument or file name built by an expression keeps the parentheses it needs.
            out.append(" ");
            node.format(out);
        }
    
        public void visit(UnaryExpr node) {
            
        }
    
    
        public void visit(BinaryExpr node) {
            
        }
    
            public void visit(RangeExpr node) {
            
        }
    
        public void visit(IntervalExpr node) {
            
        }
    
        public void visit(IteratedExpr node) {
            
        }
    
        public void visit(IndexedExpr node) {
            
        }
    
        public void visit(Indexing node) {
            
        }
    
        public void visit(ConditionalExpr node) {
            
        }
    
        public void visit(DoubleInequalityExpr node) {
            
        }
    
        public void visit(PiecewiseLinearExpr node) {
            
        }
    
        public void visit(NetExpr node) {
            
        }
    
        public void visit(NumberOfExpr node) {
            
        }
    
        @Override
        public void visit(ImplicationExpr expr) {
            // Rendered with a closing ";" and no trailing comment, since no declaration is passed.
            Doc doc = Doc.concat(expr.toDoc(), Doc.text(";"));
            writeRenderedDoc(doc, MyFormatter.this.getStartingIndex(), null);
        }
        
        @Override
        public void visit(SetDecl node) {
            // Set, param and var declarations are rendered as Doc at the current indentation, with
            // the declaration's trailing comment appended to the last line.
            writeRenderedDoc(node.toDoc(), MyFormatter.this.getStartingIndex(), node);
        }
    
        @Override
        public void visit(ParameterDecl node) {
            writeRenderedDoc(node.toDoc(), MyFormatter.this.getStartingIndex(), node);
        }
        @Override
        public void visit(VariableDecl node) {
            writeRenderedDoc(node.toDoc(), MyFormatter.this.getStartingIndex(), node);
        }
        /**
         * Appends " # " and the trailing comment when one exists; the alias is not used here.
         */
        private void appendTrailingComment(Decl node, StringBuilder sb) {
            if (node.getTrailingComment() != null) {
                sb.append(" # ");
                sb.append(node.getTrailingComment());
            }
        }

        /**
         * Width limit shared by Doc rendering and by the line wrapping of set members in
         * appendDataElement.
         */
        final int MAXLINELENGTH = 100;

        @Override
        public void visit(ConstraintDecl node) {
            // A constraint flagged as a node uses the "node" keyword instead of "subject to".
            writeKeywordExprStatement(node.isNode() ? "node " : "subject to ", node, node.getExpr());
        }

        @Override
        public void visit(ObjectiveDecl node) {
            writeKeywordExprStatement(node.isMaximization() ? "maximize " : "minimize ", node, node.getExpr());
        }

        /**
         * Builds keyword plus name and indexing. Without an expression this is "keyword name;".
         * With one, ":" is followed by a Doc.line() and the expression inside Doc.indent, so
         * Doc.render decides the line layout, and ";" closes it.
         */
        private void writeKeywordExprStatement(String keyword, Decl node, Expr expr) {
            Doc header = Doc.concat(
                Doc.text(keyword),
                node.nameAndIndexingDoc()
            );
            Doc doc;
            if (expr == null) {
                doc = Doc.concat(header, Doc.text(";"));
            } else {
                doc = Doc.concat(
                    header,
                    Doc.text(":"),
                    Doc.indent(Doc.concat(Doc.line(), expr.toDoc())),
                    Doc.text(";")
                );
            }
            writeRenderedDoc(doc, MyFormatter.this.getStartingIndex(), node);
        }

        /**
         * Splitting with limit -1 keeps a trailing empty piece, so a rendered text ending in a
         * newline yields one more, empty line. Each piece goes through write, which adds the
         * current indentation. Only the last piece gets the trailing comment. Example: "a\nb"
         * gives two lines, with the comment after "b".
         */
        private void writeRenderedDoc(Doc doc, int startColumn, Decl commentSource) {
            String rendered = doc.render(MAXLINELENGTH, startColumn, tab);
            String[] lines = rendered.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                StringBuilder line = new StringBuilder(lines[i]);
                if (i == lines.length - 1 && commentSource != null) {
                    appendTrailingComment(commentSource, line);
                }
                write(line.toString());
            }
        }
    
    
        public void visit(ProblemDecl node) {
            
        }
    
    
        public void visit(CheckDecl node) {
        }
    
    
        public void visit(TableDecl node) {
        }
    
    
        public void visit(SuffixDecl suffixDecl) {
            
        }
    
    
        public void visit(EnvironDecl node) {
            
        }
    
    
        public void visit(ColGroup node) {
            
        }

        @Override
        public void visit(EmptyStmt node) {
            // Reached for empty statements inside compound bodies; top-level ones are skipped in
            // onTopLevelStmt.
            MyFormatter.this.write(";");        
        }

        /**
         * Read by appendObject; set by formatting() from the file type and by bare data and model
         * statements.
         */
        boolean inDataSection = false;

        @Override
        public void visit(BasicStmt node) {
            // A bare "data;" or "model;" switches inDataSection, which changes how appendObject
            // prints tuples and strings in later output; one that names a file does not.
            if (node.getFilename() == null) {
                if (node.getKind() == BasicStmt.Kind.DATA)
                    inDataSection = true;
                if (node.getKind() == BasicStmt.Kind.MODEL)    
                    inDataSection = false;
            }

            MyFormatter.this.checkFileSection(node);
            MyFormatter.this.WriteEarlierComments(node);

            // The keyword is the lower-cased kind name, for example SOLVE gives "solve". The parts
            // that follow are appended with leading spaces, and ";\n" closes the line.
            MyFormatter.this.appendNL (node.getKind().name().toLowerCase());
            
            if  (node.getKind() == BasicStmt.Kind.RESET) {
                // optional argument
                if (node.getArg() != null) {
                    // The argument of a reset is treated as a Reference. "reset data" is followed
                    // by the names of the listed parameters, for example "reset data p q;".
                    String resetType = ((Reference)node.getArg()).getIdentifier().getName();
                    MyFormatter.this.append(resetType);

                    if (resetType.equals("data")) {
                        if (node.getResetDataParams() != null) {
                            for (Expr ref : node.getResetDataParams()) {
                                MyFormatter.this.append(ref.getTarget().getName());
                            }
                        }
                    }
                }
            } else {
                if (node.getArg() != null) {
                    // Raising isOptionstmt lets a plain file name be written bare by
                    // visit(StringLiteral). It is lowered again afterwards so later strings stay
                    // quoted.
                    boolean isIncludeFilename = node.isInclude();
                    if (isIncludeFilename)
                        isOptionstmt = true;

                    // A file name built by concatenation is written in the parentheses it needs.
                    if (node.getArg() == node.getFilename() && !(node.getArg() instanceof StringLiteral)) {
                        MyFormatter.this.append("(");
                        node.getArg().format(out);
                        MyFormatter.this.appendns(")");
                    } else
                        node.getArg().accept(this);
                    
                    if (isIncludeFilename)
                        isOptionstmt = false;
                }
                // Only solve redirects its output; an include's file name is its argument.
                if (node.getKind() == BasicStmt.Kind.SOLVE && node.getFilename() != null) {
                    MyFormatter.this.append(">");
                    node.getFilename().accept(this);
                }
            }
            MyFormatter.this.appendns (";\n");
        }

        /**
         * Raised during option statements and include arguments; read by visit(StringLiteral).
         */
        boolean isOptionstmt = false;

        @Override
        public void visit(OptionStmt node) {
            // Each Option adds a leading space and the options are joined by ",". Example:
            // "option" + " a" + " 1" + "," + " b" + " x" gives "option a 1, b x;", followed by a
            // blank line.
            MyFormatter.this.WriteEarlierComments(node);

            MyFormatter.this.appendNL ("option");
            isOptionstmt = true;
            for (int i = 0; i < node.getOptions().size(); i++) {
                if (i > 0)
                    MyFormatter.this.appendns(",");
                node.getOptions().get(i).accept(this);
            }
            isOptionstmt = false;
            MyFormatter.this.appendns(";\n\n");
        }

        @Override
        public void visit(CheckStmt node) {
            MyFormatter.this.WriteEarlierComments(node);
            MyFormatter.this.write("check;");
        }

        @Override
        public void visit(LetStmt node) {
            MyFormatter.this.WriteEarlierComments(node);

            // Written on one line as "let", optional indexing, left side, " := " and right side,
            // each rendered by its own format.
            StringBuilder sb = new StringBuilder();
            sb.append("let ");
            if (node.getIndexing() != null)
                node.getIndexing().format(sb);              
            node.getLHS().format(sb);

            sb.append(" := ");

            node.getRHS().format(sb);
            sb.append(";");
            MyFormatter.this.write(sb.toString());
        }

        @Override
        public void visit(FixStmt node) {
            MyFormatter.this.WriteEarlierComments(node);
            StringBuilder sb = new StringBuilder();
            sb.append(node.isFix() ? "fix " : "unfix ");
            if (node.getIndexing() != null)
                node.getIndexing().format(sb);
            node.getLHS().format(sb);
            if (node.getRHS() != null) {
                sb.append(" := ");
                node.getRHS().format(sb);
            }
            sb.append(";");
            MyFormatter.this.write(sb.toString());
        }
        
        /**
         * The then branch gets the "if ... then" head line. An else branch gets a separate head
         * line, "else" or "else {". Example: with block branches the output is "if c then {",
         * body, "}", "else {", body, "}".
         */
        @Override
        public void visit(IfStmt node) {
            MyFormatter.this.WriteEarlierComments(node);
            StringBuilder sb = new StringBuilder();
            sb.append("if ");
            node.getCondition().format(sb); 
            sb.append(" then");
            writeBranch(sb.toString(), node.getThen());
            if (node.getElse() != null)
                writeBranch("else", node.getElse());
        }

        /**
         * Writes the head line and the branch one level deeper. A branch that is a block keeps its
         * braces.
         */
        private void writeBranch(String head, Node branch) {
            // indent and dedent surround accept so every line written by the branch is one level
            // deeper. A non-block branch is written without braces.
            boolean isBlock = branch instanceof CompoundStmt;
            MyFormatter.this.write(isBlock ? head + " {" : head);
            MyFormatter.this.indent();
            branch.accept(this);
            MyFormatter.this.dedent();
            if (isBlock)
                MyFormatter.this.write("}");
        }

        @Override
        public void visit(ForStmt node) {
            MyFormatter.this.WriteEarlierComments(node);
            StringBuilder sb = new StringBuilder();
            sb.append("for");
            // A named loop writes its name between "for" and the indexing.
            if (node.getContext().getName() != null)
                sb.append(" ").append(node.getContext().getName().getName()).append(" ");
            node.getIndexing().format(sb);
            sb.append(" {");
            MyFormatter.this.write(sb.toString());

            MyFormatter.this.indent();
            node.getBody().accept(this);

            // After dedent, appendns("\n") adds a newline and the closing brace is written at the
            // loop's own level.
            MyFormatter.this.dedent();
            MyFormatter.this.appendns("\n");
            MyFormatter.this.write("}");
        }

        @Override
        public void visit(RepeatStmt node) {
            MyFormatter.this.WriteEarlierComments(node);
            StringBuilder sb = new StringBuilder();
            sb.append("repeat"); 
            if (node.getContext().getName() != null)
                sb.append(" ").append(node.getContext().getName().getName());
            // A precondition goes into the head ("repeat while c {"). A postcondition follows the
            // closing brace ("} until c;"), and only then does the closing line get a ";".
            if (node.getPrecondition() != null) {
                sb.append(node.getPrecondition().until ? " until " : " while ");
                node.getPrecondition().expr.format(sb);
            }
            sb.append(" {");
            MyFormatter.this.write(sb.toString());  

            MyFormatter.this.indent();
            node.getBody().accept(this);
            MyFormatter.this.dedent();
            StringBuilder closing = new StringBuilder("}");
            if (node.getPostcondition() != null) {
                closing.append(node.getPostcondition().until ? " until " : " while ");
                node.getPostcondition().expr.format(closing);
                closing.append(";");
            }
            MyFormatter.this.write(closing.toString());
        }

        @Override
        public void visit(JumpStmt node) {
            // Example: a break with loop name L gives "break L;", and a continue without one gives
            // "continue;".
            MyFormatter.this.write((node.isBreak() ? "break" : "continue")
                    + (node.getLoopName() != null ? " " + node.getLoopName().getName() : "") + ";");
        }

        @Override
        public void visit(CompoundStmt node) {
            // Comments are written before each inner statement. The braces come from the caller,
            // such as writeBranch; MyFormatter.this.visitor is this same visitor.
            for (Stmt st : node.getStmts()) { 
                MyFormatter.this.WriteEarlierComments(st);
                st.accept(MyFormatter.this.visitor); 
            }
        }

        @Override
        public void visit(OutputStmt node) {
            // Format subcommand
            switch (node.getKind()) {
            // Each keyword carries its own trailing space and starts an indented line. A kind not
            // listed writes no keyword.
            case DISPLAY: MyFormatter.this.appendNL("display "); break;
            case EXPAND:  MyFormatter.this.appendNL("expand "); break;
            case PRINT:   MyFormatter.this.appendNL("print "); break;
            case PRINTF:  MyFormatter.this.appendNL("printf "); break;
            case XREF:    MyFormatter.this.appendNL("xref "); break;
            case DELETE:  MyFormatter.this.appendNL("delete "); break;
            case PURGE:   MyFormatter.this.appendNL("purge "); break;
            case SOLEXPAND: MyFormatter.this.appendNL("solexpand "); break;
            default: break;
            }

            // Format indexing
            if (node.getIndexing() != null)
                node.getIndexing().format(out);

            // Format arglist
            boolean firstArg = true;
            // Arguments are written directly into the buffer, separated by ", ".
            for (Expr expr : node.getArgs()) {
                if (!firstArg)
                    out.append(", ");
                firstArg = false;
                expr.format(out);
            }

            if (node.getFilename() != null) {
                // ">>" is used when appending to the file and ">" otherwise; the file name is
                // visited so its string follows the quoting rules.
                MyFormatter.this.append(node.isAppending() ? ">>" : ">");
                node.getFilename().accept(this);
            }

            MyFormatter.this.appendns(";\n");
        }

        @Override
        public void visit(ReadStmt node) {
            MyFormatter.this.WriteEarlierComments(node);
            StringBuilder sb = new StringBuilder();
            // Produces "read", optional indexing, comma-separated arguments and " < file;" on one
            // line.
            sb.append("read ");
            if (node.getIndexing() != null)
                node.getIndexing().format(sb);
            boolean firstArg = true;
            for (Expr arg : node.getArgs()) {
                if (!firstArg)
                    sb.append(", ");
                firstArg = false;
                arg.format(sb);
            }
            if (node.getFilename() != null) {
                sb.append(" < ");
                node.getFilename().format(sb);
            }
            sb.append(";");
            MyFormatter.this.write(sb.toString());
        }

        @Override
        public void visit(TableIOStmt node) {
            MyFormatter.this.WriteEarlierComments(node);
            StringBuilder sb = new StringBuilder();
            // Produces "read table T;" or "write table T;".
            sb.append(node.isWrite() ? "write table " : "read table ");
            node.getReference().format(sb);
            sb.append(";");
            MyFormatter.this.write(sb.toString());
        }

        @Override
        public void visit(Option node) {
            // A problem-qualified option is written as "P.name".
            MyFormatter.this.append((node.getProblem() != null ? node.getProblem().getName() + "." : "") + node.getName());

            // The value goes through accept so StringLiteral sees isOptionstmt. An option shown
            // without a value ("option solver;") has none.
            if (node.getValue() != null)
                node.getValue().accept(this);
        }


        @Override
        public void visit(DropRestoreStmt dropRestoreStmt) {
            StringBuilder sb = new StringBuilder();
            sb.append(dropRestoreStmt.isDrop() ? "drop " : "restore ");
            // The indexing is followed by a space before the constraint reference, for example
            // "drop {i in I} c;".
            if (dropRestoreStmt.getIndexing() != null) {
                dropRestoreStmt.getIndexing().format(sb);
                sb.append(" ");
            }
            dropRestoreStmt.getLHS().format(sb);
            sb.append(";");
            MyFormatter.this.write(sb.toString());
        }

        @Override
        public void visit(AllDiffExpr node) {
            
        }
      
    }
}

/*
 * Holds the output and housekeeping statements, such as display, print, printf, delete and purge,
 * each with an optional indexing, a list of arguments and an optional output file. format writes
 * the keyword for the kind, then the indexing, the arguments and any redirection, ending with a
 * semicolon.
 */
package tordarex.sampl.ast;

import java.util.List;

public class OutputStmt extends Stmt
{
    public enum Kind { DISPLAY, EXPAND, PRINT, PRINTF, XREF, DELETE, PURGE, SOLEXPAND }
    private Kind kind;
    private Indexing indexing;
    private List<Expr> args;
    /**
     * filename is null when there is no redirection; append only matters when a filename is
     * present.
     */
    private Expr filename;
    private boolean append;

    public OutputStmt (int start, int end, Kind kind, Indexing indexing,
                       List<Expr> args, Expr filename, boolean append)
    {
        super (start, end);
        this.kind = kind;
        this.indexing = indexing;
        this.args = args;
        this.filename = filename;
        this.append = append;
    }

    public Kind getKind() { return kind; }
    public Indexing getIndexing() { return indexing; }
    public List<Expr> getArgs() { return args; }
    public Expr getFilename() { return filename; }
    public boolean isAppending() { return append; }

    @Override
    public void accept (ASTVisitor visitor)
    {
        visitor.visit (this);
    }

    @Override
    public void format (StringBuilder sb)
    {
        // Each kind writes its own lower-case keyword followed by one space, so a kind added to
        // the enum but missing here would print no keyword.
        switch (kind) 
        {
            case DISPLAY: sb.append ("display "); break;
            case EXPAND:  sb.append ("expand ");  break;
            case PRINT:   sb.append ("print ");   break;
            case PRINTF:  sb.append ("printf ");  break;
            case XREF:    sb.append ("xref ");    break;
            case DELETE:  sb.append ("delete ");  break;
            case PURGE:   sb.append ("purge ");   break;
            case SOLEXPAND: sb.append ("solexpand "); break;
        }

        // The indexing comes right after the keyword, and the arguments follow with no added
        // space, through the shared Expr.formatList.
        if (indexing != null)
            indexing.format (sb);
        Expr.formatList (sb, args);
        if (filename != null) 
        {
            // append chooses " >> " over " > ", so a print with filename f writes "print ... >>
            // f;" when appending and "print ... > f;" otherwise.
            sb.append (append ? " >> " : " > ");
            filename.format (sb);
        }
        sb.append (";");
    }
}

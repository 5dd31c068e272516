package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

public class IteratedExpr extends Expr
{
    /**
     * Each constant's lower-cased name is the keyword that gets printed, so renaming a constant
     * changes the output text.
     */
    public enum Kind     { SUM, PROD, MIN, MAX, UNION, EXISTS, FORALL, SETOF, 
                           COUNT, ATMOST, ATLEAST, EXACTLY, DIFF, INTERSECT, SYMDIFF }
    private Kind kind;
    private Indexing indexing;
    private Expr arg;
    private Expr countForCounting;
    
    public IteratedExpr (int start, Type type, Kind kind, Indexing indexing, Expr arg)
    {
        // The span ends at the argument if there is one, otherwise at the indexing, so at least
        // one of them must be non-null.
        super (start, (arg != null ? arg : indexing).getEnd(), type);
        this.kind = kind;
        this.indexing = indexing;
        this.arg = arg;
    }
    
    public Kind getKind() { return kind; }
    public Indexing getIndexing() { return indexing; }
    public Expr getArg () { return arg; }
    
    @Override
    public void format (StringBuilder sb)
    {
        sb.append (kind.toString().toLowerCase());
        // The indexing is skipped when the argument is an IndexedExpr, because that argument
        // writes its own indexing; otherwise it would appear twice. No space separates the keyword
        // from the indexing, giving text like "sum{...} x".
        if (indexing != null && !(arg instanceof IndexedExpr))
            indexing.format (sb);
        if (arg != null)
        {
            sb.append (' ');
            arg.format (sb);
        }
    }
    
    @Override
    public Doc toDoc()
    {
        Doc head = Doc.text (kind.toString().toLowerCase());
        if (indexing != null && !(arg instanceof IndexedExpr))
            head = Doc.concat (head, indexing.toDoc());
        // Without an argument the result is just the keyword plus any indexing; otherwise the
        // argument goes into an indented block after a line break.
        if (arg == null)
            return head;
        return Doc.group (Doc.concat (head, Doc.indent (Doc.concat (Doc.line(), arg.toDoc()))));
    }
    
    @Override
    public void accept (ExprVisitor visitor)
    {
        visitor.visit (this);
    }
}

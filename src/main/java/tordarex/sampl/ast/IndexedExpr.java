package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

public class IndexedExpr extends Expr
{
    private Indexing indexing;
    private Expr arg;
    
    public IndexedExpr (Type type, Indexing indexing, Expr arg)
    {
        // The span runs from the start of the indexing to the end of the argument, so neither may
        // be null.
        super (indexing.getStart(), arg.getEnd(), type);
        this.indexing = indexing;
        this.arg = arg;
    }
    
    public Indexing getIndexing() { return indexing; }
    public Expr getArg() { return arg; }
    
    @Override
    public void format (StringBuilder sb)
    {
        indexing.format (sb);
        sb.append (' ');
        arg.format (sb);
    }
    
    @Override
    public void accept (ExprVisitor visitor)
    {
        visitor.visit (this);
    }

    @Override
    public Doc toDoc ()
    {
        return Doc.concat (indexing.toDoc(), Doc.text(" "), arg.toDoc());
    }

}

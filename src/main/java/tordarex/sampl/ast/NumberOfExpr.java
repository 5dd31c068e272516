package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Types;

public class NumberOfExpr extends Expr
{
    /**
     * This nested Type enum names the counting form; it is unrelated to the types package's Type,
     * which is why only Types is imported.
     */
    public enum Type {NUMBEROF, ATLEAST, ATMOST, EXACTLY}
    private Expr expr;
    private Expr indexing;
    private Expr k;
    private Type type;
    
    /**
     * idOrK becomes k and count becomes expr; the span ends at count, so count must not be null,
     * and the result type is always numeric.
     */
    public NumberOfExpr (Type type, int start, Expr idOrK, Expr indexing, Expr count)
    {
        super (start, count.getEnd(), Types.NUMERIC);
        k = idOrK;
        this.indexing = indexing;
        expr = count;
        this.type = type;
    }
    
    public Expr getExpr()
    {
        return expr;
    }
    
    public void format (StringBuilder sb)
    {
        sb.append (type.toString().toLowerCase());
        sb.append (" ");
        k.format (sb);
        sb.append (" ");
        // For NUMBEROF, k is followed by "in", the optional indexing and the counted expression;
        // the other kinds put the optional indexing and a space between k and the counted
        // expression.
        if (type == Type.NUMBEROF)
        {
            sb.append (" in ");
            if (indexing != null)
                indexing.format (sb);
            expr.format (sb);
        }
        else
        {
            if (indexing != null)
            {
                indexing.format (sb);
                sb.append(" ");
            }
            expr.format (sb);
        }
    }
    
    public void accept (ExprVisitor visitor)
    {
        visitor.visit (this);
    }

    @Override
    public Doc toDoc ()
    {
        Doc head = Doc.concat (Doc.text (type.toString().toLowerCase() + " "),
                               k.toDoc(),
                               Doc.text(" "));
        // The Doc form follows the same branches as format, so the two methods must be changed
        // together.
        if (type == Type.NUMBEROF)
        {
            head = Doc.concat (head, Doc.text (" in "));
            if (indexing != null)
                head = Doc.concat (head, indexing.toDoc());
        }
        else
            if (indexing != null)
                head = Doc.concat (head, indexing.toDoc(), Doc.text (" "));
        return Doc.concat (head, expr.toDoc());
    }
}

/*
 * Holds one of the keyword expressions net_in, net_out or to_come, optionally followed by an
 * operator and an expression.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;

public class NetExpr extends Expr
{
    public enum Kind  {NET_IN, NET_OUT, TO_COME}
    private Kind kind;
    private Expr expr;
    /**
     * binKind is only printed when expr is non-null, and its toString text is placed between
     * spaces.
     */
    BinaryExpr.Kind binKind;
    
    public NetExpr (int start, Kind kind, BinaryExpr.Kind binKind, Expr expr)
    {
        // Without an expression the end is the last character of the keyword: NET_IN starting at
        // 10 ends at 10 + 6 - 1 = 15. The type passed to the superclass is always null.
        super (start, (expr != null ? expr.getEnd() : 
                                      start+kind.toString().length()-1),
                                      null);
        this.kind = kind;
        this.expr = expr;
        this.binKind = binKind;
    }

    public Kind getKind() { return kind; }
    public Expr getExpr() { return expr; }

    public void format (StringBuilder sb)
    {
        sb.append (kind.toString().toLowerCase());
        if (expr == null) return;
        sb.append (" "+binKind.toString()+" ");
        expr.format (sb);
    }

    @Override
    public void accept (ExprVisitor visitor)
    {
        visitor.visit (this);
    }

    public Doc toDoc()
    {
        Doc head = Doc.text (kind.toString().toLowerCase());
        if (expr == null) return head;
        return Doc.concat (head, Doc.text(" "+binKind.toString()+" "), expr.toDoc());
    }
}

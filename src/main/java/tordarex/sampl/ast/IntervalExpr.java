/*
 * Holds an interval expression with two bounds. Its type is fixed at construction, and it prints
 * either as flat text or as a breakable layout document.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.SetType;

public class IntervalExpr extends Expr 
{
    private Expr lhs, rhs;
    
    public IntervalExpr (Expr lhs, Expr rhs)
    {
        // The type is always SetType.get(1), whatever the types of the bounds; the span runs from
        // lhs start to rhs end, so both must be non-null.
        super (lhs.getStart(), rhs.getEnd(), SetType.get (1));
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public Expr getLHS() { return lhs; }
    public Expr getRHS() { return rhs; }
    
    public void format (StringBuilder sb)
    {
        sb.append ("interval [");
        lhs.format (sb);
        sb.append (",");
        rhs.format (sb);
        sb.append ("]");
    }
    
    @Override
    public void accept (ExprVisitor visitor)
    {
        visitor.visit (this);
    }
    
    public Doc toDoc()
    {
        return Doc.group (Doc.concat (Doc.text("interval ["), 
                                      Doc.indent(Doc.concat(Doc.softline(), 
                                                            lhs.toDoc(), 
                                                            Doc.text(","), 
                                                            Doc.line(),
                                                            rhs.toDoc())),
                                      Doc.softline(),
                                      Doc.text("]")));
    }
}

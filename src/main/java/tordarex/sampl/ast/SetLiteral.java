/*
 * Set literal node over a list of member expressions; both renderers wrap the list in braces.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

import java.util.List;

public class SetLiteral extends Expr
{
    private List<Expr> members;

    public SetLiteral(int start, int end, Type type, List<Expr> members)
    {
        super(start, end, type);
        // Checked only when assertions are enabled; getNumMembers and the renderers dereference
        // the list, so null is not accepted.
        assert members != null;
        this.members = members;
    }

    public int getNumMembers()
    {
        return members.size();
    }

    public List<Expr> getMembers()
    {
        return members;
    }

    @Override
    public void format(StringBuilder sb)
    {
        sb.append('{');
        formatList(sb, members);
        sb.append('}');
    }

    @Override
    public Doc toDoc() {
        return bracketedListToDoc("{", members, "}");
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

}

/*
 * Attribute made of a keyword-like operator and one argument expression, such as a bound "<= 10"
 * or a default value. keyword maps each kind to its text with a leading space, and both renderers
 * put that text before the argument.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;

public class UnaryAttr extends Attr
{
    public enum Kind
    {
        LT,
        LE,
        EQ,
        GT,
        GE,
        NE,
        IN,
        WITHIN,
        ASSIGN,
        DEFAULT,
        DIMEN,
        BY,
    }

    private Kind kind;
    private Expr arg;

    public UnaryAttr(int pos, Kind kind, Expr arg)
    {
        super(pos);
        this.kind = kind;
        this.arg = arg;
    }

    public void accept(AttrVisitor visitor)
    {
        visitor.visit(this);
    }

    public boolean is(Kind k)
    {
        return kind == k;
    }

    public Kind getKind()
    {
        return kind;
    }

    public Expr getArg()
    {
        return arg;
    }

    @Override
    public void format(StringBuilder sb)
    {
        String keyword = keyword();
        // Each current kind has a case in keyword, so the null branch is reached only for a kind
        // added without one; nothing is written then.
        if (keyword == null)
            return;
        // The keyword already starts with a space, so LE with argument 10 yields " <= 10".
        sb.append(keyword).append(" ");
        this.arg.format(sb);
    }

    private String keyword() {
        switch (kind) {
            case LT:      return " <";
            case LE:      return " <=";
            case EQ:      return " =";
            case GT:      return " >";
            case GE:      return " >=";
            case NE:      return " !=";
            case IN:      return " in";
            case WITHIN:  return " within";
            case ASSIGN:  return " :=";
            case DEFAULT: return " default";
            case DIMEN:   return " dimen";
            case BY:      return " by";
            default:      return null;
        }
    }

    @Override
    public Doc toDoc() {
        String keyword = keyword();
        if (keyword == null) {
            return Doc.EMPTY;
        }
        // Grouping with an indented line lets the layout break before a long argument and indent
        // it.
        return Doc.group(
            Doc.concat(
                Doc.text(keyword),
                Doc.indent(
                    Doc.concat(
                        Doc.line(),
                        arg.toDoc()
                    )
                )
            )
        );
    }
    
}

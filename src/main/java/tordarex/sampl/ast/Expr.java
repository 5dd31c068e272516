package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all expressions.
 */
public abstract class Expr extends Node {

    public void setCalcMeasureUnit(String mu) {
        calcMeasureUnit = mu;
    }

    public String getCalcMeasureUnit() {
        return calcMeasureUnit;
    }

    /**
     * Writes nothing for a null or empty list; [a, b, c] becomes "a, b, c".
     */
    static void formatList(StringBuilder sb, List<Expr> exprs) {
        if (exprs == null || exprs.isEmpty()) {
            return;
        }

        exprs.get(0).format(sb);
        for (int i = 1; i < exprs.size(); i++) {
            sb.append(", ");
            exprs.get(i).format(sb);
        }
    }

    static Doc listToDoc(List<Expr> exprs) {
        if (exprs == null || exprs.isEmpty()) {
            return Doc.EMPTY;
        }

        List<Doc> docs = new ArrayList<>(exprs.size());
        for (Expr e : exprs) {
            docs.add(e.toDoc());
        }
        // The line after each comma lets a group lay the list out on one line or one item per
        // line.
        return Doc.join(Doc.concat(Doc.text(","), Doc.line()), docs);
    }

    /**
     * Indents the items after an opening softline and puts the closing bracket after another
     * softline, so a broken list gets its items on their own lines.
     */
    static Doc bracketedListToDoc(String open, List<Expr> exprs, String close) {
        return Doc.group(Doc.concat(
                Doc.text(open),
                Doc.indent(Doc.concat(Doc.softline(), listToDoc(exprs))),
                Doc.softline(),
                Doc.text(close)));
    }

    /**
     * Shared Indexing with span -1 to -1 and all parts null.
     */
    public static final Indexing INVALID = new Indexing(-1, -1, null, null, null);

    private String calcMeasureUnit;

    private Type type;

    public Expr(int start, int end, Type t) {
        super(start, end);
        this.type = t;
    }

    public final Type getType() {
        return type;
    }

    public final void setType(Type type) {
        this.type = type;
    }

    public final boolean hasNumericType() {
        return type == Types.NUMERIC;
    }

    public final boolean hasNumericOrSymbolicType() {
        return type == Types.NUMERIC || type == Types.SYMBOLIC;
    }

    public final boolean hasLogicalType() {
        return type == Types.LOGICAL;
    }

    public final boolean hasMapType() {
        return type instanceof MapType;
    }

    /**
     * @return dimension of the type, or 1 if the type is unknown.
     */
    public final int getDimension() {
        // Falls back to 1 while the type is still unset.
        return type != null ? type.getDimension() : 1;
    }

    public Referable getTarget() {
        return null;
    }

    /**
     * Here the same as getType; not final, so subclasses may return something else.
     */
    public Type getOriginalType() {
        return type;
    }

    public boolean isAssignable() {
        return false;
    }

    public abstract void format(StringBuilder sb);

    private String formatFlat() {
        StringBuilder sb = new StringBuilder();
        format(sb);
        return sb.toString();
    }

    /**
     * Default used by subclasses without their own layout: the whole expression is one text that
     * never breaks.
     */
    public Doc toDoc() {
        return Doc.text(formatFlat());
    }

    public abstract void accept(ExprVisitor visitor);

    @Override
    public final void accept(ASTVisitor visitor) {
        accept((ExprVisitor) visitor);
    }
}

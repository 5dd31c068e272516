package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for declarations such as variables, parameters, constraints, objectives and sets.
 */
public abstract class Decl extends Node implements Referable {

    private Type type;
    private String name;
    /**
     * Alias written in the source; when it is null, getAlias falls back to trailingComment.
     */
    private String alias; // can be null
    private String trailingComment; // can be null
    private Indexing indexing;
    private List<Attr> attrs;
    /**
     * Starts as the immutable shared empty list, so it must be replaced through setReferences
     * before anything is added to it.
     */
    private List<Decl> references;
    /**
     * False from construction; setInvalid is the only writer and nothing resets it.
     */
    private boolean invalid;
    /**
     * This class only stores and returns the two unit strings; they start null and are never
     * derived here.
     */
    private String declMeasureUnit;
    private String calcMeasureUnit;

    protected Decl(int start, Type type, String name, String alias) {
        // The end position is -1 until setEnd is called, because the declaration's extent is not
        // yet known at construction.
        super(start, -1);
        this.type = type;
        this.name = name;
        this.attrs = new ArrayList<>();
        this.references = Collections.emptyList();
        this.alias = alias;
    }

    public void setEnd(int end) {
        doSetEnd(end);
    }

    public final void setType(Type type) {
        this.type = type;
    }

    public final boolean isValid() {
        return !invalid;
    }

    public final void setInvalid() {
        invalid = true;
    }

    public final void setIndexing(Indexing indexing) {
        this.indexing = indexing;
    }

    public final List<Attr> getAttrs() {
        return attrs;
    }

    public final void addAttr(Attr a) {
        attrs.add(a);
    }

    /**
     * Returns the list of references to this declaration.
     *
     * @return list of references, empty unless set
     */
    public final List<Decl> getReferences() {
        return references;
    }

    /**
     * Keeps the caller's list as given; getReferences returns that same list.
     */
    public final void setReferences(List<Decl> refs) {
        references = refs;
    }

    public abstract void accept(DeclVisitor visitor);

    @Override
    public final void accept(ASTVisitor visitor) {
        // Routes generic AST traversal to the DeclVisitor overload chosen by the subclass's own
        // accept.
        accept((DeclVisitor) visitor);
    }

    public final String getDeclMeasureUnit() {
        return declMeasureUnit;
    }

    public final void setDeclMeasureUnit(String mu) {
        declMeasureUnit = mu;
    }

    public final void setCalcMeasureUnit(String mu) {
        calcMeasureUnit = mu;
    }

    public final String getCalcMeasureUnit() {
        return calcMeasureUnit;
    }

    /**
     * Gets the declaration alias.
     *
     * @return alias, can be null
     */
    public final String getExplicitAlias() {
        return alias;
    }

    public final void setTrailingComment(final String comment) {
        this.trailingComment = comment;
    }

    public final String getTrailingComment() {
        return this.trailingComment;
    }

    public final String getAlias() {
        // Explicit alias first, then the trailing comment; null only when both are null.
        return alias != null ? alias : this.trailingComment;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Type getType() {
        return type;
    }

    @Override
    public final Indexing getIndexing() {
        return indexing;
    }

    @Override
    public int getSuffixTarget() {
        // Default for declarations; subclasses may override because the method is not final.
        return 0;
    }

    /**
     * Writes only the explicit alias, never the trailing-comment fallback, and puts the indexing
     * directly after the name or alias.
     */
    private void appendNameAndIndexing(StringBuilder sb) {
        sb.append(getName());
        if (getExplicitAlias() != null) {
            sb.append(' ');
            // use double quotes only if the alias contains single quotes but no double quotes
            appendQuotedAlias(sb, getExplicitAlias());
        }
        if (getIndexing() != null) {
            // no space between the name and indexing in a declaration
            getIndexing().format(sb);
        }
    }

    private static void appendQuotedAlias(StringBuilder sb, String alias) {
        // Double quotes only when the alias has a single quote and no double quote; otherwise
        // single quotes. For it's the result is "it's". For a'b"c single quotes are kept and the
        // inner one doubled: 'a''b"c'.
        char quote = alias.indexOf('\'') >= 0 && alias.indexOf('"') < 0 ? '"' : '\'';
        sb.append(quote);
        for (int i = 0; i < alias.length(); i++) {
            char c = alias.charAt(i);
            if (c == quote) { // handle doubling of quotes
                sb.append(quote);
            }
            sb.append(c);
        }
        sb.append(quote);
    }

    /**
     * True for seven declaration kinds; check, table and suffix declarations give false.
     */
    public final boolean isAliasFormattedInline() {
        return this instanceof VariableDecl ||
                this instanceof ParameterDecl ||
                this instanceof ConstraintDecl ||
                this instanceof ObjectiveDecl ||
                this instanceof SetDecl ||
                this instanceof ProblemDecl ||
                this instanceof EnvironDecl;
    }

    @Override
    public void format(StringBuilder sb) {
        if (this instanceof VariableDecl || this instanceof ParameterDecl) {
            if (this instanceof VariableDecl) {
                sb.append(((VariableDecl) this).isArc() ? "arc " : "var ");
            } else {
                sb.append("param ");
            }
            appendNameAndIndexing(sb);

            // Basic attributes are written in list order right after the name; all other
            // attributes are collected here and appended after them.
            StringBuilder trailingAttrs = new StringBuilder(); // non-basic attributes come at the very end

            for (Attr attr : getAttrs()) {
                if (attr instanceof BasicAttr){
                    attr.format(sb);
                } else {
                    attr.format(trailingAttrs);
                }
            }

            sb.append(trailingAttrs);

        } else if (this instanceof ConstraintDecl) {

            ConstraintDecl constraintDecl = (ConstraintDecl) this;

            // Both forms share the same layout, and ": " is written even when there is no
            // expression.
            sb.append(constraintDecl.isNode() ? "node " : "subject to ");
            appendNameAndIndexing(sb);
            sb.append(": ");
            if (constraintDecl.getExpr() != null) {
                constraintDecl.getExpr().format(sb);
            }

        } else if (this instanceof CheckDecl) {

            CheckDecl checkDecl = (CheckDecl) this;

            sb.append("check ");
            // A check has no name, so any indexing follows the keyword directly.
            if (getIndexing() != null) {
                getIndexing().format(sb);
            }
            sb.append(": ");
            if (checkDecl.getExpr() != null) {
                checkDecl.getExpr().format(sb);
            }

        } else if (this instanceof ProblemDecl) {

            sb.append("problem ");
            appendNameAndIndexing(sb);
            // The colon and the comma-separated item names appear only when the problem lists
            // items.
            if (!((ProblemDecl) this).getItems().isEmpty())
                sb.append(": ").append(String.join(", ", ((ProblemDecl) this).getItems()));

        } else if (this instanceof EnvironDecl) {

            sb.append("environ ");
            appendNameAndIndexing(sb);

        } else if (type == Types.FUNCTION) {

            sb.append("function ");
            sb.append(getName());

        } else if (this instanceof TableDecl) {

            TableDecl td = (TableDecl)this;

            sb.append("table ");
            sb.append(getName());

            if (getIndexing() != null){
                sb.append(" ");
                getIndexing().format(sb);
            }

            if (td.getTableDirection() != null){
                sb.append(" ").append(td.getTableDirection().name());
            }

            for (Expr connStr : td.getStrings()){
                sb.append(" ");
                connStr.format(sb);
            }

            // The separator is written whether or not a key set follows.
            sb.append(" : ");

            // With a key set, the direction goes between the set and the key columns; without one,
            // it goes after the closing bracket.
            if (td.getKeySet() != null){
                td.getKeySet().format(sb);
                sb.append(" ").append(td.getDirection().toString()).append(" ");
            }

            sb.append("[");
            List<Expr> keyCols = td.getKeyCols();
            for (int i = 0; i < keyCols.size(); i++){
                if (i > 0){
                    sb.append(", ");
                }
                keyCols.get(i).format(sb);
            }

            sb.append("]");

            if (td.getKeySet() == null && td.getDirection() != null){
                sb.append(" ").append(td.getDirection().name());
            }

            if (td.getInExpr() != null){
                sb.append(" in ");
                td.getInExpr().format(sb);
            }

            List<ColGroup> dataCols = td.getDataCols();

            // Data column groups follow the key list, each preceded by ", ".
            if (dataCols != null && !dataCols.isEmpty()){
                sb.append(", ");
                for (int i  = 0; i < dataCols.size(); i++){
                    if (i > 0){
                        sb.append(", ");
                    }
                    dataCols.get(i).format(sb);
                }
            }

        } else if (type == Types.SUFFIX) {

            sb.append("suffix ");
            sb.append(getName());
            SuffixDecl sd = (SuffixDecl)this;
            // The direction is always written after the name, so it must be set on a suffix
            // declaration.
            sb.append(" " + sd.getDirection().toString());

        } else if (this instanceof ObjectiveDecl) {

            ObjectiveDecl obj = (ObjectiveDecl) this;

            sb.append(obj.isMaximization() ? "maximize " : "minimize ");
            appendNameAndIndexing(sb);
            // Unlike constraints, the colon appears only when an objective expression exists.
            if (obj.getExpr() != null) {
                sb.append(": ");
                obj.getExpr().format(sb);
            }
        } else if (this instanceof SetDecl) {

            sb.append("set ");
            appendNameAndIndexing(sb);

            SetDecl thisset = (SetDecl) this;

            StringBuilder postfix = new StringBuilder();
            // A by clause is written only for ordered or circular sets. Each BY attribute adds its
            // own " by " part, with "reversed " inserted when the set is reversed.
            if (thisset.isOrdered() || thisset.isCircular()) {

                for (Attr attr : getAttrs()) {
                    if (attr instanceof UnaryAttr) {
                        UnaryAttr ua = (UnaryAttr) attr;
                        if (ua.is(UnaryAttr.Kind.BY)) {
                            postfix.append(" by ");
                            if (thisset.isReversed()) {
                                postfix.append("reversed ");
                            }
                            ua.getArg().format(postfix);
                        }
                    }
                }
            }

            sb.append(postfix);

            UnaryAttr eqAttr = null;
            UnaryAttr assignAttr = null;

            // If several EQ or ASSIGN attributes exist, the last of each kind wins. They are held
            // back so they print after every other attribute, with = before :=.
            for (Attr attr : getAttrs()) {
                if (attr instanceof UnaryAttr) {
                    if (((UnaryAttr) attr).is(UnaryAttr.Kind.EQ)) {
                        eqAttr = (UnaryAttr)attr;
                    } else if (((UnaryAttr) attr).is(UnaryAttr.Kind.ASSIGN)) {
                        assignAttr = (UnaryAttr)attr;
                    }
                }
            }

            for (Attr attr : getAttrs()) {
                // Skips EQ, ASSIGN and BY, which are printed elsewhere, and the basic REVERSED
                // attribute, which is already shown as "by reversed".
                if ((!(attr instanceof UnaryAttr) ||
                        (!((UnaryAttr) attr).is(UnaryAttr.Kind.EQ) &&
                         !((UnaryAttr) attr).is(UnaryAttr.Kind.ASSIGN) &&
                         !((UnaryAttr)attr).is(UnaryAttr.Kind.BY))) &&
                         !(attr instanceof BasicAttr && ((BasicAttr)attr).is(BasicAttr.Kind.REVERSED))
                ) {
                    attr.format(sb);
                }
            }

            if (eqAttr != null) {
                eqAttr.format(sb);
            }

            if (assignAttr != null) {
                assignAttr.format(sb);
            }
        }

        // Every branch ends here; a declaration that matches no branch formats as just ";".
        sb.append(";");
    }

    private String formatFlat() {
        StringBuilder sb = new StringBuilder();
        format(sb);
        return sb.toString();
    }

    /**
     * Joins the name and the quoted explicit alias into one text Doc, then appends the indexing
     * Doc with no space, as appendNameAndIndexing does.
     */
    public Doc nameAndIndexingDoc() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        if (getExplicitAlias() != null) {
            sb.append(' ');
            appendQuotedAlias(sb, getExplicitAlias());
        }
        Doc nameDoc = Doc.text(sb.toString());
        return getIndexing() == null ? nameDoc : Doc.concat(nameDoc, getIndexing().toDoc());
    }

    /**
     * Same order as format: keyword, name and indexing, basic attributes, other attributes, then
     * the semicolon.
     */
    private Doc variableOrParameterToDoc() {
        String keyword = this instanceof VariableDecl
                ? (((VariableDecl) this).isArc() ? "arc " : "var ") : "param ";

        List<Doc> basicDocs = new ArrayList<>();
        List<Doc> otherDocs = new ArrayList<>();

        for (Attr attr : getAttrs()) {
            if (attr instanceof BasicAttr) {
                basicDocs.add(attr.toDoc());
            } else {
                otherDocs.add(attr.toDoc());
            }
        }

        return Doc.concat(
                Doc.text(keyword),
                nameAndIndexingDoc(),
                Doc.concat(basicDocs),
                Doc.concat(otherDocs),
                Doc.text(";"));
    }

    private Doc setDeclToDoc() {
        SetDecl thisset = (SetDecl) this;

        Doc header = Doc.concat(
                Doc.text("set "),
                nameAndIndexingDoc());

        Doc postfix = Doc.EMPTY;
        // Each BY attribute found replaces postfix, so only the last one shapes the result.
        if (thisset.isOrdered() || thisset.isCircular()) {
            for (Attr attr : getAttrs()) {
                if (attr instanceof UnaryAttr) {
                    UnaryAttr ua = (UnaryAttr) attr;
                    if (ua.is(UnaryAttr.Kind.BY)) {
                        StringBuilder prefix = new StringBuilder(" by ");
                        if (thisset.isReversed()) {
                            prefix.append("reversed ");
                        }
                        postfix = Doc.concat(Doc.text(prefix.toString()), ua.getArg().toDoc());
                    }
                }
            }
        }

        UnaryAttr eqAttr = null;
        UnaryAttr assignAttr = null;

        for (Attr attr : getAttrs()) {
            if (attr instanceof UnaryAttr) {
                if (((UnaryAttr) attr).is(UnaryAttr.Kind.EQ)) {
                    eqAttr = (UnaryAttr)attr;
                } else if (((UnaryAttr) attr).is(UnaryAttr.Kind.ASSIGN)) {
                    assignAttr = (UnaryAttr)attr;
                }
            }
        }

        List<Doc> middleDocs = new ArrayList<>();
        for (Attr attr : getAttrs()) {
            // Same filter as format, so both outputs list the middle attributes identically.
            if ((!(attr instanceof UnaryAttr) ||
                    (!((UnaryAttr) attr).is(UnaryAttr.Kind.EQ) &&
                     !((UnaryAttr) attr).is(UnaryAttr.Kind.ASSIGN) &&
                     !((UnaryAttr) attr).is(UnaryAttr.Kind.BY))) &&
                     !(attr instanceof BasicAttr && ((BasicAttr) attr).is(BasicAttr.Kind.REVERSED))
            ) {
                middleDocs.add(attr.toDoc());
            }
        }

        Doc result = Doc.concat(header, postfix, Doc.concat(middleDocs));

        if (eqAttr != null) {
            result = Doc.concat(result, eqAttr.toDoc());
        }
        if (assignAttr != null) {
            result = Doc.concat(result, assignAttr.toDoc());
        }

        return Doc.concat(result, Doc.text(";"));
    }

    public Doc toDoc() {
        // Only variables, parameters and sets get structured Docs; every other kind becomes one
        // unbreakable text made from format.
        if (this instanceof VariableDecl || this instanceof ParameterDecl) {
            return variableOrParameterToDoc();
        }
        if (this instanceof SetDecl) {
            return setDeclToDoc();
        }
        return Doc.text(formatFlat());
    }
}

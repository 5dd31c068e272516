/*
 * Table declaration of type TABLE, built up in steps: the constructor sets only the position and
 * name. Separate setters then supply the strings, the key specification, the table direction and
 * the data columns. List fields start as empty immutable lists, so they can be read before their
 * setters run. keySet, dir, tableDirection and inExpr stay null until set.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

import java.util.Collections;
import java.util.List;

public class TableDecl extends Decl
{
    /**
     * Collections.emptyList() cannot be modified, so callers replace the list through setStrings
     * rather than adding to it.
     */
    private List<Expr> strings = Collections.emptyList();

    private Expr keySet;
    private Direction dir;

    private Direction tableDirection;
    private List<Expr> keyCols = Collections.emptyList();

    private Expr inExpr;
    private boolean hasSetNames;

    private List<ColGroup> dataCols = Collections.emptyList();

    public TableDecl(int start, String name)
    {
        super(start, Types.TABLE, name, null);
    }

    public List<Expr> getStrings()
    {
        return strings;
    }

    public void setStrings(List<Expr> strings)
    {
        this.strings = strings;
    }

    public Expr getKeySet()
    {
        return keySet;
    }

    public Direction getDirection()
    {
        return dir;
    }

    public Direction getTableDirection()
    {
        return tableDirection;
    }

    public void setTableDirection(Direction tableDirection)
    {
        this.tableDirection = tableDirection;
    }

    public List<Expr> getKeyCols()
    {
        return keyCols;
    }

    public Expr getInExpr()
    {
        return inExpr;
    }

    public boolean hasSetNames()
    {
        return hasSetNames;
    }

    /**
     * Assigns the five key-spec fields together; the key-spec direction set here is separate from
     * tableDirection.
     */
    public void setKeySpec(Expr keySet, Direction dir, List<Expr> keyCols,
            Expr inExpr, boolean hasSetNames)
    {
        this.keySet = keySet;
        this.dir = dir;
        this.keyCols = keyCols;
        this.inExpr = inExpr;
        this.hasSetNames = hasSetNames;
    }

    public List<ColGroup> getDataCols()
    {
        return dataCols;
    }

    public void setDataCols(List<ColGroup> cols)
    {
        this.dataCols = cols;
    }

    @Override
    public String getClassName()
    {
        return "TableMap";
    }

    public void accept(DeclVisitor visitor)
    {
        visitor.visit(this);
    }

}

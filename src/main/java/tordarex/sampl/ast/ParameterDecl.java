/*
 * Holds a parameter declaration with its symbolic flag and numeric type, both set after
 * construction.
 */
package tordarex.sampl.ast;

import tordarex.sampl.Integrality;

public final class ParameterDecl extends Decl
{
    /**
     * numericType stays null until setNumericType is called; isSymbolic starts as false.
     */
    private Integrality numericType;
    private boolean isSymbolic = false;

    public ParameterDecl (int start, String name, String alias)
    {
        // The type passed to Decl is null, unlike ObjectiveDecl, which passes Types.OBJECTIVE.
        super (start, null, name, alias);
    }

    public boolean isSymbolic () { return isSymbolic; }
    /**
     * The setter is an overload of isSymbolic that takes a boolean, not a setSymbolic method.
     */
    public void isSymbolic (boolean is) { isSymbolic = is; }

    public Integrality getNumericType () { return numericType; }
    public void setNumericType (Integrality t) { numericType = t; }

    public String getClassName () { return "Parameter"; }

    @Override
    public void accept (DeclVisitor visitor)
    {
        visitor.visit (this);
    }
}

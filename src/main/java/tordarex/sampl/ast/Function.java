/*
 * Describes the built-in functions the language can call, each with a compact argument signature,
 * a call kind and a return type. Each signature is a string with one letter per declared
 * parameter, and format turns it back into a readable prototype. Every constant reports
 * Types.FUNCTION as its Referable type, while getReturnType gives the type of the call's result.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

public enum Function implements Referable
{
    /**
     * Signature letters: D is rendered as float, C as string and S as set by format below; an
     * empty string declares no parameters.
     */
    abs ("D"),
    acos ("D"),
    acosh ("D"),
    asin ("D"),
    asinh ("D"),
    atan ("D"),
    atan2 ("DD"),
    atanh ("D"),
    ceil ("D"),
    cos ("D"),
    cosh ("D"),
    exp ("D"),
    floor ("D"),
    log ("D"),
    log10 ("D"),
    max ("DD", Kind.VARARG),
    min ("DD", Kind.VARARG),
    precision ("DD"),
    trunc ("DD", Kind.VARARG),
    round ("DD", Kind.VARARG),
    sin ("D"),
    sinh ("D"),
    sqrt ("D"),
    tan ("D"),
    tanh ("D"),
    num ("C"),
    num0 ("C"),
    ichar ("C"),
    length ("C"),
    /**
     * Only substr and sprintf pass true for returnString, so they are the only functions whose
     * result type is Types.STRING.
     */
    substr ("CCC", Kind.STATIC, true),
    sprintf ("C", Kind.VARARG, true),
    match ("CC"),
    sub ("CCC"),
    gsub ("CCC"),
    char_ ("D"),
    ctime ("D", Kind.VARARG),
    time (""),
    first ("S", Kind.STATIC),
    last ("S", Kind.STATIC),
    member ("DS", Kind.STATIC),
    card ("S", Kind.STATIC),
    ord ("CS", Kind.VARARG),
    next ("CSD", Kind.VARARG),
    prev ("CSD", Kind.VARARG),
    Normal ("DD", Kind.NONSTATIC),
    Normal01 ("", Kind.NONSTATIC),
    Uniform ("DD", Kind.NONSTATIC),
    Uniform01 ("", Kind.NONSTATIC),
    Irand224 ("", Kind.NONSTATIC),
    Poisson ("D", Kind.NONSTATIC),
    Beta ("DD", Kind.NONSTATIC),
    Cauchy ("", Kind.NONSTATIC),
    Exponential ("", Kind.NONSTATIC),
    Gamma ("D", Kind.NONSTATIC);
    
    /**
     * MATH is the default kind given by the one-argument constructor; VARARG makes format append
     * an ellipsis after the declared parameters.
     */
    public enum Kind { MATH, VARARG, STATIC, NONSTATIC }
    private String argTypes;
    private Type returnType;
    private Kind kind;
    
    /**
     * The returnString flag is the only way to get a string result, and the two shorter
     * constructors always pass false, giving Types.NUMERIC.
     */
    Function (String argTypes, Kind kind, boolean returnString)
    {
        this.argTypes = argTypes;
        this.kind = kind;
        if (returnString)
            returnType = Types.STRING;
        else
            returnType = Types.NUMERIC;
    }
    
    Function (String argTypes, Kind kind)
    {
        this (argTypes, kind, false);
    }
    
    Function (String argTypes) { this (argTypes, Kind.MATH); }
    
    public String getArgTypes() { return argTypes; }
    public Kind getKind() { return kind; }
    public Type getReturnType () { return returnType; }

    /**
     * The name is the constant's own name, so char_ keeps its trailing underscore here.
     */
    public String getName() { return this.toString(); }

    public Type getType() { return Types.FUNCTION; }

    public String getClassName() { return null; }

    public Indexing getIndexing() { return null; }
    public int getSuffixTarget() { return 0; }
    public void format (StringBuilder sb) 
    {
        sb.append (getName());
        sb.append ('(');
        for (int i = 0; i < argTypes.length(); i++)
        {
            if (i > 0) sb.append (", ");
            char c = argTypes.charAt (i);
            if (c == 'D')
                sb.append ("float");
            else if (c == 'C')
                sb.append ("string");
            else if (c == 'S')
                sb.append ("set");
        }
        // Example: max with "DD" and VARARG formats as "max(float, float, ...)", while time with
        // "" and MATH formats as "time()".
        if (kind == Kind.VARARG && argTypes.length() > 0)
            sb.append (", ...");
        else if (kind == Kind.VARARG && argTypes.length() == 0)
            sb.append ("...");
        sb.append (')');
    }
}

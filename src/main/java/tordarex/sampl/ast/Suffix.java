/*
 * Built-in suffixes that can follow a model entity reference, such as x.lb. Each constant records
 * the entity kinds it applies to as a bit mask, its value type, and whether it is assignable or
 * internal. supports tests that mask against the target's getSuffixTarget bits. Because
 * getSuffixTarget here returns 0, a suffix never supports another suffix.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

public enum Suffix implements Referable
{
    astatus(Suffix.VARIABLE | Suffix.OBJECTIVE | Suffix.CONSTRAINT | Suffix.PROBLEM, Types.STRING),
    body(Suffix.CONSTRAINT),
    defeqn(Suffix.VARIABLE, false, true, Types.NUMERIC),
    defvar(Suffix.CONSTRAINT, false, true, Types.NUMERIC),
    dinit(Suffix.CONSTRAINT),
    dinit0(Suffix.CONSTRAINT),
    ldual(Suffix.CONSTRAINT),
    udual(Suffix.CONSTRAINT),
    dual(Suffix.VARIABLE | Suffix.CONSTRAINT),
    init,

    init0,
    lb(Suffix.VARIABLE | Suffix.CONSTRAINT),
    ub(Suffix.VARIABLE | Suffix.CONSTRAINT),
    lb0,
    ub0,
    lb1,
    ub1,
    lb2,
    ub2,
    lrc,
    urc,
    lbs(Suffix.CONSTRAINT),
    ubs(Suffix.CONSTRAINT),
    lslack(Suffix.VARIABLE | Suffix.CONSTRAINT),
    uslack(Suffix.VARIABLE | Suffix.CONSTRAINT),
    rc,
    slack(Suffix.VARIABLE | Suffix.CONSTRAINT),
    sstatus(Suffix.VARIABLE | Suffix.OBJECTIVE | Suffix.CONSTRAINT | Suffix.PROBLEM, true, false, Types.STRING),
    status(Suffix.VARIABLE | Suffix.CONSTRAINT, Types.STRING),
    val(Suffix.VARIABLE | Suffix.OBJECTIVE),

    // Problems
    exitcode(Suffix.OBJECTIVE | Suffix.PROBLEM),
    message(Suffix.OBJECTIVE | Suffix.PROBLEM),
    result(Suffix.OBJECTIVE | Suffix.PROBLEM),
    ;

    private Type type;
    private int targets;
    private boolean assignable;
    private boolean internal;

    /**
     * Target bits, one per entity kind, are OR-ed together in the constants; for example, VARIABLE
     * | CONSTRAINT is 0x05.
     */
    public static final int VARIABLE = 0x01;
    public static final int OBJECTIVE = 0x02;
    public static final int CONSTRAINT = 0x04;
    public static final int PROBLEM = 0x08;

    Suffix(int targets, boolean assignable, boolean internal, Type t)
    {
        this.type = t;
        this.targets = targets;
        this.assignable = assignable;
        this.internal = internal;
    }

    /**
     * Numeric, neither assignable nor internal.
     */
    Suffix(int targets)
    {
        this(targets, false, false, Types.NUMERIC);
    }

    /**
     * Sets internal to true and leaves assignable at its default of false; astatus and status use
     * this form.
     */
    Suffix(int targets, Type type)
    {
        this.type = type;
        this.targets = targets;
        this.internal = true;
    }

    /**
     * No-argument constants such as init or rc apply only to variables, are numeric, and are
     * neither assignable nor internal.
     */
    Suffix()
    {
        this(VARIABLE, false, false, Types.NUMERIC);
    }

    public final boolean supports(Referable decl)
    {
        // Example: astatus has mask 0x0F, so against a constraint (0x04) the AND is 4 and it is
        // supported; body has 0x04, so against a variable (0x01) it gives 0 and is not.
        return (targets & decl.getSuffixTarget()) != 0;
    }

    public boolean isAssignable()
    {
        return assignable;
    }

    public boolean isInternal()
    {
        return internal;
    }

    @Override
    public String getName()
    {
        return toString();
    }

    @Override
    public Type getType()
    {
        return type;
    }


    @Override
    public String getClassName()
    {
        return null;
    }

    @Override
    public Indexing getIndexing()
    {
        return null;
    }

    @Override
    public int getSuffixTarget()
    {
        return 0;
    }

    @Override
    public void format(StringBuilder sb)
    {
        sb.append(getName());
    }
}

package tordarex.sampl.measure;

import tordarex.sampl.ast.AllDiffExpr;
import tordarex.sampl.ast.Attr;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.CallExpr;
import tordarex.sampl.ast.CheckDecl;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.CountExpr;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.DeclVisitor;
import tordarex.sampl.ast.DoubleInequalityExpr;
import tordarex.sampl.ast.EnvironDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.ExprVisitor;
import tordarex.sampl.ast.ImplicationExpr;
import tordarex.sampl.ast.IndexDef;
import tordarex.sampl.ast.IndexedExpr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IntervalExpr;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.NumberOfExpr;
import tordarex.sampl.ast.NumericLiteral;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.PiecewiseLinearExpr;
import tordarex.sampl.ast.ProblemDecl;
import tordarex.sampl.ast.RangeExpr;
import tordarex.sampl.ast.Reference;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SetLiteral;
import tordarex.sampl.ast.StringLiteral;
import tordarex.sampl.ast.SubscriptExpr;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.SuffixExpr;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.ast.UnaryExpr;
import tordarex.sampl.ast.VariableDecl;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.Unit;
import javax.measure.format.UnitFormat;

import tech.units.indriya.format.SimpleUnitFormat;
import tech.units.indriya.unit.BaseUnit;
import tech.units.indriya.unit.Units;

/**
 * Derives and prints dimensional units for AMPL declarations and expressions.
 * <p>
 *
 * Units use the {@link Unit} API and are printed inside square brackets
 * (e.g., {@code [kg]}, {@code [m/s]}). The top-level unit is exposed via
 * {@link Decl#getCalcMeasureUnit()}; literals are left without a unit; other nodes
 * store their dimensional string on {@link Expr#setCalcMeasureUnit(String)}.
 * <p>
 *
 * Note: For {@link tordarex.sampl.ast.ParenExpr} we follow "vector arithmetic":
 * <ul>
 *   <li>Single-element lists keep that element's unit.</li>
 *   <li>Multi-element lists get no unit (no single unit).</li>
 * </ul>
 */
public class MeasureUnitHandler implements ExprVisitor, DeclVisitor {
    private static final SimpleUnitFormat UF = SimpleUnitFormat.getInstance();

    // Decatherm (Dth): 10^6 BTU, expressed in joules.
    private static final Unit<?> DECATHERM = Units.JOULE.multiply(1.05505585262e9);

    // Currencies are defined as BaseUnits so each is its own dimension:
    // adding an amount in one currency to an amount in another is flagged
    // as a unit mismatch.
    private static final Unit<?> USD = new BaseUnit<>("USD");
    private static final Unit<?> EUR = new BaseUnit<>("EUR");
    private static final Unit<?> GBP = new BaseUnit<>("GBP");
    private static final Unit<?> JPY = new BaseUnit<>("JPY");
    private static final Unit<?> CHF = new BaseUnit<>("CHF");
    private static final Unit<?> CAD = new BaseUnit<>("CAD");
    private static final Unit<?> AUD = new BaseUnit<>("AUD");
    private static final Unit<?> CNY = new BaseUnit<>("CNY");
    static {
        // friendly single-name labels for durations and energy
        UF.label(Units.MINUTE, "min");
        UF.label(Units.HOUR, "h");
        UF.label(Units.DAY, "d");
        UF.label(DECATHERM, "Dth");
        // ASCII labels for currencies, plus symbol aliases accepted when parsing.
        // SimpleUnitFormat uses the label, not the alias, when formatting.
        UF.label(USD, "USD");
        UF.label(EUR, "EUR");
        UF.label(GBP, "GBP");
        UF.label(JPY, "JPY");
        UF.label(CHF, "CHF");
        UF.label(CAD, "CAD");
        UF.label(AUD, "AUD");
        UF.label(CNY, "CNY");
        // Only four currencies get symbol aliases. The others parse only by their code.
        UF.alias(USD, "$");
        UF.alias(EUR, "€");
        UF.alias(GBP, "£");
        UF.alias(JPY, "¥");
    }

    /**
     * May be null, in which case inconsistencies are computed but not reported.
     */
    private final InconsistencyListener onInconsistency;

    /**
     * Matches a unit-definition pragma like {@code #@unit ft = 0.3048 m}.
     * Group 1 = symbol, group 2 = definition text after the {@code =}.
     */
    private static final Pattern UNIT_PRAGMA =
            Pattern.compile("^\\s*#\\s*@unit\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*(?:=\\s*(.+?))?\\s*$");

    /**
     * Matches a leading numeric coefficient: optional sign, digits, optional
     * decimal, optional scientific exponent. Group 1 = coefficient text,
     * group 2 = remainder (the unit expression to parse).
     */
    private static final Pattern LEADING_COEFFICIENT =
            Pattern.compile("^([+-]?[0-9]*\\.?[0-9]+(?:[eE][+-]?[0-9]+)?)\\s*(.*)$");

    /**
     * Listener invoked when a {@link BinaryExpr} mixes dimensionally-incompatible
     * units (e.g., adding kg to m).
     */
    @FunctionalInterface
    public interface InconsistencyListener {
        /**
         * Reports an inconsistency.
         *
         * @param position start position of the offending expression
         * @param message  human-readable description
         */
        void onInconsistency(int position, String message);
    }

    public MeasureUnitHandler() { this(null); }
    public MeasureUnitHandler(InconsistencyListener onInconsistency) {
        this.onInconsistency = onInconsistency;
    }

    /**
     * Scan {@code sourceText} for lines of the form {@code #@unit SYM = DEF}
     * and register each as a labeled unit in the internal {@code SimpleUnitFormat}
     * instance. {@code DEF} is parsed via {@link #parseUnit}; a leading numeric
     * coefficient is peeled off and folded into the multiplier, so
     * {@code #@unit lb = 0.45359237 kg} registers {@code lb = 0.45359237 * kg}.
     * A pragma without a definition registers a new base unit.
     * <p>
     * Lines that don't match the pragma pattern are silently ignored; definitions
     * that fail to parse are silently skipped. Static registration is shared
     * across handler instances and accumulates for the lifetime of the JVM.
     */
    public static void applyUnitPragmas(String sourceText) {
        if (sourceText == null) return;
        // \R splits on any line-break sequence, including CRLF.
        for (String line : sourceText.split("\\R")) {
            try {
                applyUnitPragmaLine(line);
            } catch (Exception ignored) {
                // pragma with invalid unit syntax - skip rather than break caller
            }
        }
    }

    private static void applyUnitPragmaLine(String line) {
        Matcher m = UNIT_PRAGMA.matcher(line);
        if (!m.matches()) return;
        String name = m.group(1);
        String definition = m.group(2);
        Unit<?> resolved;
        if (definition == null || definition.isBlank()) {
            resolved = new BaseUnit<>(name);
        } else {
            Matcher coeff = LEADING_COEFFICIENT.matcher(definition.trim());
            // A bare number with no unit text after it is not treated as a coefficient. The whole
            // definition then goes to parseUnit.
            if (coeff.matches() && !coeff.group(2).isBlank()) {
                Unit<?> base = parseUnit(coeff.group(2));
                resolved = (base != null) ? base.multiply(Double.parseDouble(coeff.group(1))) : null;
            } else {
                resolved = parseUnit(definition);
            }
        }
        // Definitions that do not resolve register nothing and leave no trace.
        if (resolved != null) UF.label(resolved, name);
    }

    /**
     * Extracts the unit text inside the first {@code [...]} in {@code text}.
     * Returns {@code null} if there is no bracketed segment, the contents
     * are blank, or they fail to parse.
     */
    public static Unit<?> parseUnitInBrackets(String text) {
        if (text == null) return null;
        
        int l = text.indexOf('[');
        if (l < 0) return null;
        
        // The search starts after '[', so a ']' that comes earlier is ignored. Only the first
        // bracketed segment is used, for example "[kg] [m]" gives kg.
        int r = text.indexOf(']', l + 1);
        if (r < 0) return null;
        
        String inner = text.substring(l + 1, r).trim();
        if (inner.isEmpty()) return null;
        return parseUnit(inner);
    }
    
    /**
     * Parses a unit declaration that may be in the standard bracketed form
     * {@code [degF]} or in the legacy unbracketed form {@code psi}. Returns
     * {@code null} if the string is not interpretable as a unit.
     * <p>
     * Text containing a {@code [} is only accepted in bracketed form. In
     * unbracketed form, only strings SimpleUnitFormat already knows are
     * accepted.
     */
    public static Unit<?> parseDeclaredUnit(String text) {
        Unit<?> bracketed = parseUnitInBrackets(text);
        if (bracketed != null) return bracketed;
        // If brackets are present but their content did not parse, the text is not retried
        // unbracketed.
        if (text == null || text.indexOf('[') >= 0) return null;
        return parseUnit(text.trim());
    }

    /**
     * Parses a bare unit expression (without brackets) into a {@link Unit}.
     * Returns {@code null} on blank input or parse failure.
     * <p>
     * Superscript characters ({@code ² ³ ⁴ ⁵ ⁶ ⁷ ⁸ ⁹ ⁰ ¹ ⁺ ⁻}) are normalized to the
     * ASCII notation SimpleUnitFormat understands ({@code ^2}, {@code ^-2}, etc.).
     */
    public static Unit<?> parseUnit(String text) {
        if (text == null || text.isBlank()) return null;
        String normalized = normalizeSuperscripts(text);
        try {
            // Any parse exception becomes null, so callers only ever need a null check.
            return UF.parse(normalized);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rewrites runs of Unicode superscripts into ASCII {@code ^<digits>} form.
     * Each superscript char is mapped to its base digit/sign; a {@code ^} is
     * emitted at the start of every run. Non-superscript characters are passed
     * through unchanged and reset the superscript run.
     * <p>
     * Example: {@code kg·m²} → {@code kg·m^2}; {@code m⁻³} → {@code m^-3}.
     */
    private static String normalizeSuperscripts(String text) {
        if (text == null || text.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text.length() + 8);
        boolean inSup = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            String rep = superscriptCharToAscii(ch);
            if (rep != null) {
                if (!inSup) {
                    // A '^' opens each run of superscripts, so "m⁻³" becomes "m^-3" and "m²³"
                    // becomes "m^23".
                    out.append('^');
                    inSup = true;
                }
                out.append(rep);
            } else {
                inSup = false;
                out.append(ch);
            }
        }
        return out.toString();
    }

    private static String superscriptCharToAscii(char ch) {
        switch (ch) {
            case '⁰': return "0";
            case '¹': return "1";
            case '²': return "2";
            case '³': return "3";
            case '⁴': return "4";
            case '⁵': return "5";
            case '⁶': return "6";
            case '⁷': return "7";
            case '⁸': return "8";
            case '⁹': return "9";
            case '⁺': return "+";
            case '⁻': return "-";
            default: return null;
        }
    }

    /**
     * Folds a left-associative sequence of units with operators into one unit.
     * {@code ops} are binary operators between consecutive {@code units}:
     * {@code units.length == ops.length + 1}. Operators accepted:
     * {@code '*', '/', '+', '-'}; add/sub require identical operands.
     * Returns {@code null} on any mismatch.
     */
    public static Unit<?> compute(Unit<?>[] units, char[] ops) {
        if (units == null || ops == null || units.length == 0) return null;
        if (ops.length != units.length - 1) return null;
        Unit<?> result = units[0];
        if (result == null) return null;
        for (int i = 0; i < ops.length; i++) {
            Unit<?> next = units[i + 1];
            if (next == null) return null;
            switch (ops[i]) {
                // Units fold left to right, for example units [m, s, s] with ops ['/', '/'] give
                // m/s².
                case '*': result = result.multiply(next); break;
                case '/': result = result.divide(next); break;
                case '+':
                case '-':
                    // Add and subtract keep the running unit unchanged. They need Unit.equals, so
                    // km against m yields null even though both are lengths.
                    if (!result.equals(next)) return null;
                    break;
                default: return null;
            }
        }
        return result;
    }

    /**
     * Convenience overload: takes unit strings instead of parsed {@link Unit}s.
     * Parses each entry with {@link #parseUnit}; returns {@code null} if any
     * string fails to parse.
     */
    public static Unit<?> compute(String[] unitTexts, char[] ops) {
        if (unitTexts == null || ops == null) return null;
        Unit<?>[] units = new Unit<?>[unitTexts.length];
        for (int i = 0; i < unitTexts.length; i++) {
            units[i] = parseUnit(unitTexts[i]);
            if (units[i] == null) return null;
        }
        return compute(units, ops);
    }

    /**
     * Computes a product of powers: each {@code units[i]} raised to
     * {@code exponents[i]}.
     * <p>
     * Positive exponents multiply, negative exponents invert, and zero
     * exponents drop the slot. Returns {@code null} on null/length
     * mismatch/empty input.
     */
    public static Unit<?> compute(Unit<?>[] units, int[] exponents) {
        if (units == null || exponents == null) return null;
        if (units.length != exponents.length) return null;
        if (units.length == 0) return null;
        
        Unit<?> result = null;
        for (int i = 0; i < units.length; i++) {
            Unit<?> u = units[i];
            // A null unit fails the whole call even when its exponent is zero, because this check
            // runs before the zero skip.
            if (u == null) return null;
            int e = exponents[i];
            if (e == 0) continue;
            // For example m^1 · s^-2 becomes m.multiply(s.pow(2).inverse()), that is m/s².
            Unit<?> term = (e > 0) ? u.pow(e) : u.pow(-e).inverse();
            result = (result == null) ? term : result.multiply(term);
        }
        // All exponents zero: the product is dimensionless. Use the first
        // unit raised to the 0 power as a canonical dimensionless result.
        if (result == null) return units[0].pow(0);
        return result;
    }

    /**
     * Convenience overload: takes unit strings and integer exponents
     * (e.g., {@code ["m","s"]} and {@code [1,-2]} for {@code m/s^2}).
     *
     * @return the product unit, or {@code null} if any string fails to parse
     *         or the arrays disagree in length
     */
    public static Unit<?> compute(String[] unitTexts, int[] exponents) {
        if (unitTexts == null || exponents == null) return null;
        Unit<?>[] units = new Unit<?>[unitTexts.length];
        for (int i = 0; i < unitTexts.length; i++) {
            units[i] = parseUnit(unitTexts[i]);
            if (units[i] == null) return null;
        }
        return compute(units, exponents);
    }

    /**
     * Formats the given {@link Unit} using {@link SimpleUnitFormat}. Returns
     * {@code null} if formatting fails.
     */
    public static String formatUnit(Unit<?> unit) {
        if (unit == null) return null;
        StringBuilder sb = new StringBuilder();
        try {
            UnitFormat format = SimpleUnitFormat.getInstance();
            // The format writes into a StringBuilder. IOException is caught only because the
            // Appendable signature declares it.
            format.format(unit, sb);
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Formats the given {@link Unit} using {@link SimpleUnitFormat} inside
     * square brackets, e.g., {@code [kg]}. Returns {@code null} if formatting fails.
     */
    public static String formatUnitInBrackets(Unit<?> unit) {
        String inner = formatUnit(unit);
        return inner == null ? null : "[" + inner + "]";
    }

    /**
     * Checks dimensional consistency for a binary-expression-like chain of operands.
     *
     * @param operands  list of operand units, positionally matched to {@code operations}
     * @param operations list of operators among {@code "+","-","*","/"}; size must be
     *                   {@code operands.size() - 1}
     * @return true if consistent; false for add/sub mismatches
     * @throws IllegalArgumentException if lists are null, mismatched in size, or contain
     *                                  an unsupported operation
     */
    public static boolean isDimensionallyConsistent(List<Unit<?>> operands, List<String> operations) {
        if (operands == null || operations == null || operands.size() != operations.size() + 1) {
            throw new IllegalArgumentException("Operands and operations count mismatch.");
        }

        // For add and subtract the running unit stays the left operand's unit. Only multiply and
        // divide change it.
        Unit<?> currentUnit = operands.get(0);
        for (int i = 0; i < operations.size(); i++) {
            String op = operations.get(i);
            Unit<?> nextUnit = operands.get(i + 1);
            switch (op) {
                case "+":
                case "-":
                    if (!currentUnit.equals(nextUnit)) return false;
                    break;
                case "*":
                    currentUnit = currentUnit.multiply(nextUnit);
                    break;
                case "/":
                    currentUnit = currentUnit.divide(nextUnit);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported operation: " + op);
            }
        }
        return true;
    }

    @Override public void visit(SetDecl node) { /* placeholder (no unit) */ }

    /**
     * Returns the expression from the first {@code = expr}, {@code := expr}
     * or {@code default expr} attribute, or {@code null} if the declaration
     * has none.
     */
    private static Expr findInitializerExpr(Decl node) {
        // Attributes are scanned in declaration order, and the first =, := or default wins.
        for (Attr attr : node.getAttrs()) {
            if (attr instanceof UnaryAttr ua
                    && (ua.is(UnaryAttr.Kind.EQ) || ua.is(UnaryAttr.Kind.ASSIGN)
                        || ua.is(UnaryAttr.Kind.DEFAULT))) {
                return ua.getArg();
            }
        }
        return null;
    }

    /**
     * Derives a unit from {@code expr} and stores it on {@code node}, unless
     * the node already has one or {@code expr} is null.
     */
    private void deriveAndSet(Decl node, Expr expr) {
        // A unit that is already set, for example one declared on the node, is never overwritten
        // by derivation.
        if (node.getCalcMeasureUnit() != null) return;
        if (expr == null) return;
        // Visiting fills in units bottom-up before the result is read off the expression.
        expr.accept(this);
        node.setCalcMeasureUnit(expr.getCalcMeasureUnit());
    }

    @Override
    public void visit(ParameterDecl node) {
        deriveAndSet(node, findInitializerExpr(node));
    }

    @Override
    public void visit(VariableDecl node) {
        deriveAndSet(node, findInitializerExpr(node));
    }

    @Override
    public void visit(ObjectiveDecl node) {
        deriveAndSet(node, node.getExpr());
    }

    @Override
    public void visit(ConstraintDecl node) {
        deriveAndSet(node, node.getExpr());
    }

    @Override
    public void visit(ProblemDecl node) { /* problem blocks have no single expression */ }

    @Override
    public void visit(CheckDecl node) {
        deriveAndSet(node, node.getExpr());
    }

    @Override
    public void visit(TableDecl node) {
        // tables carry no unit
    }

    /** Suffix declarations carry no unit. */
    @Override
    public void visit(SuffixDecl suffixDecl) {
    }

    /** Environment declarations carry no unit. */
    @Override
    public void visit(EnvironDecl node) {}

    // ~~~~~~~~~~~~~~~~~~~~ Expressions ~~~~~~~~~~~~~~~~~~~~

    /** {@code count} yields a dimensionless number; left unit-less. */
    @Override
    public void visit(CountExpr node) {}

    /** {@code alldiff}: left unit-less. */
    @Override
    public void visit(AllDiffExpr node) {}

    /** Literals have no dimensional information - left unit-less ({@code null}). */
    @Override
    public void visit(NumericLiteral node) {}

    @Override
    public void visit(StringLiteral node) {}

    /** Set literals aren't numeric-valued; left unit-less. */
    @Override
    public void visit(SetLiteral node) {}

    /** References inherit the unit of their resolved declaration target (or none). */
    @Override
    public void visit(Reference node) {
        try {
            // The declaration's unit is read, not derived, so a declaration that has not been
            // visited yet yields null. A null target or a non-Decl target lands in the catch and
            // stores the string "none".
            Decl decl = (Decl) node.getTarget();
            node.setCalcMeasureUnit(decl.getCalcMeasureUnit());
        } catch (Exception ex) {
            node.setCalcMeasureUnit("none");
        }
    }

    /** Index definitions carry no dimensional information. */
    @Override public void visit(IndexDef node) {}

    /** Subscripts inherit the unit of the resolved declaration. */
    @Override
    public void visit(SubscriptExpr node) {
        Decl decl = node.getTarget();
        // As with references, this reads whatever unit the target already holds and does not visit
        // it.
        node.setCalcMeasureUnit(decl != null ? decl.getCalcMeasureUnit() : null);
    }

    @Override public void visit(SuffixExpr node) { /* left unit-less for now */ }

    @Override public void visit(CallExpr node) { /* no unit */ }

    /**
     * {@link ParenExpr}: per "vector arithmetic rule" we only report a unit if
     * the list contains exactly one element.
     */
    @Override
    public void visit(ParenExpr node) {
        // Every item is visited so nested nodes get units, even when the list itself ends up
        // unit-less.
        for (Expr item : node.getItems()) item.accept(this);
        if (node.getNumItems() == 1) node.setCalcMeasureUnit(node.getItem(0).getCalcMeasureUnit());
    }

    /**
     * {@link UnaryExpr}: unit propagates except for logical NOT (boolean result).
     */
    @Override
    public void visit(UnaryExpr node) {
        node.getArg().accept(this);
        // Logical NOT yields a boolean; leave the unit unset.
        if (node.getKind() != UnaryExpr.Kind.NOT) {
            node.setCalcMeasureUnit(node.getArg().getCalcMeasureUnit());
        }
    }

    /**
     * {@link BinaryExpr}: arithmetic ops derive or combine units; relational ops
     * check LHS/RHS for consistency; relational and other ops inherit the LHS unit.
     */
    @Override
    public void visit(BinaryExpr node) {
        // Children are visited first, so their units are available below.
        node.getLHS().accept(this);
        node.getRHS().accept(this);

        char op;
        switch (node.getKind()) {
            case ADD:
            // Add and subtract share one path because only unit equality matters for both.
            case SUB: op = '+'; break;
            case MUL: op = '*'; break;
            case DIV: op = '/'; break;
            case EQ:
            case NE:  case LT:  case LE:  case GT:  case GE:
                checkSameUnit(node);
                node.setCalcMeasureUnit(node.getLHS().getCalcMeasureUnit());
                return;
            default:
                // Operators that are neither arithmetic nor relational inherit the left unit with
                // no check.
                node.setCalcMeasureUnit(node.getLHS().getCalcMeasureUnit());
                return;
        }

        Unit<?> lhs = parseUnit(node.getLHS().getCalcMeasureUnit());
        Unit<?> rhs = parseUnit(node.getRHS().getCalcMeasureUnit());
        Unit<?> result;
        // Two unit-less operands give no unit, for example 2 + 3.
        if (lhs == null && rhs == null) {
            result = null;
        } else if (op == '+') {
            if (lhs != null && rhs != null && !lhs.equals(rhs)) reportInconsistency(node, lhs, rhs);
            // If one side is unit-less, for example x[kg] + 5, the sum gets no unit, and no
            // inconsistency is reported either.
            result = (lhs != null && lhs.equals(rhs)) ? lhs : null;
        } else {
            if (rhs == null) {
                // A unit-less right side keeps the left unit, for example kg * 2 and kg / 2 both
                // stay kg.
                result = lhs;
            } else if (lhs == null) {
                // dimensionless numeric on one side; reciprocal unit on the other
                result = (op == '*') ? rhs : rhs.inverse();
            } else {
                result = (op == '*') ? lhs.multiply(rhs) : lhs.divide(rhs);
            }
        }
        // A null result stores null, leaving this node unit-less.
        node.setCalcMeasureUnit(formatUnitInBrackets(result));
    }

    private void checkSameUnit(BinaryExpr node) {
        Unit<?> lhs = parseUnit(node.getLHS().getCalcMeasureUnit());
        Unit<?> rhs = parseUnit(node.getRHS().getCalcMeasureUnit());
        if (lhs != null && rhs != null && !lhs.equals(rhs)) reportInconsistency(node, lhs, rhs);
    }

    private void reportInconsistency(BinaryExpr node, Unit<?> lhs, Unit<?> rhs) {
        if (onInconsistency == null) return;
        onInconsistency.onInconsistency(node.getStart(),
            String.format("Dimensionally inconsistent: %s vs %s",
                formatUnitInBrackets(lhs), formatUnitInBrackets(rhs)));
    }

    // ~~~~~~~~~~~~~~~~~~~~ Remaining Expr nodes (explicit fallbacks) ~~~~~~~~~~~~~~~~~~~~

    /** RangeExpr: produces a set, no scalar unit; leave unit-less. */
    @Override public void visit(RangeExpr node) {}

    /** IntervalExpr: produces a set; leave unit-less. */
    @Override public void visit(IntervalExpr node) {}

    /**
     * IteratedExpr: visit child first (sets child's unit), then parent takes
     * child's unit for sum/min/max. Other iteration kinds carry no unit.
     */
    @Override
    public void visit(IteratedExpr node) {
        if (node.getArg() != null) node.getArg().accept(this);
        switch (node.getKind()) {
            case SUM:
            case MIN:
            case MAX:
                // Sum, min and max keep the unit of their argument. Every other iteration kind
                // leaves the node unit-less.
                if (node.getArg() != null) node.setCalcMeasureUnit(node.getArg().getCalcMeasureUnit());
                break;
            default:
                break;
        }
    }

    /** IndexedExpr: left unit-less. */
    @Override
    public void visit(IndexedExpr node) {}

    /** Indexing: carries no unit of its own. */
    @Override
    public void visit(Indexing node) {}

    /** Conditional: left unit-less. */
    @Override public void visit(ConditionalExpr node) {}

    /** DoubleInequalityExpr: left unit-less. */
    @Override
    public void visit(DoubleInequalityExpr node) {}

    /** PiecewiseLinearExpr: left unit-less. */
    @Override public void visit(PiecewiseLinearExpr node) {}

    /** NetExpr: left unit-less. */
    @Override public void visit(NetExpr node) {}

    /** NumberOfExpr: integer count, dimensionless. */
    @Override public void visit(NumberOfExpr node) {}

    /** ImplicationExpr: combine logical expressions - left unit-less for now. */
    @Override public void visit(ImplicationExpr node) {}
}

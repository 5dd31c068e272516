package tordarex.sampl.format;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Wadler-style document algebra used by the formatter.
 * <p>
 * A Doc is composed of:
 * <ul>
 *   <li>{@link Text} - literal text with no newlines</li>
 *   <li>{@link Concat} - sequence of docs</li>
 *   <li>{@link Group} - "all-on-one-line or all-on-separate-lines"</li>
 *   <li>{@link Indent} - increase indentation for continuation lines</li>
 *   <li>{@link Line} - a space (NORMAL) or nothing (SOFT) in flat mode, a newline
 *       in break mode, or always a newline ({@link Kind#HARD})</li>
 * </ul>
 * <p>
 * The rendering is dual-stack:
 * <ol>
 *   <li>"Fits check" pass: walks the top of the stack to decide whether the
 *       upcoming content would fit on one line within the remaining width.</li>
 *   <li>"Emit" pass: pops items off the stack, emitting text and indentation,
 *       and applying line/newline mode based on the flat-flag of the enclosing
 *       Group.</li>
 * </ol>
 */
public sealed interface Doc {

    record Text(String value) implements Doc {}

    record Concat(List<Doc> parts) implements Doc {}

    record Group(Doc content) implements Doc {}

    record Indent(Doc content) implements Doc {}

    enum Kind { SOFT, NORMAL, HARD }

    record Line(Kind kind) implements Doc {}

    Doc EMPTY = new Text("");

    static Doc text(String s) {
        // Null and empty strings both collapse to the shared EMPTY doc, which renders nothing and
        // adds zero width.
        return (s == null || s.isEmpty()) ? EMPTY : new Text(s);
    }

    static Doc concat(Doc... ds) {
        return new Concat(List.of(ds));
    }

    static Doc concat(List<Doc> ds) {
        // List.copyOf gives an immutable copy and throws on null elements, so later changes to the
        // caller's list do not reach the doc.
        return new Concat(List.copyOf(ds));
    }

    static Doc group(Doc d) {
        return new Group(d);
    }

    static Doc indent(Doc d) {
        return new Indent(d);
    }

    static Doc line() {
        return new Line(Kind.NORMAL);
    }

    static Doc softline() {
        return new Line(Kind.SOFT);
    }

    static Doc hardline() {
        return new Line(Kind.HARD);
    }

    /** Convenience: separate consecutive Docs by a separator Doc. */
    static Doc join(Doc sep, List<Doc> ds) {
        // n docs need 2n-1 slots, for example 3 docs give 5 parts. The max(0, ...) keeps an empty
        // list from asking for capacity -1, which ArrayList rejects.
        List<Doc> parts = new ArrayList<>(Math.max(0, ds.size() * 2 - 1));
        for (int i = 0; i < ds.size(); i++) {
            // The separator goes only between items, never before the first or after the last.
            if (i > 0) parts.add(sep);
            parts.add(ds.get(i));
        }
        return concat(parts);
    }

    /** Stack frame used by the renderer. */
    record Frame(int indent, boolean flat, Doc doc) {}

    /**
     * Render this document to text with the given max width, starting column,
     * and indent unit per level (typically {@code "    "} or {@code "\t"}).
     */
    default String render(int maxWidth, int startColumn, String indentUnit) {
        StringBuilder out = new StringBuilder();
        // Prime: top-level content fits?
        Deque<Frame> stack = new ArrayDeque<>();
        // The stack is still empty here, so only this doc is measured against the width left after
        // startColumn. If all of it fits, the whole document starts out flat.
        boolean topFlat = fits(maxWidth - startColumn, this, stack);
        stack.push(new Frame(0, topFlat, this));
        int column = startColumn;

        while (!stack.isEmpty()) {
            Frame f = stack.pop();
            Doc d = f.doc();

            if (d instanceof Text t) {
                out.append(t.value());
                column += t.value().length();
            } else if (d instanceof Concat c) {
                List<Doc> parts = c.parts();
                // Parts are pushed last-first so that the first part is popped and emitted first.
                for (int i = parts.size() - 1; i >= 0; i--) {
                    stack.push(new Frame(f.indent(), f.flat(), parts.get(i)));
                }
            } else if (d instanceof Indent ind) {
                // Indent only raises the level used by later line breaks. Text already on the
                // current line is not shifted.
                stack.push(new Frame(f.indent() + 1, f.flat(), ind.content()));
            } else if (d instanceof Group g) {
                // The group is measured from the current column, together with whatever is already
                // stacked after it, up to the next break. For example, at column 0 with maxWidth
                // 10, group("abc", line, "defg") needs 8 columns and stays flat as "abc defg".
                // With maxWidth 7 it breaks.
                boolean groupFlat = fits(maxWidth - column, g.content(), stack);
                stack.push(new Frame(f.indent(), groupFlat, g.content()));
            } else if (d instanceof Line l) {
                // HARD always breaks, even inside a group that was judged flat.
                if (f.flat() && l.kind() != Kind.HARD) {
                    // Flat mode: NORMAL becomes a single space
                    if (l.kind() == Kind.NORMAL) {
                        out.append(' ');
                        column += 1;
                    }
                    // SOFT in flat mode: emit nothing
                } else {
                    // Break mode or HARD: emit newline + indent
                    String ind = indentUnit.repeat(f.indent());
                    out.append('\n').append(ind);
                    // The column restarts at the indent's character count, so a "\t" unit counts
                    // as one column per level.
                    column = ind.length();
                }
            } else {
                throw new IllegalStateException("Unhandled Doc: " + d);
            }
        }
        return out.toString();
    }

    /**
     * "Fits check": would the current doc plus the content after it (rest of the
     * stack, which already holds future content) fit in {@code remainingWidth}?
     * <p>
     * This implementation first checks the immediate doc (pushed on a scratch
     * stack) and, if it runs out, continues with the original stack until it
     * reaches a line break in break mode.
     */
    private static boolean fits(int remainingWidth, Doc headContent, Deque<Frame> rest) {
        // A negative budget fails at once, even when the content is empty.
        if (remainingWidth < 0) return false;
        Deque<Frame> work = new ArrayDeque<>();
        // The head is always measured as if flat. Its indent is irrelevant because fits only
        // counts width.
        work.push(new Frame(0, true, headContent));
        // ArrayDeque iterates from the top, so the rest is visited in the same order it will later
        // be popped. Each of those frames keeps its own flat flag.
        Iterator<Frame> restIter = rest.iterator();
        int width = remainingWidth;
        while (true) {
            Frame f;
            if (!work.isEmpty()) {
                f = work.pop();
            } else if (restIter.hasNext()) {
                f = restIter.next();
            } else {
                return true;  // exhausted content - fits
            }
            Doc d = f.doc();
            boolean mode = f.flat();  // true = flat/unbroken
            if (d instanceof Text t) {
                width -= t.value().length();
                if (width < 0) return false;
            } else if (d instanceof Concat c) {
                List<Doc> parts = c.parts();
                for (int i = parts.size() - 1; i >= 0; i--) {
                    work.push(new Frame(0, mode, parts.get(i)));
                }
            } else if (d instanceof Indent i) {
                work.push(new Frame(0, mode, i.content()));
            } else if (d instanceof Group g) {
                // Nested groups are measured flat. If the whole head does not fit flat, the caller
                // breaks this group.
                work.push(new Frame(0, true, g.content()));
            } else if (d instanceof Line l) {
                if (!mode) {
                    // Only frames taken from the rest can be in break mode, because everything
                    // reached from the head is flat. A break there ends the current line.
                    return true;  // reached a break - what came before fits
                }
                if (l.kind() == Kind.HARD) {
                    // Any group containing a hardline therefore never renders flat.
                    return false;  // hardline cannot fit on one line
                }
                // NORMAL -> space (1 char); SOFT -> nothing
                if (l.kind() == Kind.NORMAL) {
                    if (--width < 0) return false;
                }
            } else {
                throw new IllegalStateException("Unhandled Doc: " + d);
            }
        }
    }
}

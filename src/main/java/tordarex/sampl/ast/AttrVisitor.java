/*
 * Double-dispatch target with one visit overload for each attribute kind; ArcAttr.accept, for
 * example, calls back visit(ArcAttr).
 */
package tordarex.sampl.ast;

public interface AttrVisitor {
	void visit(IntervalAttr attr);
	void visit(BasicAttr attr);
	void visit(UnaryAttr attr);
	void visit(SuffixAttr attr);
	void visit(ArcAttr attr);
	void visit(CoeffAttr attr);
}

package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;

public abstract class Attr {
	private int pos;
	
	public Attr(int pos) {
		this.pos = pos;
	}
	
	public final int getPosition() { return pos; }
	
	public abstract void accept(AttrVisitor visitor);
	public void format(StringBuilder sb) { }

	/**
	 * Uses the subclass's format output, so a subclass that does not override format gets an empty
	 * text doc.
	 */
	private String formatFlat() {
		StringBuilder sb = new StringBuilder();
		format(sb);
		return sb.toString();
	}

	public Doc toDoc() {
		// Default conversion: the flat formatted text as a single doc
		return Doc.text(formatFlat());
	}
}

package tordarex.sampl.ast;

/**
 * A coeff, cover or obj attribute of a variable. cover is stored as COEFF without a coefficient.
 */
public class CoeffAttr extends Attr {
	public enum Kind {
		COEFF,
		OBJ,
	}

	private Kind kind;
	private Indexing indexing;
	private Expr ref;
	private Expr coeff;
	
	/**
	 * indexing may be null, and coeff is null only for cover.
	 */
	public CoeffAttr(int pos, Kind kind, Indexing indexing, Expr ref, Expr coeff) {
		super(pos);
		this.kind = kind;
		this.indexing = indexing;
		this.ref = ref;
		this.coeff = coeff;
	}
	
	public Kind getKind() { return kind; }
	public Indexing getIndexing() { return indexing; }
	public Expr getReference() { return ref; }
	public Expr getCoeff() { return coeff; }
	
	@Override
	public void accept(AttrVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public void format(StringBuilder sb) {
		if (kind == Kind.OBJ)
			sb.append(" obj ");
		else
			sb.append(coeff != null ? " coeff " : " cover ");
		// The optional indexing comes first, as in " coeff {i in S} c[i] 2".
		if (indexing != null) {
			indexing.format(sb);
			sb.append(' ');
		}
		ref.format(sb);
		if (coeff != null) {
			sb.append(' ');
			coeff.format(sb);
		}
	}
}

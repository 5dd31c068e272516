package tordarex.sampl.sema;

import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ProblemDecl;
import tordarex.sampl.parser.Identifier;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

import java.util.List;

/**
 * Builds a ProblemDecl from parser callbacks. Every other attribute is rejected by the DeclSema
 * defaults.
 */
final class ProblemDeclSema extends DeclSema {
	private ProblemDecl decl;
	
	ProblemDeclSema(Sema sema, int pos, String name, String alias) {
		super(sema);
		decl = new ProblemDecl(pos, name, alias);
	}

	@Override
	ProblemDecl getDecl() {
		return decl;
	}

	/**
	 * An unindexed problem keeps the plain PROBLEM type. onIndexing replaces it with a map whose
	 * dimension is the indexing dimension, so that subscripted references to the problem pass.
	 */
	@Override
	public void onIndexing(Indexing indexing) {
		if (!Sema.isValid(indexing))
			return;
		decl.setIndexing(indexing);
		decl.setType(MapType.get(indexing.getDimension(), Types.PROBLEM));
	}

	/**
	 * Each item must name something already declared. The names are kept on the declaration.
	 */
	@Override
	public void onProblemItems(int colonPos, List<Token> items) {
		for (Token item : items) {
			Identifier id = item.getIdentifier();
			decl.getItems().add(id.getName());
			if (id.getDecl() == null)
				report(item, "'%s' is not declared", id);
		}
	}
}

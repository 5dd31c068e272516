/*
 * Keeps the EnvironDecl made at construction; only onIndexing changes it, attaching a valid
 * indexing and retyping the declaration as a map of ENVIRONMENT values of that dimension.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.EnvironDecl;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

/**
 * Builds an EnvironDecl from parser callbacks. Only the indexing is accepted.
 */
final class EnvironDeclSema extends DeclSema {
	private EnvironDecl decl;
	
	EnvironDeclSema(Sema sema, int pos, String name) {
		super(sema);
		decl = new EnvironDecl(pos, name);
	}

	@Override
	EnvironDecl getDecl() {
		return decl;
	}

	@Override
	public void onIndexing(Indexing indexing) {
		// An invalid indexing is dropped, so the declaration stays unindexed and keeps its type.
		if (!Sema.isValid(indexing))
			return;
		decl.setIndexing(indexing);
		decl.setType(MapType.get(indexing.getDimension(), Types.ENVIRONMENT));
	}
}

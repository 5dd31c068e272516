/*
 * Implements every ASTConsumer callback as a no-op, so a consumer can extend it and override only
 * the events it needs. Used on its own, it discards every declaration, statement and data value
 * passed to it.
 */
package tordarex.sampl.sema;

import tordarex.sampl.Source;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Stmt;

/** 
 *  Empty implementation of the ASTConsumer interface.
 *
 */
public class EmptyASTConsumer implements ASTConsumer {

	@Override
	public void onSourceSwitch(Source src) {
	}

	@Override
	public void onDecl(Decl decl) {
	}

	@Override
	public void onTopLevelStmt(Stmt stmt) {
	}

	@Override
	public void onSourcesEnd() {
	}

	@Override
	public void onDataStart(SetDecl indexSet, Object args) {
	}

	@Override
	public void onDataEnd() {
	}
	
	@Override
	public void onDataStart(Decl[] table) {
	}
	
	@Override
	public void onKey(Object key) {
	}

	@Override
	public void onDefaultData(Object val) {
	}

	@Override
	public void onData(Object val) {
	}

	@Override
	public void onData(Object key, Object val, int numDim) {
	}
}

/*
 * Callback interface for the results of semantic processing: source switches, declarations,
 * top-level statements and end of sources, plus a data section's start, keys, default values, data
 * values and end.
 */
package tordarex.sampl.sema;

import tordarex.sampl.Source;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Stmt;

/** 
 *  Actions during AMPL processing.
 *
 */
public interface ASTConsumer {
	void onSourceSwitch(Source src);
	void onDecl(Decl decl);
	void onTopLevelStmt(Stmt stmt);
	void onSourcesEnd();
	void onDataStart(SetDecl indexSet, Object args);
	void onDataStart(Decl[] table);
	void onKey(Object key);
	void onDefaultData(Object val);
	void onData(Object val); 
	void onData(Object key, Object val, int numDim);
	void onDataEnd();
}

/*
 * Checks a table declaration and records the results on a TableDecl. onIndexing stores the
 * indexing, and onTableBody then validates the directions, key sets and columns, fills in the
 * declaration and sets its type. The type comes from the stored indexing, so onIndexing must run
 * before onTableBody for an indexed table to get a map type.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

final class TableDeclSema extends DeclSema {
  
  private TableDecl decl;
  
  TableDeclSema(Sema sema, int pos, String name) {
    super(sema);
    decl = new TableDecl(pos, name);
  }

  @Override TableDecl getDecl() { return decl; }
  
  @Override 
  public void onIndexing(Indexing indexing) {
    // Invalid indexing is dropped here, so the table later gets the plain TABLE type.
    if (!Sema.isValid(indexing)) 
      return;
    decl.setIndexing(indexing);
  }

  @Override
  public void onTableBody(Token inout, List<Expr> strings, Expr keySet, Direction d,
      int lbracketPos, List<Expr> keyCols, int rbracketPos, Token keyInout, Expr inExpr,
      List<ColGroup> dataCols) {
    if (inout != null)
      decl.setTableDirection(sema.convertDirection(inout));
    
    // A key-level in/out/inout keyword replaces the parsed direction d. If both are present and
    // differ, the conflict is reported, but keyInout still wins.
    if (keyInout != null) {
      Direction inoutDir = sema.convertDirection(keyInout);
      if (d != null && d != inoutDir)
        report(keyInout, "'%s' is inconsistent with '%s'", d, keyInout.getData());
      d = inoutDir;
    }
    
    if (keySet != null && !sema.expectSetExpr(keySet))
      hasErrors = true;
    if (inExpr != null && !sema.expectSetExpr(inExpr)) 
      hasErrors = true;
    
    // hasSetNames is true when an explicit key set is given, or when every key column refers to a
    // SetDecl. One non-set column makes it false, yet later columns are still scanned for the
    // arity check.
    boolean hasSetNames = keySet != null;
    if (!hasSetNames && !keyCols.isEmpty()) {
      hasSetNames = true;
      for (Expr keyCol : keyCols) {
        Referable target = keyCol.getTarget();
        if (!(target instanceof SetDecl)) {
          hasSetNames = false;
          continue;
        }
        // With a key direction keyword, each set-named key column must have dimension 1; a
        // mismatch is reported but does not set hasErrors.
        if (keyInout != null) {
          if (((SetDecl) target).getDimension() != 1) {
            report(keyInout, "'%s' requires set of arity 1", keyInout.getData());
          }
        }
      }
    }
    
    decl.setKeySpec(keySet, d, keyCols, inExpr, hasSetNames);
    if (strings != null)
      decl.setStrings(strings);
    // Without a key set and data columns, the only accepted form is set-named key columns plus a
    // key direction keyword. The key spec and strings are already recorded by this point, but the
    // type is left unset.
    if (keySet == null && (!hasSetNames || keyInout == null) && dataCols == null) {
      hasErrors = true;
      sema.report(decl.getStart(),
          "Table has no set name and no parameter/variable names");
      return;
    }
    
    if (dataCols != null)
      decl.setDataCols(dataCols);
        
    Indexing indexing = decl.getIndexing();
    Type type = Types.TABLE;
    // For example, an indexing of dimension 2 gives MapType.get(2, TABLE).
    if (indexing != null) {
      type = MapType.get(indexing.getDimension(), type);
    }
    decl.setType(type);
  }

}

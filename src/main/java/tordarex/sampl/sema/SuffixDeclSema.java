/*
 * Builds the declaration of a suffix: the constructor creates the SuffixDecl, attribute callbacks
 * add to it, and getDecl hands it back to the caller.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.parser.Token;

public class SuffixDeclSema extends DeclSema {
  
  private SuffixDecl decl;
  
  SuffixDeclSema(Sema sema, int pos, String name) {
    super(sema);
    decl = new SuffixDecl(pos, name);
  }
  
  @Override
  public void onIndexing(Indexing indexing) {
    // Indexing is ignored for suffix declarations.
  }
  
  @Override
  public void onBasicAttr(Token keyword) {
    BasicAttr.Kind kind;
    switch (keyword.getKind()) {
      case KW_IN:
        kind = BasicAttr.Kind.IN;
        break;
      case KW_OUT:
        kind = BasicAttr.Kind.OUT;
        break;
      case KW_INOUT:
        kind = BasicAttr.Kind.INOUT;
        break;
      // Only in, out and inout are valid for a suffix; any other keyword is reported and no
      // attribute is added.
      default:
        reportInvalidAttr(keyword);
        return;
    }
    decl.addAttr(new BasicAttr(keyword.getStartPosition(), kind));
  }

  @Override
  Decl getDecl() {
    return decl;
  }

}

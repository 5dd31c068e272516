/*
 * Answers LSP document-symbol requests by turning each symbol of a document, as listed by the
 * processor, into a DocumentSymbol. getKindType picks a SymbolKind from the declaration class, and
 * getDescription builds the detail text from the type name, indexing and alias. Any exception
 * produces an empty list instead of a failed future.
 */
package tordarex.TextServices;

import tordarex.AMPLDoc;
import tordarex.AMPLTextDocumentService;
import tordarex.SimpleAMPLProcessor;
import tordarex.Util;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.VariableDecl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class DocumentSymbolService extends TextService {
    public DocumentSymbolService(AMPLTextDocumentService s) {
        super(s);
    }

    /**
     * Checks run in order and the first match wins. Symbolic parameters map to String and other
     * parameters to Number, and any unlisted Referable also maps to String.
     */
    public static SymbolKind getKindType(Referable decl) {
        if (decl instanceof VariableDecl)
            return SymbolKind.Variable;
        if (decl instanceof ConstraintDecl)
            return SymbolKind.Method;
        if (decl instanceof ObjectiveDecl)
            return SymbolKind.Function;
        if (decl instanceof TableDecl)
            return SymbolKind.Class;
        if (decl instanceof ParameterDecl) {
            if(((ParameterDecl)decl).isSymbolic())
                return SymbolKind.String;
            return SymbolKind.Number;
        }
        if (decl instanceof SetDecl)
            return SymbolKind.Package;
        if (decl instanceof SuffixDecl)
            return SymbolKind.Property;
        return SymbolKind.String;
    }

    /**
     * A parameter with indexing and an alias yields "parameter", a space, the formatted indexing,
     * a space and the alias. A declaration that Util.getType does not know starts from "".
     */
    public static String getDescription(Decl decl) {
        StringBuilder sb = new StringBuilder();
        sb.append(Util.getType(decl));
        Indexing i = decl.getIndexing();
        if(i != null) {
            sb.append(" ");
            i.format(sb);
        }
        if(decl.getAlias() != null) {
            sb.append(" " + decl.getAlias());
        }
        return sb.toString();
    }

    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(DocumentSymbolParams params) {
        try {
            Util.log("Call getAllsymobls");
            // If no document is found and target is null, the next line throws and the catch
            // returns an empty list.
            AMPLDoc target = parent().getDocFromPath(params.getTextDocument().getUri());
            List<SimpleAMPLProcessor.MySymbol> ls = parent().parser().getCurrentDocumentSymbols(target.uri().toString());
            List<Either<SymbolInformation, DocumentSymbol>> ds = new ArrayList<>(ls.size());
            for (SimpleAMPLProcessor.MySymbol s : ls) {
                // The full range spans the declaration from start to end. The selection range
                // covers only name.length() characters from start, e.g. start 120 and name "x"
                // give 120 to 121. No children are set, so the result is flat.
                DocumentSymbol d = new DocumentSymbol(
                        s.name, getKindType(s.decl),
                        target.toRange(s.location.start, s.location.end),
                        target.toRange(s.location.start, s.location.start + s.name.length()),
                        getDescription(s.decl));
                ds.add(Either.forRight(d));
            }
            return CompletableFuture.completedFuture(ds);
        } catch (Exception e) {
            // Failures are logged at INFO level and reported to the client as no symbols.
            Util.logMessage.accept(Util.LogLevel.INFO, "Error retrieving symbols: " + e.getMessage());
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
    }
}

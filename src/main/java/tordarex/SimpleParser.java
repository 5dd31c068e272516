/*
 * Parses one AMPL document after the documents listed before it, then lets callers query the
 * declarations, diagnostics and include names found. Each call to parse resets the errors and
 * include names and builds a new Sema and Parser chain, with either its own MyASTConsumer or an
 * AST consumer the caller supplies. It then sets the include directory, parses every document that
 * precedes the current one, and finally parses the current one. The consumer passed to Sema fills
 * declaredSymbols, the source name lists and includedFiles, and MyDiag adds each diagnostic to
 * errors. The getters therefore reflect the most recent parse.
 */
package tordarex;

import tordarex.sampl.Diagnostic;
import tordarex.sampl.DiagnosticHandler;
import tordarex.sampl.Source;
import tordarex.sampl.ast.BasicStmt;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.ast.StringLiteral;
import tordarex.sampl.measure.MeasureUnitHandler;
import tordarex.sampl.parser.IdentifierTable;
import tordarex.sampl.parser.Parser;
import tordarex.sampl.parser.TokenHandler;
import tordarex.sampl.sema.ASTConsumer;
import tordarex.sampl.sema.IncludeDirProvider;
import tordarex.sampl.sema.Sema;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SimpleParser {
    IdentifierTable idTable;

    /**
     * Delegates to consumer, which is only created by a parse with a null astConsumer argument, so
     * this needs such a parse first.
     */
    public String getParsedSourceWithName(String name) {
        return consumer.getParsedSourceWithName(name);
    }

    /**
     * Tracks which file names were seen, tags each declaration with the current source's
     * normalized path, and copies include file names into the owning SimpleParser.
     */
    public class MyASTConsumer implements ASTConsumer {
        Source current = null;
        String currentSourceStringRep;
        List<String> sources = new ArrayList<>();
        List<String> sourcesFullPath = new ArrayList<>();
        SimpleParser p;

        /**
         * Reduces a path or file URI to its last name element, e.g. "file:/tmp/m/a.mod" gives
         * "a.mod" and "dir/b.dat" gives "b.dat". A null input gives "". If URI or Path conversion
         * throws, the text after the last '/' is used instead.
         */
        public String extractFileName(String input) {
            if (input == null)
                return "";
            try {
                if (input.startsWith("file:/")) {
                    URI uri = URI.create(input);
                    return Paths.get(uri).getFileName().toString();
                } else  return Paths.get(input).getFileName().toString();

            } catch (Exception e) {
                // Fallback if not a valid URI or Path
                int lastSlash = input.lastIndexOf('/');
                return lastSlash >= 0 ? input.substring(lastSlash + 1) : input;
            }
        }

        /**
         * Matches on file name alone, so files with the same name in different directories count
         * as one.
         */
        public boolean alreadyParsed(String input) {
            return sources.contains(extractFileName(input));
        }

        /**
         * Relies on sources and sourcesFullPath sharing indices, and returns null for a name never
         * seen.
         */
        public String getParsedSourceWithName(String name) {
            int i = sources.indexOf(extractFileName(name));
            if (i >= 0) return sourcesFullPath.get(i);
            return null;
        }

        /**
         * Must run before the declarations of a source arrive, because onDecl tags each
         * declaration with the path stored here. Both name lists stay free of duplicates and grow
         * together, so a file name keeps the full path of the first source that had it.
         */
        public void onSourceSwitch(Source s) {
            String sn = extractFileName(s.getName());
            if (!sources.contains(sn)) {
                sources.add(sn);
                sourcesFullPath.add(s.getName());
            }
            current = s;
            // Declarations get this absolute, normalized form, while sourcesFullPath keeps the raw
            // source name.
            currentSourceStringRep = Util.normalizeDocPath(s.getName());
            Util.log("Changed source to " + s.getName());
        }

        public void onDecl(Decl d) {
            MyDecl md = new MyDecl();
            md.doc = currentSourceStringRep;
            md.decl = d;
            // Only valid declarations are stored, keyed by name, so a later one with the same name
            // replaces the earlier one; invalid ones are only logged.
            if (md.decl.isValid())
                declaredSymbols.put(d.getName(), md);
            Util.log("added decl: " + d.getName() + " [" + d.getStart() + "," + d.getEnd() + "] file: " + md.doc);
        }

        /**
         * Only include statements whose filename is a string literal are recorded. The name is
         * stored as written, unresolved, and repeats are kept.
         */
        public void onTopLevelStmt(Stmt s) {
            if (!(s instanceof BasicStmt bs))
                return;

            if (!bs.isInclude())
                return;

            if (!(bs.getFilename() instanceof StringLiteral))
                return;

            String filename = ((StringLiteral) bs.getFilename()).getValue();
            p.includedFiles.add(filename);
        }

        /**
         * The data events below are ignored.
         */
        public void onSourcesEnd()                         {}

        public void onDataStart(SetDecl decl, Object key)  {}

        public void onDataEnd()                            {}

        public void onDataStart(Decl[] decls)              {}

        public void onKey(Object key)                      {}

        public void onData(Object value)                   {}

        public void onDefaultData(Object value)            {}

        public void onData(Object key, Object value, int index) {}

        public MyASTConsumer(SimpleParser p) {
            this.p = p;
        }
    }

    /**
     * Pairs a declaration with the normalized path of the source it came from.
     */
    class MyDecl {
        public Decl decl;
        public String doc;

        public String toString() {
            if (decl == null)
                return "No declaration";
            return decl.toString();
        }
    }

    /**
     * Returns the consumer's own list, not a copy, so it reflects whichever consumer the latest
     * owned parse created.
     */
    public List<String> knownFiles() {
        return consumer.sources;
    }

    public IdentifierTable getIdTable() {
        return idTable;
    }

    /// Returns a map to all known declaration
    public Map<String, MyDecl> getDeclaredSymbols() {
        return declaredSymbols;
    }

    /// Returns all errors collected during the last parse
    public List<Diagnostic> getErrors() {
        return errors;
    }

    /// Returns a map where every filename is associated an error list
    public Map<String, List<Diagnostic>> getErrorsBySource() {
        // Groups errors by their source name, keeping each list in the order the errors were
        // reported; a new map is built on each call.
        Map<String, List<Diagnostic>> res = new HashMap<>();
        for (Diagnostic d : errors) {
            String src = d.getSourceName();
            if (res.containsKey(src))
                res.get(src).add(d);
            else {
                List<Diagnostic> newList = new ArrayList<>();
                newList.add(d);
                res.put(src, newList);
            }
        }
        return res;
    }

    /**
     * A null astConsumer makes this class record sources and declarations itself. Otherwise the
     * given consumer gets the AST, and the consumer field and the declarations still hold those of
     * an earlier parse.
     */
    public void parse(AMPLDoc current, Collection<AMPLDoc> docs, TokenHandler tokenHandler, String currentDir, ASTConsumer astConsumer) {
        // Errors and include names are reset on every call, but declaredSymbols only when this
        // class supplies the consumer.
        clearState();
        if(astConsumer == null) {
            declaredSymbols.clear();
            // Creates a new consumer, so the source name lists restart empty on each such parse.
            initializeComponents();
        } else {
            initializeComponentsForFormatting(astConsumer);
        }
        setCurrentDir(currentDir);
        // Preceding documents go first so their declarations already exist when the current
        // document is parsed.
        parsePreFiles(current, docs);
        if (current != null) {
            parseCurrentFile(current, tokenHandler, astConsumer);
        }
    }

    private void clearState() {
        errors.clear();
        includedFiles.clear();
    }

    /**
     * Appends every diagnostic to errors in the order the parser or Sema reports it.
     */
    class MyDiag implements DiagnosticHandler {

        public void diagnostic(Diagnostic d) {
            errors.add(d);
        }
    }

    /**
     * Gives Sema the single directory stored by setCurrentDir; getIncludes returns null until one
     * is set.
     */
    class MyIncludeDirProvider implements IncludeDirProvider {

        String dir_;

        public void SetCurrentDir(String dir) {
            dir_ = dir;
        }

        public String getIncludes() {
            return dir_;
        }
    }

    public void setCurrentDir(String dir) {
        mip.SetCurrentDir(dir);
    }

    private void initializeComponents() {
        mip = new MyIncludeDirProvider();
        consumer = new MyASTConsumer(this);
        MyDiag diagHandler = new MyDiag();
        // Sema and Parser share this identifier table and diagnostic handler.
        idTable = new IdentifierTable(true);
        sema = new Sema(diagHandler, consumer, idTable, mip);
        sema.setMeasureUnitsEnabled(Util.measureUnitsEnabled);
        parser = new Parser(sema, idTable, diagHandler);
    }

    /**
     * Builds the same chain as initializeComponents with the caller's consumer, leaving the
     * consumer field and declaredSymbols untouched.
     */
    void initializeComponentsForFormatting(ASTConsumer c) {
        mip = new MyIncludeDirProvider();
        MyDiag diagHandler = new MyDiag();
        idTable = new IdentifierTable(true);
        sema = new Sema(diagHandler,c,idTable,mip);
        sema.setMeasureUnitsEnabled(Util.measureUnitsEnabled);
        parser = new Parser(sema, idTable, diagHandler);
    }

    private void parsePreFiles(AMPLDoc current, Collection<AMPLDoc> docs) {
        for (AMPLDoc doc : getPreFiles(current, docs)) {
            try {
                if (Util.measureUnitsEnabled) {
                    MeasureUnitHandler.applyUnitPragmas(doc.contents);
                }
                parser.parse(Source.newStringSource(doc.uri().toString(), doc.contents), isDatFile(doc));
            } catch (Exception e) {
                // in caso ignoriamo
            }
        }
    }

    private void parseCurrentFile(AMPLDoc current, TokenHandler tokenHandler, ASTConsumer alternativeASTConsumer) {
        try {
            if (Util.measureUnitsEnabled) {
                MeasureUnitHandler.applyUnitPragmas(current.contents);
            }
            // The token handler is installed only after the preceding documents were parsed, so it
            // is in place only for this parse.
            if (tokenHandler != null) {
                if (tokenHandler instanceof MyTokenizer) {
                    ((MyTokenizer) tokenHandler).setSource(current);
                }
                parser.setTokenHandler(tokenHandler);
            }
            // With its own consumer, the parse is skipped when a source with the same file name
            // already reached onSourceSwitch in this parse. For example, a preceding
            // "other/model.mod" causes the current "model.mod" to be skipped.
            if (alternativeASTConsumer == null && consumer != null) {
                if(!consumer.alreadyParsed(current.uri().toString()))
                    parser.parse(Source.newStringSource(current.uri().toString(), current.contents), isDatFile(current));
            } else
                parser.parse(Source.newStringSource(current.uri().toString(), current.contents), isDatFile(current));
        } catch (Exception e) {
            // The exception is logged and not rethrown; diagnostics and declarations gathered so
            // far remain.
            Util.log("Exception in parseCurrrentFile\n" + e.getMessage());
        }
    }

    /**
     * Returns the documents before current in the collection's iteration order, stopping at the
     * first one with an equal URI. If current is absent, all documents are returned; with null or
     * empty input, the list is empty.
     */
    public List<AMPLDoc> getPreFiles(AMPLDoc current, Collection<AMPLDoc> docs) {
        List<AMPLDoc> preFiles = new ArrayList<>();

        if (docs == null || docs.isEmpty() || current == null) {
            return preFiles;
        }

        for (AMPLDoc doc : docs) {
            if (current.uri().equals(doc.uri())) {
                break;
            }
            preFiles.add(doc);
        }

        return preFiles;
    }

    /**
     * Compares in lower case, so "Data.DAT" counts as a data file.
     */
    static boolean isDatFile(AMPLDoc doc) {
        return doc.uri().toString().toLowerCase().endsWith(".dat");
    }

    /**
     * Persists across parses that use a caller-supplied consumer, because it is cleared only in
     * the other case.
     */
    HashMap<String, MyDecl> declaredSymbols = new HashMap<String, MyDecl>();
    ArrayList<Diagnostic> errors = new ArrayList<Diagnostic>();
    /// Names of the files included in the last parse, as the include commands write them
    List<String> includedFiles = new ArrayList<>();
    Sema sema;
    MyIncludeDirProvider mip;
    MyASTConsumer consumer;
    Parser parser;
}

package tordarex;

import tordarex.sampl.Diagnostic;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Function;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.parser.Identifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a very simple wrapper around the SAMPL parser.
 */
public class SimpleAMPLProcessor {
    MyTokenizer th;
    MyFormatter fm;
    SimpleParser parser;
    //see if this is necessary or we override the offsets and lengths that AMPLLanguageServer provides.
    int lastWordLength;
    // list of additional proposals to add to the default list of words
    // in the hover and completion service: the files included by the last parse.
    Collection<String> additionalProposals = new ArrayList<>();
    //needed for using and include commands in AMPL
    String currentDir;

    /**
     * A document path plus start and end offsets, e.g. "model.mod:10-15" when printed.
     */
    public class MyDefinitionLocation {
        public String doc;
        public int    start;
        public int    end;

        public MyDefinitionLocation(String doc, int start, int end) {
            this.doc = doc;
            this.start = start;
            this.end = end;
        }

        public MyDefinitionLocation(String doc, Decl dec) {
            this.doc = doc;
            this.start = dec.getStart();
            this.end = dec.getEnd();
        }

        public String toString() {
            if (doc == null) {
                return "No document";
            }
            return String.format("%s:%d-%d", doc, start, end);
        }
    }

    public class MyCompletionProposal {
        public String    replacementString;
        public int       replacementOffset;
        public int       replacementLength;
        public int       cursorPosition;
        public String    displayString;
        public String    additionalProposalInfo;
        public Referable entity;

        public MyCompletionProposal(String replacementString, int replacementOffset,
                int replacementLength, int cursorPosition, String displayString,
                String additionalProposalInfo, Referable entity) {
            this.replacementString = replacementString;
            this.replacementOffset = replacementOffset;
            this.replacementLength = replacementLength;
            this.cursorPosition = cursorPosition;
            this.displayString = displayString;
            this.additionalProposalInfo = additionalProposalInfo;
            this.entity = entity;
        }
    }

    public class MyHoverProposal {
        public String text;

        public MyHoverProposal(String t) {
            text = t;
        }
    }

    /**
     * A declared name with its location; the two-argument constructor leaves dec and decl null.
     */
    public class MySymbol {
        public String                   name;
        public String                   dec;
        public MyDefinitionLocation location;
        public Decl decl;

        public MySymbol(String name, MyDefinitionLocation loc) {
            this.name = name;
            this.location = loc;
        }

        public MySymbol(Decl dec, String doc) {
            this.name = dec.getName();
            this.location = new MyDefinitionLocation(doc, dec);
            this.decl = dec;
            this.dec = dec.toString();
        }
    }

    SimpleAMPLProcessor() {
        parser = new SimpleParser();
        th = new MyTokenizer();
        fm = new MyFormatter(this);
    }

    /**
     * Returns a list of diagnostic errors from the most recent parsing operation.
     *
     *
     * @return a list of {@link Diagnostic} objects, or an empty list if no parser is available
     */
    public List<Diagnostic> getErrors() {
        if (parser != null) {
            return parser.getErrors();
        }
        return new ArrayList<>();
    }

    /**
     * Returns diagnostic errors organized by their source documents.
     *
     *
     * @return a map where keys are source file paths and values are lists of diagnostics for that source,
     *         or an empty map if no parser is available
     */
    public Map<String, List<Diagnostic>> getErrorsBySource() {
        if (parser != null) {
            return parser.getErrorsBySource();
        }
        return new HashMap<>();
    }

    public void Parse(AMPLDoc current) {
        Parse(current, null);
    }

    public void Parse(AMPLDoc current, Collection<AMPLDoc> src) {
        // Clearing first keeps tokens from an earlier parse from accumulating in the tokenizer.
        th.clear();
        parser.parse(current, src, th, currentDir, null);
        setAdditionalProposals(parser.includedFiles);
    }

    /**
     * Parses with the formatter's tokenizer, which collects the comments; th stays the one that
     * later Parse calls use. Resets additionalProposals to empty.
     */
    public String Format(AMPLDoc current, Collection<AMPLDoc> src) {
        additionalProposals = new ArrayList<String>();
        parser.initializeComponentsForFormatting(fm);
        fm.tokenizer().clear();
        fm.clearText();
        fm.setCurrentDoc(current);
        parser.parse(current, src, fm.tokenizer(), currentDir, fm);
        return fm.getFormattedText();
    }

    public void setAdditionalProposals(Collection<String> additionalProposals) {
        this.additionalProposals = additionalProposals;
    }

    public List<MyCompletionProposal> getCompletionProposals(String beginningWith, int offset, boolean markdown) {
        Map<String, Identifier> map = populateWithStartString(beginningWith, false);
        return getProposals(offset, map, markdown);
    }

    public MySymbol getSymbol(String name) {
        // Returns null for names without a declaration.
        SimpleParser.MyDecl e = parser.getDeclaredSymbols().get(name);
        if (e == null) {
            return null;
        }
        return new MySymbol(e.decl, e.doc);
    }

    /**
     * Returns a symbol table of all declarations in the current document.
     * 
     * Each MyDecl in the parser's symbol table records the document where the declaration occurs,
     * which is used to filter the symbols.
     * 
     * @param currentDocURI the URI of the current document to analyze (can be full URI or relative path)
     * @return a list of symbols (Decl) that are declared in the current document
     */
    public List<MySymbol> getCurrentDocumentSymbols(String currentDocURI) {
        // Util.normalizeDocPath gives the real path of a file: URI, as it does for MyDecl.doc
        currentDocURI = Util.normalizeDocPath(currentDocURI);
        
        ArrayList<MySymbol> l = new ArrayList<>();
        
        // Get the symbol table from the parser which contains MyDecl objects
        Map<String, SimpleParser.MyDecl> symbolTable = parser.getDeclaredSymbols();
        
        // Filter symbols by document URI
        for (var entry : symbolTable.entrySet()) {
            SimpleParser.MyDecl myDecl = entry.getValue();
            // Use the doc field from MyDecl to filter symbols by their actual document
            if (myDecl.doc.equals(currentDocURI)) {
                l.add(new MySymbol(myDecl.decl, myDecl.doc));
            }
        }
        
        return l;
    }

    public List<MySymbol> getAllSymbols() {

        // now create a list of all the declared symbols in all parsed ampl sources reachable from the current source
        ArrayList<MySymbol> l = new ArrayList<>();

        for (var entry : parser.getDeclaredSymbols().values()) {
            l.add(new MySymbol(entry.decl, entry.doc));
        }

        return l;
    }

    public MyDefinitionLocation getDefinitionLocation(String word) {
        if (word == null) {
            return null;
        }
        SimpleParser.MyDecl dec = parser.getDeclaredSymbols().get(word);
        if (dec == null) {
            // maybe it is a file
            if (parser.getParsedSourceWithName(word) != null) {
                // A matching source file name yields the range 0-0 of that file, so navigation
                // lands at its start.
                return new MyDefinitionLocation(parser.getParsedSourceWithName(word), 0, 0);
            }
            return null;
        }
        
        Util.log("found for " + word + " the bounds " + dec.decl.getStart() + ":" + dec.decl.getEnd());
        
        return new MyDefinitionLocation(dec.doc, dec.decl.getStart(), dec.decl.getEnd());
    }


    public List<MyHoverProposal> getHoverProposals(String word, boolean markdown) {
        Map<String, Identifier> map = new HashMap<>();
        Identifier id = parser.idTable.getMap().get(word);
        if(id != null) {
            map.put(id.toString(), id);
        }
        // An additional proposal equal to the word replaces the identifier under the same key with
        // null, so its hover comes from HelpProvider.
        for (String name: additionalProposals) {
            if (name.equals(word)) {
                map.put(name, null);
            }
        }
        
        var hovers = new ArrayList<MyHoverProposal>(map.size());
        for (Map.Entry<String, Identifier> e : map.entrySet()) {
            // Declared non-function identifiers show their formatted declaration; functions,
            // keywords and additional proposals use HelpProvider text, or the bare word when none
            // exists.
            if (e.getValue() != null && e.getValue().getDecl() != null && !(e.getValue().getDecl() instanceof Function)) {
                hovers.add(new MyHoverProposal(getDisplayString(e.getValue(), markdown)));
            }
            else {
                List<String> s = HelpProvider.getHelp(e.getKey(), markdown);
                if (s != null) {
                    s.forEach(hoverText -> hovers.add(new MyHoverProposal(hoverText)));
                } 
                else {
                    hovers.add(new MyHoverProposal(e.getKey()));
                }
            }
        }
        
        return hovers;
    }

    private List<MyCompletionProposal> getProposals(int offset, Map<String, Identifier> map, boolean markdown) {
        ArrayList<MyCompletionProposal> completions = new ArrayList<>(map.size());
        for (Map.Entry<String, Identifier> e : map.entrySet()) {
            completions.add(getCompletionProposal(e.getKey(), e.getValue(), offset, markdown));
        }
        return completions;
    }

    /**
     * Given a starting string, find all identifiers that start with that string, and stores them in a
     * map. If strings from the additionalProposals Collection also start with the same string, they
     * are also added.
     * 
     * @param beginningWith the beginning of the word being typed
     * @param includeCurrentWord if true, include the current word being typed in the match
     * @return a map from strings to Identifiers.
     */
    private Map<String, Identifier> populateWithStartString(String beginningWith, boolean includeCurrentWord) {
        Map<String, Identifier> map = new HashMap<String, Identifier>();
        if (beginningWith == null || beginningWith.isEmpty()) {
            return map;
        }
        
        // Recorded so proposals replace exactly the typed prefix; an empty prefix returns earlier
        // and leaves the previous length in place.
        lastWordLength = beginningWith.length();
        
        for (Identifier id : parser.idTable.getMap().values()) {
            // The exact word is skipped unless includeCurrentWord is set: typing "x" proposes "xy"
            // but not "x".
            if (id.toString().startsWith(beginningWith) && (includeCurrentWord || !id.toString().equals(beginningWith))) {
                map.put(id.toString(), id);
            }
        }
        
        for (String name : additionalProposals) {
            if (name.startsWith(beginningWith) && (includeCurrentWord || !name.equals(beginningWith))) {
                // Additional names map to a null identifier and override an identifier of the same
                // name; they later become quoted file proposals.
                map.put(name, null);
            }
        }
        
        return map;
    }

    /**
     * Given an identifier, format it for inclusion as a completion proposal.
     * 
     * @param name the text to possibly insert at the offset
     * @param id the id associated with the text
     * @param offset the current offset of the cursor in the editor
     * @return a MyCompletionProposal, for inclusion in a vector.
     */
    private MyCompletionProposal getCompletionProposal(String name, Identifier id, int offset, boolean markdown) {
        if (id != null) {
            StringBuilder s = new StringBuilder(id.toString());
            int length = s.length();
            // if its a var with indexed, add square brackets
            if (id.getDecl() != null && id.getDecl().getIndexing() != null) {
                // One comma per extra index part: three parts turn "x" into "x[,,]", and length 2
                // puts the cursor just after "[".
                s.append("[");
                for (int i = 1; i < id.getDecl().getIndexing().getNumParts(); i++) {
                    s.append(",");
                }
                s.append("]");
                length++;
            }
            String additionalInfo = null;
            if (id.getDecl() == null || id.getDecl() instanceof Function) {
                List<String> helps = HelpProvider.getHelp(id.toString(), markdown);
                if (helps != null && !helps.isEmpty()) {
                    // Only the first help entry is shown in the completion detail.
                    additionalInfo = helps.getFirst();
                }
            }
            // Example: cursor at 20 after typing "co" gives replacement offset 18 and length 2.
            return new MyCompletionProposal(s.toString(), offset - lastWordLength, lastWordLength, length,
                    getDisplayString(id), additionalInfo, id.getDecl());
        }
        // "data" becomes "'data'", with the cursor after the closing quote at 6.
        String nameWithQuotes = String.format("'%s'", name);
        int length = nameWithQuotes.length();
        return new MyCompletionProposal(
            nameWithQuotes, offset - lastWordLength, lastWordLength, length, "(file) " + name, null, null);
    }

    /**
     * Returns the text to display in the completion list for the passed identifier. If the identifier
     * has a Referable associated with it, this means its a variable, constraint, etc. and will provide
     * more information.
     * 
     * @param id an identifier
     * @return the text to display for the identifier in the completion list
     */
    private String getDisplayString(Identifier id) {
        // Completion entries always use the markdown form, regardless of the flag passed with the
        // request.
        return getDisplayString(id,true);
    }
    private String getDisplayString(Identifier id,boolean markdown) {
        String description = null;
        if (id.getDecl() != null) {
            // If a measure unit or an alias is associated we add it.
            StringBuilder sb = new StringBuilder();
            Referable declr = id.getDecl();
            declr.format(sb);
            description = sb.toString();
            // Markdown wraps the declaration in an ampl code fence; unit and alias lines follow
            // only for Decl declarations.
            MarkdownBuilder mb = new MarkdownBuilder(markdown).addCodeTitle(sb.toString(),"ampl");
            if(declr instanceof Decl d ) {
                if(d.getCalcMeasureUnit() != null) {
                    mb.addUnit(d.getCalcMeasureUnit());
                }
                if(d.getAlias() != null) {
                    mb.addParagraph(d.getAlias());
                }
            }
            return mb.build();
        } else {
            // Only these keywords get a description; any other undeclared identifier returns its
            // bare name.
            if (id.toString().equals("var")) description = "Declare an AMPL variable";
            if (id.toString().equals("param")) description = "Declare an AMPL parameter";
            if (id.toString().equals("set")) description = "Declare an AMPL set";
            if (id.toString().equals("maximize")) description = "Maximization objective";
            if (id.toString().equals("minimize")) description = "Minimization objective";
            if (id.toString().equals("sum")) description = "Sum block";
            if(description != null ) {
                return new MarkdownBuilder(markdown).addCodeTitle(id.toString(),"ampl").addCode(description).build();
            }
        }
        return id.toString();
    }

    /**
     * Returns a List of Integers from the Document, in the vscode semantic tokens encoding.
     * 
     * @param doc the document to parse
     * @return a List of Integers
     */
    public List<Integer> getAllVSTokens(AMPLDoc doc) {
        // Parses only when no symbols are declared yet; otherwise tokens reflect the last parse,
        // which may have been another document.
        if (parser.getDeclaredSymbols().isEmpty()) {
            Parse(doc);
        }
        th.updateAllTokens(parser.getDeclaredSymbols());
        return th.generateVscodeTokens(doc);
    }

    /**
     * Updates the tokenizer's tokens with the declared symbols and returns them.
     * 
     * @param doc the document to parse
     * @return a List of tokens
     */
    public List<MyTokenizer.Token> getAllTokens(AMPLDoc doc) {
        return th.updateAllTokens(parser.getDeclaredSymbols());
    }

    public void setCurrentDir(String dir) {
        this.currentDir = dir;
    }
}

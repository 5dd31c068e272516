package tordarex;

import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.parser.TokenHandler;
import tordarex.sampl.parser.TokenKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.Position;

/**
 * Records the tokens the lexer reads from the current document and types them for semantic
 * highlighting. Type and modifier numbers are indices into the legend sent in
 * AMPLLanguageServer.initialize: types variable 0, function 1, label 2, string 3, keyword 4,
 * method 5; modifier bits declaration 1, readonly 2.
 */
public class MyTokenizer implements TokenHandler {

    private static final int TYPE_VARIABLE = 0;
    private static final int TYPE_FUNCTION = 1;
    private static final int TYPE_LABEL = 2;
    private static final int TYPE_STRING = 3;
    private static final int TYPE_KEYWORD = 4;
    private static final int TYPE_METHOD = 5;
    private static final int MOD_DECLARATION = 1;
    private static final int MOD_READONLY = 2;

    /**
     * One lexed token. The text is taken from the document as it was when lexed. A type of -1
     * means the token is not highlighted.
     */
    public static class Token {
        public TokenKind kind;
        public int position;
        public int length;
        public String text;
        public int type = -1;
        public int modifiers;

        public Token(TokenKind kind, int position, int length, String text) {
            this.kind = kind;
            this.position = position;
            this.length = length;
            this.text = text;
        }
    }

    private List<Token> tokens = new ArrayList<>();
    private AMPLDoc source;
    /**
     * The text the tokens were lexed from, kept apart from the document so later edits cannot
     * shift them.
     */
    private AMPLDoc lexed;

    public void clear() {
        tokens = new ArrayList<>();
        source = null;
        lexed = null;
    }

    /**
     * Must be called before the document is lexed.
     */
    public void setSource(AMPLDoc doc) {
        source = doc;
        lexed = new AMPLDoc(doc.contents, doc.uri());
    }

    @Override
    public void token(TokenKind kind, int position, int length) {
        String text = "";
        if (lexed != null) {
            int start = Math.max(0, Math.min(position, lexed.contents.length()));
            int end = Math.max(start, Math.min(position + length, lexed.contents.length()));
            text = lexed.contents.substring(start, end);
        }
        tokens.add(new Token(kind, position, length, text));
    }

    @Override
    public void getComment(String text) {
    }

    /**
     * Sets the type and modifiers of every token from scratch: keywords and strings by their kind,
     * names by the declaration they name. The declaration modifier goes to the first matching name
     * within a declaration of this document.
     */
    public List<Token> updateAllTokens(Map<String, SimpleParser.MyDecl> decls) {
        String doc = source == null ? null : Util.normalizeDocPath(source.uri().toString());
        Map<SimpleParser.MyDecl, Integer> declared = new HashMap<>();
        for (Token t : tokens) {
            t.type = -1;
            t.modifiers = 0;
            if (t.kind.isKeyword() || t.kind == TokenKind.S_DOT_T_DOT) {
                t.type = TYPE_KEYWORD;
            } else if (t.kind == TokenKind.STRING) {
                t.type = TYPE_STRING;
            } else if (t.kind.isIdentifier()) {
                SimpleParser.MyDecl md = decls.get(t.text);
                if (md == null || md.decl == null) {
                    continue;
                }
                applyDeclType(t, md.decl);
                Decl d = md.decl;
                if (md.doc != null && md.doc.equals(doc) && t.position >= d.getStart()
                        && (d.getEnd() < d.getStart() || t.position < d.getEnd())) {
                    declared.merge(md, t.position, Math::min);
                }
            }
        }
        for (Token t : tokens) {
            if (t.type != -1 && t.kind.isIdentifier()) {
                Integer at = declared.get(decls.get(t.text));
                if (at != null && at == t.position) {
                    t.modifiers |= MOD_DECLARATION;
                }
            }
        }
        return tokens;
    }

    private static void applyDeclType(Token t, Decl d) {
        if (d instanceof VariableDecl) {
            t.type = TYPE_VARIABLE;
        } else if (d instanceof ParameterDecl) {
            t.type = TYPE_VARIABLE;
            t.modifiers = MOD_READONLY;
        } else if (d instanceof ObjectiveDecl) {
            t.type = TYPE_FUNCTION;
        } else if (d instanceof ConstraintDecl) {
            t.type = TYPE_METHOD;
        } else if (d instanceof SetDecl) {
            t.type = TYPE_LABEL;
            t.modifiers = MOD_READONLY;
        } else {
            t.type = TYPE_LABEL;
        }
    }

    /**
     * Encodes the typed tokens as LSP semantic tokens: five numbers each, the line and start
     * relative to the previous token, the length, the type and the modifier bits. "var x;" gives
     * [0,0,3,4,0, 0,4,1,0,1]. Tokens of another document than the one lexed give an empty list.
     */
    public List<Integer> generateVscodeTokens(AMPLDoc doc) {
        List<Integer> result = new ArrayList<>();
        if (doc == null || source == null || !source.uri().equals(doc.uri())) {
            return result;
        }
        List<Token> sorted = new ArrayList<>(tokens);
        // Stable, so of tokens at one position the one lexed last comes last.
        sorted.sort(Comparator.comparingInt(t -> t.position));
        int prevLine = 0;
        int prevChar = 0;
        int end = 0;
        for (int i = 0; i < sorted.size(); i++) {
            Token t = sorted.get(i);
            if (i + 1 < sorted.size() && sorted.get(i + 1).position == t.position) {
                continue;
            }
            if (t.position < end) {
                continue;
            }
            end = t.position + t.length;
            if (t.type == -1 || t.length <= 0) {
                continue;
            }
            Position p = lexed.toPosition(t.position);
            if (lexed.toPosition(t.position + t.length).getLine() != p.getLine()) {
                continue;
            }
            int deltaLine = p.getLine() - prevLine;
            result.add(deltaLine);
            result.add(deltaLine == 0 ? p.getCharacter() - prevChar : p.getCharacter());
            result.add(t.length);
            result.add(t.type);
            result.add(t.modifiers);
            prevLine = p.getLine();
            prevChar = p.getCharacter();
        }
        return result;
    }
}

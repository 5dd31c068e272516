package tordarex.TextServices;

import tordarex.AMPLTextDocumentService;

/**
 * Base of the services that answer requests on behalf of the text document service, whose
 * documents and parser they use.
 */
public abstract class TextService {
    private final AMPLTextDocumentService parent;

    protected TextService(AMPLTextDocumentService s) {
        this.parent = s;
    }

    protected AMPLTextDocumentService parent() {
        return parent;
    }
}

package tordarex.sampl;

/**
 * A checked exception raised while reading AMPL text.
 */
public class SAMPLException extends Exception {

    private static final long serialVersionUID = 1L;

    public SAMPLException(String message) {
        super(message);
    }
}

package oracle.goldengate.util;

/**
 * General failure while processing data. Unchecked, so that event methods can throw it without
 * declaring it.
 */
public class GGException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GGException(String message) {
        super(message);
    }

    public GGException(String message, Throwable cause) {
        super(message, cause);
    }
}

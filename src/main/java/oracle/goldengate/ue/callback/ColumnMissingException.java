package oracle.goldengate.ue.callback;

/**
 * The requested column is missing.
 */
public class ColumnMissingException extends Exception {

    /**
    * Instantiate a generic ColumnMissingException with no detailed message.
    */
    public ColumnMissingException() {
        // Leaves both message and cause null, so getMessage() returns null.
        super();
    }

    /**
     * Instantiates a new instance of ColumnMissingException with the provided 
     * message. 
     *
     * @param message     The message generated while throwing
     *                    the exception.
     */
    public ColumnMissingException(String message) {
        super(message);
    }
    
    /**
     * Instantiates a new instance of ColumnMissingException with the provided
     * cause.
     *
     * @param cause     The cause for throwing this exception.
     */
    public ColumnMissingException(Throwable cause) {
        // When the cause is non-null, its toString() becomes the message, so getMessage() still
        // names the wrapped error.
        super(cause);
    }

    /**
     * Instantiates a new instance of ColumnMissingException with the provided
     * message and cause.
     *
     * @param message   The message generated while throwing the exception
     *
     * @param cause     The cause for throwing this exception.
     */
    public ColumnMissingException(String message, Throwable cause) {
        // The message is kept as given, not derived from the cause.
        super(message, cause);
    }

    /** Required for inter-JVM serialization */
    private static final long serialVersionUID = -8184293116966493021L;
}

package oracle.goldengate.ue.callback;

/**
 * The requested column operation is invalid.
 */
public class ColumnInvalidException extends Exception {

    /**
    * Instantiate a generic ColumnInvalidException with no detailed message.
    */
    public ColumnInvalidException() {
        // Leaves both message and cause null, so getMessage() returns null.
        super();
    }

    /**
     * Instantiates a new instance of ColumnInvalidException with the provided 
     * message. 
     *
     * @param message     The message generated while throwing
     *                    the exception.
     */
    public ColumnInvalidException(String message) {
        super(message);
    }
    
    /**
     * Instantiates a new instance of ColumnInvalidException with the provided
     * cause.
     *
     * @param cause     The cause for throwing this exception.
     */
    public ColumnInvalidException(Throwable cause) {
        // Exception copies the cause's toString() into the message when the cause is non-null, so
        // getMessage() still names the wrapped error.
        super(cause);
    }

    /**
     * Instantiates a new instance of ColumnInvalidException with the provided
     * message and cause.
     *
     * @param message   The message generated while throwing the exception
     *
     * @param cause     The cause for throwing this exception.
     */
    public ColumnInvalidException(String message, Throwable cause) {
        // The message is kept as given, not derived from the cause.
        super(message, cause);
    }

    /** Required for inter-JVM serialization */
    private static final long serialVersionUID = 3741708320021611050L;
}

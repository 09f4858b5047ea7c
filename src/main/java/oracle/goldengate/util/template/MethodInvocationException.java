package oracle.goldengate.util.template;

/**
 * A method called from a template failed (e.g. it does not exist for the object, takes other
 * arguments, or threw). Wraps the template engine's own exception as cause.
 */
public class MethodInvocationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MethodInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package oracle.goldengate.util;

/**
 * Callback that receives the errors of a component which cannot throw them itself (e.g.
 * {@link RollingWriter} while rolling over a file).
 */
public interface ErrorReporter {

    /**
     * @param description what failed
     * @param cause the exception that caused the failure
     * @param printExceptionType whether to show the exception's class name
     */
    void error(String description, Exception cause, boolean printExceptionType);
}

package oracle.goldengate.util;

/**
 * Configuration error: a missing, unknown or malformed setting. Unchecked, so that setters and
 * init methods can throw it without declaring it.
 */
public class ConfigException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}

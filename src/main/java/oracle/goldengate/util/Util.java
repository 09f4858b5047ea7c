package oracle.goldengate.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection, resource and file helpers.
 */
public final class Util {

    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    private Util() {
    }

    /**
     * Reads a text resource (UTF-8) from the class path or, failing that, from the file system.
     * A leading '/' is ignored for the class path lookup.
     *
     * @param name resource name (e.g. "/bash-launcher.sh") or file path
     * @return the whole content
     * @throws ConfigException if neither a resource nor a readable file has that name
     */
    public static String loadResourceAsString(String name) {
        if (name == null) {
            throw new ConfigException("Resource name is not set.");
        }
        String resource = name.startsWith("/") ? name.substring(1) : name;
        try {
            try (InputStream in = getClassLoader().getResourceAsStream(resource)) {
                if (in != null) {
                    logger.debug("loading class path resource: {}", resource);
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            File f = new File(name);
            if (f.isFile()) {
                logger.debug("loading file: {}", f.getAbsolutePath());
                return Files.readString(f.toPath(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new ConfigException("Unable to read resource \"" + name + "\": " + e.getLocalizedMessage(), e);
        }
        throw new ConfigException("Resource not found on the class path or in the file system: \"" + name + "\"");
    }

    /**
     * Creates an object with the no-arg constructor of the named class.
     *
     * @return the new object, or null (with a log line) if the class cannot be loaded or
     *         instantiated
     */
    public static Object newInstance(String className) {
        return newInstance(className, new Object[0], new Class<?>[0]);
    }

    /**
     * Creates an object with the constructor of the named class that takes the given parameter
     * types.
     *
     * @return the new object, or null (with a log line) if the class cannot be loaded or
     *         instantiated, or the constructor throws
     */
    public static Object newInstance(String className, Object[] args, Class<?>[] types) {
        if (className == null) {
            logger.warn("Unable to create an instance: class name is not set.");
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className.trim(), true, getClassLoader());
            return clazz.getConstructor(types).newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            logger.warn("Unable to create an instance of \"" + className + "\": constructor failed: " + cause, cause);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            logger.warn("Unable to create an instance of \"" + className + "\": " + e);
        }
        return null;
    }

    /**
     * Writes the text (UTF-8) to the file, replacing its content.
     */
    public static void writeFile(File file, String content) throws IOException {
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    private static ClassLoader getClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Util.class.getClassLoader();
    }
}

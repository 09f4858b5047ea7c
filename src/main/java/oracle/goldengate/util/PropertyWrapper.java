package oracle.goldengate.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies configuration properties to the bean setters of a target object: for a key
 * "&lt;prefix&gt;includeBefores" the setter setIncludeBefores is called with the value, converted to
 * the setter's parameter type (String, boolean/Boolean, int/Integer, long/Long or
 * java.util.logging.Level). When a setter is overloaded the String one is used.
 */
public class PropertyWrapper {

    private static final Logger logger = LoggerFactory.getLogger(PropertyWrapper.class);

    /** Parameter types a setter may take, in order of preference. */
    private static final List<Class<?>> TYPES = Arrays.asList(
            String.class, boolean.class, Boolean.class, int.class, Integer.class,
            long.class, Long.class, Level.class);

    /**
     * What to do with a key that has no setter or a value that does not convert to the setter's
     * type.
     */
    public enum TypeCheck {
        /** throw a ConfigException naming the key */
        STRICT,
        /** log and skip the key */
        LENIENT
    }

    private final Object target;
    private final TypeCheck typeCheck;

    /**
     * @param target the object whose setters are called
     * @param typeCheck how to treat unknown keys and bad values
     */
    public PropertyWrapper(Object target, TypeCheck typeCheck) {
        if (target == null) {
            throw new ConfigException("Unable to apply properties: the target object is null.");
        }
        this.target = target;
        this.typeCheck = typeCheck;
    }

    /**
     * Applies every property whose key starts with the prefix. Keys are applied in the map's
     * order when it has one (a LinkedHashMap or a sorted map), otherwise sorted by key.
     *
     * @param props properties (e.g. a java.util.Properties)
     * @param prefix key prefix, e.g. "gg.handler.h1.format."
     * @throws ConfigException in STRICT mode for a key without setter or a bad value; in both
     *         modes when a setter itself rejects the value
     */
    public void setProperties(Map<Object, Object> props, String prefix) {
        Map<Object, Object> ordered = props;
        if (!(props instanceof LinkedHashMap) && !(props instanceof SortedMap)) {
            ordered = new TreeMap<>((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
            ordered.putAll(props);
        }
        for (Map.Entry<Object, Object> e : ordered.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                Object value = e.getValue();
                setProperty(key.substring(prefix.length()), value == null ? null : value.toString(), key);
            }
        }
    }

    /** Applies one property: calls set&lt;Name&gt; with the converted value. */
    private void setProperty(String name, String value, String key) {
        if (name == null || name.isEmpty()) {
            problem("No property name in key \"" + key + "\"", null);
            return;
        }
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method setter = findSetter(setterName);
        if (setter == null) {
            problem("No setter " + setterName + "(...) taking a String, boolean, int, long or Level on "
                    + target.getClass().getName() + " for property \"" + key + "\"", null);
            return;
        }

        Object arg;
        try {
            arg = convert(value, setter.getParameterTypes()[0]);
        } catch (IllegalArgumentException ex) {
            problem("Invalid value \"" + value + "\" for property \"" + key + "\" (expected "
                    + setter.getParameterTypes()[0].getSimpleName() + "): " + ex.getMessage(), ex);
            return;
        }

        logger.debug("setting property {}={} with {}", key, value, setterName);
        try {
            // a public setter of a non-public class (e.g. a nested one) needs this
            setter.trySetAccessible();
            setter.invoke(target, arg);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new ConfigException("Unable to set property \"" + key + "\": " + cause, cause);
        } catch (IllegalAccessException ex) {
            throw new ConfigException("Unable to set property \"" + key + "\": " + ex, ex);
        }
    }

    /** The public one-argument setter of that name with the most preferred supported type. */
    private Method findSetter(String setterName) {
        List<Method> candidates = new ArrayList<>();
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterCount() == 1
                    && TYPES.contains(m.getParameterTypes()[0])) {
                candidates.add(m);
            }
        }
        candidates.sort((a, b) -> TYPES.indexOf(a.getParameterTypes()[0]) - TYPES.indexOf(b.getParameterTypes()[0]));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private static Object convert(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        }
        if (value == null) {
            throw new IllegalArgumentException("no value");
        }
        String v = value.trim();
        if (type == boolean.class || type == Boolean.class) {
            if (v.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (v.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("not true or false");
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(v);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(v);
        }
        return Level.parse(v);
    }

    private void problem(String msg, Exception cause) {
        if (typeCheck == TypeCheck.STRICT) {
            logger.error(msg);
            throw new ConfigException(msg, cause);
        }
        if (cause != null) {
            logger.warn(msg + "; property skipped.");
        } else {
            logger.info(msg + "; property skipped.");
        }
    }
}

package oracle.goldengate.util.template;

import java.io.PrintWriter;
import java.util.Properties;

import oracle.goldengate.util.DsMetric;

/**
 * A template engine bound to one template: named objects are put into its context and the
 * template is rendered with them.
 */
public interface TemplateLanguage {

    /**
     * Loads the template.
     *
     * @param props the configuration properties
     * @throws oracle.goldengate.util.ConfigException if the template cannot be found or parsed
     */
    void init(Properties props);

    /**
     * Adds (or replaces) a context object that the template refers to by name.
     */
    void put(String name, Object value);

    /**
     * Renders the template with the current context into the writer.
     *
     * @throws MethodInvocationException if a method called by the template fails
     * @throws oracle.goldengate.util.ConfigException if the template is not loaded or cannot be
     *         rendered
     */
    void apply(PrintWriter out) throws MethodInvocationException;

    /**
     * @return the engine's own writer, an in-memory buffer whose size is reported to the metric
     *         given by {@link #setMetrics(DsMetric)}; the same writer until it is cleared
     */
    PrintWriter getNgWriter();

    /**
     * Empties the buffer of {@link #getNgWriter()}.
     */
    void clearNgWriter();

    /**
     * @param metric metric that the writer of {@link #getNgWriter()} reports into; may be null
     */
    void setMetrics(DsMetric metric);
}

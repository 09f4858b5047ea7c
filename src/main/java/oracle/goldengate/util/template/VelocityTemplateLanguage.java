/*
 * Loads one Velocity template and renders it with a context that is kept across calls. init picks
 * the resource loader (the file system when a file by that name exists, the class path otherwise)
 * and must run before apply. apply merges the context filled by put into the given writer and
 * turns Velocity's failures into MethodInvocationException or ConfigException. Separately,
 * getNgWriter hands out a lazily built in-memory writer tied to the current metric; clearNgWriter
 * empties it, and setMetrics drops it so the next call builds a new one.
 */
package oracle.goldengate.util.template;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import oracle.goldengate.format.NgPrintWriterDecorator;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DsMetric;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apache Velocity engine for one template. The template is read from the file system if a file
 * has that name (absolute, or relative to the working directory), otherwise from the class path
 * (e.g. "line_format_op.vm").
 */
public class VelocityTemplateLanguage implements TemplateLanguage {

    private static final Logger logger = LoggerFactory.getLogger(VelocityTemplateLanguage.class);

    private final String templateName;
    /**
     * One context for the life of the object: values given to put stay visible to every later
     * apply until replaced under the same name.
     */
    private final VelocityContext context = new VelocityContext();
    private Template template;
    private DsMetric metric;
    private StringWriter ngBuffer;
    private PrintWriter ngWriter;

    /**
     * @param templateName template file path or class path resource name
     */
    public VelocityTemplateLanguage(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Loads the template. The properties are not used: templates get their data through
     * {@link #put(String, Object)}.
     */
    @Override
    public void init(Properties props) {
        // A new engine per instance, so the loader settings below apply to this template alone.
        VelocityEngine engine = new VelocityEngine();
        String name;
        File file = new File(templateName);
        if (file.isFile()) {
            // The file loader resolves names against its path, so the path is set to the file's
            // folder and the template is asked for by its bare name: for "conf/x.vm" the path is
            // the absolute conf folder and the name is "x.vm".
            File dir = file.getAbsoluteFile().getParentFile();
            engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "file");
            engine.setProperty("resource.loader.file.class", FileResourceLoader.class.getName());
            engine.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_PATH, dir.getPath());
            name = file.getName();
            logger.info("Loading Velocity template from file: {}", file.getAbsolutePath());
        } else {
            engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
            engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
            // Class path names are taken from its root, so "/line_format_op.vm" becomes
            // "line_format_op.vm", as in Util.loadResourceAsString.
            name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
            logger.info("Loading Velocity template from class path: {}", name);
        }
        try {
            engine.init();
            template = engine.getTemplate(name);
        } catch (VelocityException e) {
            String msg = "Unable to load Velocity template \"" + templateName
                    + "\" (looked in the file system and on the class path): " + e.getMessage();
            logger.error(msg);
            throw new ConfigException(msg, e);
        }
    }

    @Override
    public void put(String name, Object value) {
        context.put(name, value);
    }

    @Override
    public void apply(PrintWriter out) throws MethodInvocationException {
        // Rendering before a successful init fails here with a clear message instead of a
        // NullPointerException in merge.
        if (template == null) {
            throw new ConfigException("Velocity template \"" + templateName + "\" is not loaded (init not called).");
        }
        try {
            template.merge(context, out);
        } catch (org.apache.velocity.exception.MethodInvocationException e) {
            throw new MethodInvocationException("Method call failed in template \"" + templateName + "\": "
                    + e.getMessage(), e);
        } catch (VelocityException e) {
            throw new ConfigException("Unable to render template \"" + templateName + "\": " + e.getMessage(), e);
        }
    }

    @Override
    public PrintWriter getNgWriter() {
        if (ngWriter == null) {
            // Created on first use and bound to the metric set at that moment; a later setMetrics
            // does not reach a writer already handed out.
            ngBuffer = new StringWriter();
            ngWriter = new NgPrintWriterDecorator(new PrintWriter(ngBuffer), metric);
        }
        return ngWriter;
    }

    @Override
    public void clearNgWriter() {
        if (ngWriter != null) {
            // Flushing first moves anything the writers still hold into the buffer, so it is
            // emptied with the rest instead of appearing after the clear.
            ngWriter.flush();
            ngBuffer.getBuffer().setLength(0);
        }
    }

    @Override
    public void setMetrics(DsMetric metric) {
        // Only the writer is dropped, so the next getNgWriter also starts from a new, empty
        // buffer.
        this.metric = metric;
        // the next getNgWriter reports into the new metric
        this.ngWriter = null;
    }

    @Override
    public String toString() {
        return "VelocityTemplateLanguage(" + templateName + ")";
    }
}

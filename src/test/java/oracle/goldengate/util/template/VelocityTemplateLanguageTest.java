/*
 * Checks that when a template calls a method of a context object and that method throws, rendering
 * through TemplateLanguage fails with a MethodInvocationException whose message names the failing
 * method.
 */
package oracle.goldengate.util.template;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VelocityTemplateLanguageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Object whose method fails when a template calls it. */
    public static class Failing {
        public String getValue() {
            throw new IllegalStateException("no value");
        }
    }

    /**
     * Renders into a string; flushing the PrintWriter first makes sure buffered output has reached
     * the StringWriter.
     */
    private static String render(TemplateLanguage t) throws MethodInvocationException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.apply(pw);
        pw.flush();
        return sw.toString();
    }

    @Test
    public void failingMethodGivesMethodInvocationException() throws Exception {
        File f = tmp.newFile("failing.vm");
        // $obj.value resolves to the getValue getter, which throws while the template is rendered.
        Files.write(f.toPath(), "value: $obj.value".getBytes(StandardCharsets.UTF_8));
        TemplateLanguage t = TemplateLanguageType.getEngine(f.getPath());
        t.init(new Properties());
        t.put("obj", new Failing());
        try {
            render(t);
            fail("expected MethodInvocationException");
        } catch (MethodInvocationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("getValue"));
        }
    }
}

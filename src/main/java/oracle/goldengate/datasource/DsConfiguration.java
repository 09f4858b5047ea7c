package oracle.goldengate.datasource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import oracle.goldengate.util.ConfigException;

/**
 * Configuration of the data source, read from a properties file: the handler list
 * (gg.handlerlist), each handler's type and properties (gg.handler.NAME.PROP), and the defaults
 * gg.format (formatter) and gg.file (output file name).
 */
public class DsConfiguration {
  public static final String PROP_HANDLERLIST = "gg.handlerlist";
  public static final String PROP_FORMAT = "gg.format";
  public static final String PROP_FILE = "gg.file";

  /** Keys in the order they stand in the file. */
  private final List<String> names = new ArrayList<>();
  private final Properties props = new Properties() {
    private static final long serialVersionUID = 1L;

    @Override
    public synchronized Object put(Object key, Object value) {
      if (!containsKey(key))
        names.add(key.toString());
      return super.put(key, value);
    }
  };

  /** Properties have no order of their own: their keys are taken in sorted order. */
  public DsConfiguration(Properties p) {
    for (String key : new TreeSet<>(p.stringPropertyNames()))
      props.put(key, p.getProperty(key));
  }

  public DsConfiguration(String fileName) {
    try (InputStream in = new FileInputStream(fileName)) {
      props.load(in);
    } catch (IOException e) {
      throw new ConfigException("Unable to read properties file: " + fileName, e);
    }
  }

  public Properties getProperties() {
    return props;
  }

  /** @return property names in file order */
  public List<String> getPropertyNames() {
    return Collections.unmodifiableList(names);
  }

  public String getFormatterClass() {
    return props.getProperty(PROP_FORMAT);
  }

  public String getOutputFilename() {
    return props.getProperty(PROP_FILE);
  }
}

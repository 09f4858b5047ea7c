package oracle.goldengate.datasource.format;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;
import oracle.goldengate.util.template.TemplateLanguageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsFormatterFactory {

	final static private Logger logger = LoggerFactory.getLogger(DsFormatterFactory.class);
	
	/**
	 * Creation of formatter instances.  There are different kinds based on the type of configuration
	 * that can be made.
	 * <ul>
	 *   <li>{@link TemplateFormatter} will be created if the formatter parameter is a valid {@link TemplateLanguageType}
	 *   <li>the predefined formatter will be created if the formatter parameter is a valid {@link FormatType}
	 *   <li>An instance of the class is created if the formatter parameter is the class name of an implementation
	 *       of the {@link DsFormatter} interface
	 * </ul>
	 * @param fmt - value fetched from configuration
	 * @return new instance
	 * @throws ConfigException if the parameter cannot be mapped to a DsFormatter instance
	 */
	static public final DsFormatter getFormatter(String fmt) throws ConfigException {
		DsFormatter o = null;
		
		if (logger.isDebugEnabled()) logger.debug("getting formatter, fmt=" + fmt);
		
		if (fmt == null) {
			throw new ConfigException("Formatter class is not set, can't create formatter instance.");
		}
		else if (TemplateLanguageType.isValidTemplate(fmt)) {
			o = new TemplateFormatter(fmt);
			if (logger.isDebugEnabled()) logger.debug("formatter is Template: " + o);		
		}
		else if (FormatType.isValid(fmt)) {
			o = FormatType.valueOf(fmt).getFormatter();
			if (logger.isDebugEnabled()) logger.debug("formatter is valid predefined value: " + o);		
		}		
		else {
			try {
				// A class that does not implement DsFormatter gives no formatter here, and so the
				// ConfigException below.
				Object obj = Util.newInstance(fmt);
				o = (obj instanceof DsFormatter) ? (DsFormatter) obj : null;
			}
			finally {
				if (logger.isDebugEnabled()) 
					logger.debug("formatter is class: " + ((o==null)?"<can't instantiate>":o.getClass().getName()) );
				if (o == null) logger.error("Unable to instantiate formatter for class: \"" + fmt + "\"");
			}
		}
		
		// A null result from any branch becomes a ConfigException, so callers never receive null.
		if (o == null) {
			logger.warn("Unable to create formatter: \"" + fmt + "\"" );
			throw new ConfigException("Unable to create formatter for: \"" + fmt + "\"");	
		}
		else
			return o;
		
	}


}

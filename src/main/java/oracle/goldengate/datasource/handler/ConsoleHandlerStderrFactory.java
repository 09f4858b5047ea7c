/*
 * Creates handlers that write formatted output to standard error and never close that stream, one
 * per call.
 */
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class ConsoleHandlerStderrFactory extends HandlerFactory {

	public DataSourceListener instantiateHandler() {
		return new ConsoleHandler.Stderr();
	}

}

/*
 * Creates handlers that log each delivered message through the console handler's own logger,
 * returning a new ConsoleHandler.Log per call.
 */
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class ConsoleHandlerLogFactory extends HandlerFactory {

	public DataSourceListener instantiateHandler() {
		return new ConsoleHandler.Log();
	}

}

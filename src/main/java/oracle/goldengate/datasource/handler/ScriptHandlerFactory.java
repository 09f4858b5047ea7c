/*
 * Each call to instantiateHandler builds a new ScriptHandler, whose constructor loads the bash
 * launcher template and selects the line format.
 */
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class ScriptHandlerFactory extends HandlerFactory {

	
	@Override
	public DataSourceListener instantiateHandler() {
		
		return new ScriptHandler();
	}
}

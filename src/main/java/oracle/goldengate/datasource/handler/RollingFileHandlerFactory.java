/*
 * Supplies a new RollingFileHandler each time the HandlerFactory asks for a handler.
 */
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class RollingFileHandlerFactory extends HandlerFactory {

    @Override
    public DataSourceListener instantiateHandler() {
        return new RollingFileHandler();
    }

}

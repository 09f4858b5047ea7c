/*
 * Creates a FileOutputHandler with no file or stream, so its destination comes later from setFile
 * or the configuration.
 */
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class FileOutputHandlerFactory extends HandlerFactory {
    @Override
    public DataSourceListener instantiateHandler() {
        return new FileOutputHandler( );
    }
}

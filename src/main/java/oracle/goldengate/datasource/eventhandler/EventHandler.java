/*
 * Base type for handlers that the event handler framework builds from configuration and runs as a
 * chain. A handler is named, initialised with the configuration, executed with an upstream state
 * to read and a downstream state to fill, then told the chain's outcome through its success or
 * failure callback, and destroyed on shutdown; getEventHandler names the next handler in the
 * chain.
 */
package oracle.goldengate.datasource.eventhandler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;

public abstract class EventHandler {

    protected String eventHandlerName;
    protected String eventHandlerType = null;
    protected String childEventHandler = null;

    public EventHandler() {
    }

    public void setName(String name) {
        eventHandlerName = name;
    }

    public String getName() {
        return eventHandlerName;
    }

    public abstract GGDataSource.Status init(DsConfiguration conf);

    public abstract GGDataSource.Status execute(EventState upstreamEventState, EventState downstreamEventState);

    public abstract GGDataSource.Status successCallback(EventState upstreamEventState, EventState downstreamEventState);

    public abstract void failureCallback(EventState upstreamEventState, EventState downstreamEventState);

    public abstract void destroy();

    public void setType(String type) {
        eventHandlerType = type;
    }

    public void setEventHandler(String eventHandler) {
        childEventHandler = eventHandler;
    }

    public String getEventHandler() {
        return childEventHandler;
    }

}

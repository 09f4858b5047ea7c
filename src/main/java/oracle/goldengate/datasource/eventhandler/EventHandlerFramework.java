/*
 * Builds a chain of event handlers from configuration properties and runs each event through it.
 * init creates the named handler, sets its properties, initialises it and follows its configured
 * child handler recursively, appending each to the list in chain order. executeHandlers runs the
 * list in order, passing each handler's downstream state on as the next one's upstream, then calls
 * the executed handlers back in reverse. destroy releases all handlers and empties the list, and
 * init does the same cleanup when set-up fails.
 */
package oracle.goldengate.datasource.eventhandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.PropertyWrapper;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHandlerFramework {

    private static final Logger logger = LoggerFactory.getLogger(EventHandlerFramework.class);

    private List<EventHandler> eventHandlersList;

    public EventHandlerFramework() {
        eventHandlersList = new LinkedList<EventHandler>();
    }

    /**
     * Must run before executeHandlers; after a failure the list is empty, so a later
     * executeHandlers call runs no handlers and returns OK.
     */
    public GGDataSource.Status init(DsConfiguration conf, String name) {
        logger.info("In the event handler fw init");
        GGDataSource.Status status;
        try {
            status = initEventHandler(conf, name);
        } catch (RuntimeException e) {
            // A handler that cannot be created or initialised throws; those already initialised
            // are destroyed before the error goes on.
            destroy();
            throw e;
        }
        // Also tears down the handler whose init failed, since it was added to the list before its
        // status was checked.
        if (status != GGDataSource.Status.OK) {
            // Remove the previously added event handlers from the list
            for (EventHandler eventHandler : eventHandlersList) {
                eventHandler.destroy();
            }
            eventHandlersList.clear();

            return status;
        }
        return status;
    }

    public GGDataSource.Status executeHandlers(EventState eventState) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        try {
            EventState upstreamState = eventState;
            EventState downstreamState = null;
            // Each handler is pushed before it executes, so the one that fails is still called
            // back.
            Stack<EventHandlerCallState> eventHandlerCallStack = new Stack<EventHandlerCallState>();
            for (EventHandler eventHandler : eventHandlersList) {
                EventHandlerCallState ehcs = new EventHandlerCallState();
                ehcs.setEventHandler(eventHandler);
                ehcs.setUpstreamEventState(upstreamState);

                downstreamState = new EventState();
                ehcs.setDownstreamEventState(downstreamState);

                eventHandlerCallStack.push(ehcs);

                try {
                    // An exception becomes ABEND and is then handled like any non-OK status.
                    status = eventHandler.execute(upstreamState, downstreamState);
                } catch (Exception e) {
                    logger.error("An exception occurred in an event handler execute call.", e);
                    status = GGDataSource.Status.ABEND;
                }

                // Example with handlers A, B, C: A writes state s1, which B reads as upstream
                // while writing s2 for C.
                upstreamState = downstreamState;
                if (status != GGDataSource.Status.OK) {
                    // Stops the chain; with A, B, C and B failing, C never runs, and B then A get
                    // failureCallback.
                    break;
                }
            }

            // Call back the executed handlers in reverse order.
            GGDataSource.Status callbackStatus = GGDataSource.Status.OK;
            while (!eventHandlerCallStack.empty()) {
                EventHandlerCallState ehcs = eventHandlerCallStack.pop();
                EventHandler eventHandler = ehcs.getEventHandler();
                upstreamState = ehcs.getUpstreamEventState();
                downstreamState = ehcs.getDownstreamEventState();
                if (status == GGDataSource.Status.OK) {
                    // Every executed handler still gets its success callback after one returns
                    // non-OK; any such result makes the overall status ABEND.
                    if (eventHandler.successCallback(upstreamState, downstreamState) != GGDataSource.Status.OK) {
                        callbackStatus = GGDataSource.Status.ABEND;
                    }
                } else {
                    // Failure callbacks return nothing, so they cannot change the status.
                    eventHandler.failureCallback(upstreamState, downstreamState);
                }
            }

            if (callbackStatus != GGDataSource.Status.OK) {
                status = GGDataSource.Status.ABEND;
            }

            return status;
        } catch (Exception e) {
            // Reached when a callback throws; the remaining callbacks are skipped.
            logger.error("An excption occurring firing the event handlers.", e);
            status = GGDataSource.Status.ABEND;
        }
        return status;
    }

    public void destroy() {
        // Destroys in chain order, first configured handler first.
        for (EventHandler eventHandler : eventHandlersList) {
            eventHandler.destroy();
        }
        eventHandlersList.clear();
    }

    private GGDataSource.Status initEventHandler(DsConfiguration conf, String name) {
        Properties props = conf.getProperties();

        // Example: name "h1" gives the key "gg.eventhandler.h1.type" and the prefix
        // "gg.eventhandler.h1." used to set the handler's properties.
        String ehTypeKey = new StringBuilder("gg.eventhandler.").append(name).append(".type").toString();
        String ehPrefix = new StringBuilder("gg.eventhandler.").append(name).append(".").toString();

        String ehType = props.getProperty(ehTypeKey);
        if (ehType == null || ehType.isEmpty()) {
            String err = new StringBuilder("The type for event handler [")
                    .append(name).append("] is null or empty.  The event handler cannot be instantiated.").toString();
            logger.error(err);
            throw new ConfigException(err);
        }
        logger.info(new StringBuilder("Creating the event handler [")
                .append(name).append("] of type [")
                .append(ehType).append("].").toString());
        EventHandler eventHandler = instantiateEventHandler(ehType);

        PropertyWrapper p = new PropertyWrapper(eventHandler, PropertyWrapper.TypeCheck.LENIENT);
        // Properties under the handler's prefix are set on the new handler before init, so init
        // can rely on them.
        p.setProperties(props, ehPrefix);

        eventHandler.setName(name);
        GGDataSource.Status status = eventHandler.init(conf);
        // Added even when init fails, so that the cleanup in init destroys it.
        eventHandlersList.add(eventHandler);

        // Initialize the chained event handler, if one is configured.
        if ((status == GGDataSource.Status.OK) &&
                ((eventHandler.getEventHandler() != null) &&
                        (!eventHandler.getEventHandler().isEmpty()))) {
            // The child named by getEventHandler lands in the list after its parent, and its
            // status becomes the result of this call.
            status = initEventHandler(conf, eventHandler.getEventHandler());
        }
        return status;
    }

    private EventHandler instantiateEventHandler(String ehType) {
        EventHandler eventHandler = null;
        // The short names match in any letter case; any other type is used unchanged as a fully
        // qualified class name.
        switch (ehType.toLowerCase()) {
            case "command":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.command.CommandEventHandler");
                break;

            case "hdfs":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.hdfs.HdfsEventHandler");
                break;

            case "orc":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.orc.OrcEventHandler");
                break;

            case "parquet":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.parquet.ParquetEventHandler");
                break;

            case "s3":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.s3.S3EventHandler");
                break;

            case "oci":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.objectstore.oci.OCIEventHandler");
                break;

            case "oci-c":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.objectstore.oci.classic.OCIClassicEventHandler");
                break;

            case "redshift":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.redshift.RedshiftEventHandler");
                break;

            case "adw":
                eventHandler = (EventHandler) Util
                        .newInstance("oracle.goldengate.eventhandler.adw.AutonomousDataWareHouseEventHandler");
                break;

            default:
                // Assume this is a class name.
                logger.info(new StringBuilder("The event handler type [").append(ehType)
                        .append("] is unknown.  Attempting to instantiate as a Java class.").toString());
                // A class that is not an EventHandler fails the cast with ClassCastException.
                eventHandler = (EventHandler) Util.newInstance(ehType);
        }
        return eventHandler;
    }
}

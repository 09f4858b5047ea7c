package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.PropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data source: creates the handlers that the configuration lists, initialises them, and
 * passes each event of the host to each handler in list order. A handler's filters are asked
 * first; an event that a filter refuses is not given to that handler. A handler that answers
 * ABEND, or throws, makes the data source answer ABEND.
 */
public class GGDataSource {
  private static final Logger logger = LoggerFactory.getLogger(GGDataSource.class);

  /** Status of an event, as answered to the host. */
  public enum Status {
    OK(0), ABEND(1), REDO(2), ABORT(3);

    private final int code;

    Status(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }

  private final DsConfiguration conf;
  private final DsMetaData metaData = new DsMetaData();
  private final List<DataSourceListener> handlers = new ArrayList<>();
  /** Handlers whose filters refused the current transaction. */
  private final Set<DataSourceListener> refusedTx = new HashSet<>();

  /**
   * Creates, configures and initialises the handlers of gg.handlerlist.
   *
   * @throws ConfigException if a handler's type is no handler class
   */
  public GGDataSource(DsConfiguration conf) {
    this.conf = conf;
    for (String name : Convert.stringToArray(conf.getProperties().getProperty(DsConfiguration.PROP_HANDLERLIST))) {
      handlers.add(createHandler(name));
    }
    for (DataSourceListener h : handlers) {
      h.init(conf, metaData);
      logger.info("Initialized handler: {}", h.getDescription());
    }
  }

  private DataSourceListener createHandler(String name) {
    String prefix = "gg.handler." + name + ".";
    String type = conf.getProperties().getProperty(prefix + "type");
    DataSourceListener h;
    try {
      Object o = Class.forName(type == null ? "" : type.trim()).getDeclaredConstructor().newInstance();
      if (o instanceof HandlerFactory) {
        h = ((HandlerFactory) o).instantiateHandler();
      } else if (o instanceof DataSourceListener) {
        h = (DataSourceListener) o;
      } else {
        throw new ConfigException("Handler '" + name + "': type " + type
            + " is neither a HandlerFactory nor a DataSourceListener");
      }
    } catch (ReflectiveOperationException | LinkageError e) {
      throw new ConfigException("Handler '" + name + "': unable to create type " + type, e);
    }
    h.setName(name);

    // keys apply in file order: the format must be set before include/exclude tables
    Map<Object, Object> props = new LinkedHashMap<>();
    for (String key : conf.getPropertyNames()) {
      if (key.startsWith(prefix) && !key.equals(prefix + "type"))
        props.put(key, conf.getProperties().getProperty(key));
    }
    if (h instanceof AbstractHandler)
      ((AbstractHandler) h).setCustomProperties(props);
    new PropertyWrapper(h, PropertyWrapper.TypeCheck.LENIENT).setProperties(props, prefix);
    return h;
  }

  public DsMetaData getMetaData() {
    return metaData;
  }

  public List<DataSourceListener> getHandlers() {
    return handlers;
  }

  /** A table definition arrived (new or changed). */
  public Status metaDataChanged(TableMetaData tMeta) {
    metaData.setTableMetaData(tMeta);
    DsEvent e = new DsEvent(tMeta);
    return dispatch(h -> passes(h, f -> f.doProcess(tMeta, metaData)),
        h -> h.metaDataChanged(e, metaData));
  }

  /** The filters decide here for the whole transaction: its operations are already in it. */
  public Status transactionBegin(DsTransaction tx) {
    DsEvent e = new DsEvent(tx);
    refusedTx.clear();
    return dispatch(h -> {
      boolean pass = passes(h, f -> f.doProcess(tx, metaData));
      if (!pass)
        refusedTx.add(h);
      return pass;
    }, h -> {
      if (h instanceof AbstractHandler)
        ((AbstractHandler) h).groupStart(tx.getTranID(), 0);
      return h.transactionBegin(e, tx);
    });
  }

  public Status operationAdded(DsTransaction tx, DsOperation op) {
    DsEvent e = new DsEvent(op);
    return dispatch(h -> !refusedTx.contains(h) && passes(h, f -> f.doProcess(op, metaData)),
        h -> h.operationAdded(e, tx, op));
  }

  public Status transactionCommit(DsTransaction tx) {
    DsEvent e = new DsEvent(tx);
    return dispatch(h -> !refusedTx.contains(h), h -> {
      Status r = h.transactionCommit(e, tx);
      if (r != Status.ABEND && h instanceof AbstractHandler) {
        AbstractHandler a = (AbstractHandler) h;
        a.groupPrepare(tx.getTranID());
        a.groupCommit(tx.getTranID(), true);
        a.groupEnd(tx.getTranID(), 0);
      }
      return r;
    });
  }

  public Status transactionRollback(DsTransaction tx) {
    DsEvent e = new DsEvent(tx);
    return dispatch(h -> !refusedTx.contains(h), h -> {
      Status r = h.transactionRollback(e, tx);
      if (h instanceof AbstractHandler) {
        ((AbstractHandler) h).groupRollback(tx.getTranID());
        ((AbstractHandler) h).groupEnd(tx.getTranID(), 0);
      }
      return r;
    });
  }

  public Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName,
                             String ddlString) {
    return dispatch(h -> passes(h, f -> f.doProcess(opType, objectType, objectName, ddlString)),
        h -> h.ddlOperation(opType, objectType, objectName, ddlString));
  }

  /** Logs each handler's status, then destroys the handlers. */
  public void destroy() {
    for (DataSourceListener h : handlers) {
      try {
        if (h instanceof AbstractHandler)
          logger.info("Handler '{}' status: {}", h.getName(), ((AbstractHandler) h).reportStatus());
        h.destroy();
      } catch (RuntimeException ex) {
        logger.error("Error destroying handler '" + h.getName() + "'", ex);
      }
    }
  }

  private interface Event {
    Status run(DataSourceListener h);
  }

  /** True if every filter of the handler passes the event; the first refusal decides. */
  private static boolean passes(DataSourceListener h, Predicate<DsEventFilter> filter) {
    return h.getFilters().stream().allMatch(filter);
  }

  /**
   * Gives the event to each handler that accepts it, in list order. A handler that answers ABEND
   * or throws (its filters included) ends the event with ABEND.
   */
  private Status dispatch(Predicate<DataSourceListener> accept, Event ev) {
    for (DataSourceListener h : handlers) {
      Status s;
      try {
        if (!accept.test(h))
          continue;
        s = ev.run(h);
      } catch (RuntimeException ex) {
        logger.error("Handler '" + h.getName() + "' failed: " + ex, ex);
        return Status.ABEND;
      }
      if (s == Status.ABEND) {
        logger.error("Handler '{}' answered ABEND", h.getName());
        return Status.ABEND;
      }
    }
    return Status.OK;
  }
}

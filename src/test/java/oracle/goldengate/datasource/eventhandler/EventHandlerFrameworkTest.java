/*
 * Runs the event handler framework over a chain a, b, c of recording handlers wired by
 * gg.eventhandler properties, and checks the order of the lifecycle calls they log in a shared
 * list. Execute passes each handler's output state on as the next one's input. Success callbacks
 * run back from the last handler, failure callbacks reach only handlers that ran, and destroy goes
 * front to back. A failed or unconfigured link during init destroys the handlers already
 * initialised.
 */
package oracle.goldengate.datasource.eventhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.util.ConfigException;

import org.junit.Before;
import org.junit.Test;

public class EventHandlerFrameworkTest {
  /**
   * Static because the framework builds the handlers from a class name and the test never holds
   * them; each test starts by clearing it.
   */
  private static final List<String> calls = new ArrayList<>();

  /** A user's event handler: passes the "path" property on, with its name appended. */
  public static class Recording extends EventHandler {
    /**
     * The step to fail, set from the handler's gg.eventhandler.<name>.fail property. "init" and
     * "execute" return ABEND from that step, "throw" throws in execute, and the empty default
     * fails nothing.
     */
    private String fail = "";

    public void setFail(String step) {
      fail = step;
    }

    @Override
    public Status init(DsConfiguration conf) {
      calls.add("init " + getName());
      return fail.equals("init") ? Status.ABEND : Status.OK;
    }

    @Override
    public Status execute(EventState up, EventState down) {
      // Appends this handler's name to the path it received, so from an empty start the chain
      // yields "/a", "/a/b" and "/a/b/c".
      String path = up.getProperties().getProperty("path") + "/" + getName();
      calls.add("execute " + path);
      if (fail.equals("throw"))
        throw new IllegalStateException("failed");
      // The incoming state is copied before the path is overwritten, so the next handler gets
      // everything this one received.
      down.copyEventState(up);
      down.getProperties().setProperty("path", path);
      return fail.equals("execute") ? Status.ABEND : Status.OK;
    }

    @Override
    public Status successCallback(EventState up, EventState down) {
      // Logs the down state's path, which is this handler's own output: c logs /a/b/c and a logs
      // /a.
      calls.add("success " + getName() + " " + down.getProperties().getProperty("path"));
      return Status.OK;
    }

    @Override
    public void failureCallback(EventState up, EventState down) {
      calls.add("failure " + getName());
    }

    @Override
    public void destroy() {
      calls.add("destroy " + getName());
    }
  }

  @Before
  public void clear() {
    calls.clear();
  }

  /** Chain a -> b -> c; the properties given are added. */
  private static EventHandlerFramework chain(String... props) {
    Properties p = new Properties();
    for (String n : new String[] {"a", "b", "c"})
      p.setProperty("gg.eventhandler." + n + ".type", Recording.class.getName());
    p.setProperty("gg.eventhandler.a.eventHandler", "b");
    p.setProperty("gg.eventhandler.b.eventHandler", "c");
    for (int i = 0; i < props.length; i += 2)
      p.setProperty(props[i], props[i + 1]);
    EventHandlerFramework fw = new EventHandlerFramework();
    // Init starts at the head, a; b and c are reached only through the eventHandler links.
    fw.init(new DsConfiguration(p), "a");
    return fw;
  }

  private static Status execute(EventHandlerFramework fw) {
    EventState state = new EventState();
    Properties props = new Properties();
    // An empty start path makes the first handler write "/a".
    props.setProperty("path", "");
    state.setProperties(props);
    return fw.executeHandlers(state);
  }

  @Test
  public void runsChainThenCallbacksInReverse() {
    EventHandlerFramework fw = chain();
    assertEquals(Status.OK, execute(fw));
    assertEquals(List.of("init a", "init b", "init c", "execute /a", "execute /a/b", "execute /a/b/c",
        "success c /a/b/c", "success b /a/b", "success a /a"), calls);
    calls.clear();
    // Destroy runs in chain order, unlike the success callbacks.
    fw.destroy();
    assertEquals(List.of("destroy a", "destroy b", "destroy c"), calls);
  }

  @Test
  public void failureStopsChainAndCallsBackHandlersThatRan() {
    for (String fail : new String[] {"execute", "throw"}) {
      calls.clear();
      EventHandlerFramework fw = chain("gg.eventhandler.b.fail", fail);
      assertEquals(Status.ABEND, execute(fw));
      // b fails before c runs, so c gets neither execute nor a callback; a thrown exception ends
      // the same way as an ABEND return.
      assertEquals(List.of("init a", "init b", "init c", "execute /a", "execute /a/b", "failure b",
          "failure a"), calls);
    }
  }

  @Test
  public void failedInitDestroysChain() {
    EventHandlerFramework fw = new EventHandlerFramework();
    Properties p = new Properties();
    p.setProperty("gg.eventhandler.a.type", Recording.class.getName());
    p.setProperty("gg.eventhandler.a.eventHandler", "b");
    p.setProperty("gg.eventhandler.b.type", Recording.class.getName());
    p.setProperty("gg.eventhandler.b.fail", "init");
    assertEquals(Status.ABEND, fw.init(new DsConfiguration(p), "a"));
    // b is destroyed too, even though its own init failed.
    assertEquals(List.of("init a", "init b", "destroy a", "destroy b"), calls);

    // a chained handler without a type: the handlers already initialised are destroyed
    p.setProperty("gg.eventhandler.b.eventHandler", "missing");
    p.remove("gg.eventhandler.b.fail");
    calls.clear();
    // A link to a handler without a type throws instead of returning ABEND, after the same
    // cleanup.
    assertThrows(ConfigException.class, () -> new EventHandlerFramework().init(new DsConfiguration(p), "a"));
    assertEquals(List.of("init a", "init b", "destroy a", "destroy b"), calls);
    // a type that names no class here (the short names' modules are not part of this program)
    p.setProperty("gg.eventhandler.missing.type", "command");
    assertThrows(ConfigException.class, () -> new EventHandlerFramework().init(new DsConfiguration(p), "a"));
  }
}

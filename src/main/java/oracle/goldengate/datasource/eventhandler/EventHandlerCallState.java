/*
 * Records one handler with the upstream and downstream states it was executed with, so the
 * framework can hand the same pair to its success or failure callback after the chain finishes.
 */
package oracle.goldengate.datasource.eventhandler;

public class EventHandlerCallState {

    private EventHandler eventHandler;
    private EventState upstreamState;
    private EventState downstreamState;

    public void setEventHandler(EventHandler eh) {
        eventHandler = eh;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setUpstreamEventState(EventState es) {
        upstreamState = es;
    }

    public EventState getUpstreamEventState() {
        return upstreamState;
    }

    public void setDownstreamEventState(EventState es) {
        downstreamState = es;
    }

    public EventState getDownstreamEventState() {
        return downstreamState;
    }
}

package oracle.goldengate.datasource.attime;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Manages the one or more AtTimeTriggers and determines when the collection fires
 *
 */
public class AtTimeTriggersManager {

    private static final Logger logger = LoggerFactory.getLogger(AtTimeTriggersManager.class);


    private List<AtTimeTrigger> triggerList;

    public AtTimeTriggersManager() {
        this.triggerList = new LinkedList<>();
    }

    /**
     * A null or empty value leaves the list empty, so isActive is false and caculateWait returns
     * -1.
     */
    public void init(String rollAtConfig) {
        if((rollAtConfig != null) && (!rollAtConfig.isEmpty())) {
            parseConfig(rollAtConfig);
        }

    }

    /** parse the config strings and configure and an AtTime trigger
     * Each comma separated entry must have the format hour:minute.
     *
     * @param rollAtConfig
     */
    private void parseConfig(String rollAtConfig) {
        // Example: "09:15,21:00" gives two triggers, both computed against the same now. Empty
        // entries are skipped by StringTokenizer, an entry without exactly one colon raises
        // ConfigException, and a non-numeric part or surrounding space fails in parseInt.
        StringTokenizer st = new StringTokenizer(rollAtConfig, ",");
        int hour;
        int minute;
        String token;
        String[] time;
        LocalDateTime ldtnow = LocalDateTime.now();

        while(st.hasMoreElements()) {
            token = st.nextToken();
            time = token.split(":");
            if(time.length != 2) {
                logger.error("The \"atTime\" configuration value does not match the format HH:MM,HH:MM...");
                throw new ConfigException("The \"atTime\" configuration value does not match the format HH:MM,HH:MM...");
            }
            hour = Integer.parseInt(time[0]);
            minute = Integer.parseInt(time[1]);

            AtTimeTrigger att = new AtTimeTrigger(hour, minute, ldtnow);
            this.triggerList.add(att);
        }

    }


    /**
     * Check if the list of trigger is active
     *
     * @return true, if there is at least one trigger in the list
     */
    public boolean isActive() {
        return !triggerList.isEmpty();
    }

    /** returns if any triggers fired.
     *
     * @return true if any of the triggers in the list triggered
     */
    public boolean isTriggered() {
        boolean triggered = false;
        if(!triggerList.isEmpty()) {
            long epochMilli = System.currentTimeMillis();
            // No early exit: every passed trigger must advance to its next time in this call.
            for (AtTimeTrigger att: triggerList) {
                if(att.isTriggered(epochMilli)) {
                    triggered = true;
                }
            }
        }
        return triggered;
    }

    /**
     * Moves every trigger that has already passed on to its next time.
     */
    public void resetTriggers() {
        if(!triggerList.isEmpty()) {
            long epochMilli = System.currentTimeMillis();
            for (AtTimeTrigger att: triggerList) {
                // The result is ignored; the call only advances triggers that have passed.
                att.isTriggered(epochMilli);
            }
        }
    }

    /** based on the current time find the triggers of this list and based on
     * an expectation of having new work, calculate the amount we should wait.
     *
     * @return milli seconds except if no triggers, -1.
     */
    public long caculateWait() {
        // -1 means no triggers; otherwise the smallest wait across the triggers, which is 0 if any
        // is overdue.
        long wait = -1;
        if(!triggerList.isEmpty()) {
            long epochMilli = System.currentTimeMillis();
            for (AtTimeTrigger att: triggerList) {
                if(wait == -1) {
                    wait = att.calculateWait(epochMilli);
                }else {
                    long temp = att.calculateWait(epochMilli);
                    if(temp < wait) {
                        wait = temp;
                    }
                }
            }
        }
        return wait;
    }


    /**
     * @param sb to append the trigger message.
     */
    public void logTriggers(StringBuilder sb) {
        for (AtTimeTrigger att: triggerList) {
            att.logTrigger(sb);
        }
    }
}

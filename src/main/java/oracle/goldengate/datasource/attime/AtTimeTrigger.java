package oracle.goldengate.datasource.attime;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * A daily trigger at a fixed hour and minute of local wall-clock time, in the system default zone.
 */
public class AtTimeTrigger {
    private int triggerhour;
    private int triggerminute;
    private long triggerEpochMilli;
    private ZoneId zoneId;


    public AtTimeTrigger(int hour, int minute, LocalDateTime ldtnow) {
        this.triggerhour = hour;
        this.triggerminute = minute;
        calculateNextTrigger(ldtnow);
    }

    /** private method to do the calculation against the provided LocalDateTime and set triggerEpochMilli
     * @param ldtnow the current value of LocalDateTime
     */
    private void calculateNextTrigger(LocalDateTime ldtnow) {
        // Example: now 14:30 with trigger 09:15 moves a day ahead, back 5 hours to 09:30, then
        // back 15 minutes to 09:15 tomorrow. A trigger equal to the current minute goes to
        // tomorrow. Seconds and nanoseconds are cleared, so the trigger falls on the minute.
        int hour = ldtnow.getHour();
        int minute = ldtnow.getMinute();
        int nano = ldtnow.getNano();

        LocalDateTime ldtTrigger;
        if(triggerhour < hour) {
            ldtTrigger = ldtnow.plusDays(1);
            ldtTrigger = ldtTrigger.minusHours(hour - triggerhour);
        } else if (triggerhour > hour) {
            ldtTrigger = ldtnow.plusHours(triggerhour - hour);
        } else {
            // hours are equal, what about the minutes
            ldtTrigger = ldtnow;
            if (minute >= triggerminute) {
                ldtTrigger = ldtTrigger.plusDays(1);
            }
        }

        if (triggerminute < minute) {
            ldtTrigger = ldtTrigger.minusMinutes(minute - triggerminute);
        } else if (triggerminute > minute) {
            ldtTrigger = ldtTrigger.plusMinutes(triggerminute - minute);
        }

        //zero the seconds and nano's
        ldtTrigger = ldtTrigger.withSecond(0).minusNanos(nano);
        this.triggerEpochMilli = ldtTrigger.atZone(getZoneId()).toInstant().toEpochMilli();
    }

    /**
     * Resolved once and kept, so a later change of the default zone does not move this trigger.
     */
    private ZoneId getZoneId() {
        if(zoneId == null) {
            zoneId = ZoneId.systemDefault();
        }
        return zoneId;
    }

    /** returns if the trigger should trigger   Also internally resets the next trigger
     * @param epochMilli current time in epoch milli, to avoid repeated gc calls potentially provide by caller rather than calculate.
     * @return true if trigger has passed
     */
    public boolean isTriggered(long epochMilli) {
        boolean trigger = false;
        // The next time is recomputed from the clock, not from epochMilli.
        if(epochMilli >= this.triggerEpochMilli) {
            trigger = true;
            // recalculate the next trigger time
            calculateNextTrigger(LocalDateTime.now());

        }
        return trigger;
    }

    /** calculates how many mills to wait for this trigger to fire
     * Note this should be called after isTirggered() returns.
     * @param epochMilli current time in epoch milli, to avoid repeated gc calls potentially provide by caller rather than calculate.
     * @return milli seconds to wait for the next triggerMilli
     */
    public long calculateWait(long epochMilli) {
        long wait = this.triggerEpochMilli - epochMilli;
        // An overdue trigger gives 0, not a negative wait.
        if(wait < 0) {
            wait = 0;
        }
        return wait;
    }

    public void logTrigger(StringBuilder sb) {
        sb.append("    A repeating at time trigger is scheduled at time [");
        sb.append(this.triggerhour).append(":").append(this.triggerminute);
        sb.append("].");
        sb.append(System.lineSeparator());
    }
}

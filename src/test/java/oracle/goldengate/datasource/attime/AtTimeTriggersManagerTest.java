/*
 * Checks the at-time triggers. A manager built from an empty value is inactive and reports a wait
 * of -1. A comma-separated list of hour:minute times makes it active and waiting on the nearest
 * time. A single trigger fires at the start of its minute, today or tomorrow, and malformed values
 * fail at init.
 */
package oracle.goldengate.datasource.attime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import oracle.goldengate.util.ConfigException;

import org.junit.Test;

public class AtTimeTriggersManagerTest {
  /**
   * Converts a local time in the JVM's default zone to epoch milliseconds, the scale on which the
   * expected trigger times are compared.
   */
  private static long epochMilli(LocalDateTime t) {
    return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  @Test
  public void managerWaitsForNearestTrigger() {
    AtTimeTriggersManager m = new AtTimeTriggersManager();
    m.init("");
    assertFalse(m.isActive());
    assertEquals(-1, m.caculateWait());

    // The trigger fires at the start of soon's minute, so the wait is two minutes less the seconds
    // already gone: at 10:00:30 it is 10:02:00, a wait of 90 000 ms. The lower bound leaves a
    // second of slack.
    LocalDateTime soon = LocalDateTime.now().plusMinutes(2);
    LocalDateTime later = soon.plusHours(3);
    // The later time comes first in the list, so the nearest is picked by time, not by position;
    // hours and minutes are not zero-padded.
    m.init(later.getHour() + ":" + later.getMinute() + "," + soon.getHour() + ":" + soon.getMinute());
    assertTrue(m.isActive());
    assertFalse(m.isTriggered());
    long wait = m.caculateWait();
    assertTrue("wait " + wait, wait >= 59_000 && wait <= 120_000);
    StringBuilder sb = new StringBuilder();
    m.logTriggers(sb);
    assertTrue(sb.toString(), sb.toString().contains("[" + soon.getHour() + ":" + soon.getMinute() + "]"));
  }

  @Test
  public void triggerFallsOnTheMinute() {
    LocalDate day = LocalDate.of(2024, 3, 5);
    // 09:15 is past at 14:30:45.5: tomorrow at 09:15:00.000; calculateWait(0) is the trigger time
    AtTimeTrigger next = new AtTimeTrigger(9, 15, day.atTime(14, 30, 45, 500_000_000));
    assertEquals(epochMilli(day.plusDays(1).atTime(9, 15)), next.calculateWait(0));
    // the current minute goes to tomorrow, a later minute stays today
    assertEquals(epochMilli(day.plusDays(1).atTime(14, 30)),
        new AtTimeTrigger(14, 30, day.atTime(14, 30, 45)).calculateWait(0));
    AtTimeTrigger today = new AtTimeTrigger(16, 5, day.atTime(14, 30, 45));
    long at = epochMilli(day.atTime(16, 5));
    assertEquals(at, today.calculateWait(0));

    assertFalse(today.isTriggered(at - 1));
    // The wait is the trigger time minus the given clock, so 1 ms before gives 1, and a clock of 0
    // gives the trigger time itself.
    assertEquals(1, today.calculateWait(at - 1));
    assertTrue(today.isTriggered(at));
    // once fired, the trigger moves on, computed from the clock
    assertTrue(today.calculateWait(at) > 0);
  }

  @Test
  public void rejectsBadValue() {
    // A value without a colon, or with a seconds field, is a ConfigException; a non-numeric minute
    // surfaces as the NumberFormatException of the number parse.
    assertThrows(ConfigException.class, () -> new AtTimeTriggersManager().init("0915"));
    assertThrows(ConfigException.class, () -> new AtTimeTriggersManager().init("09:15:00"));
    assertThrows(NumberFormatException.class, () -> new AtTimeTriggersManager().init("09:xx"));
  }
}

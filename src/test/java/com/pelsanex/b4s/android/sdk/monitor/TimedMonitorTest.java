/*
 * Checks that TimedMonitor expires once more than its delay has passed since lastTime, and that
 * refresh resets it.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedMonitorTest {

  @Test
  public void expiresAfterItsDelayAndRefreshRestartsIt() {
    TimedMonitor monitor = new TimedMonitor(null, "beacon", 60000) {};
    assertFalse(monitor.isExpired());
    // Moving lastTime back 60001 ms puts it one millisecond past the 60000 ms delay.
    monitor.lastTime -= 60001;
    assertTrue(monitor.isExpired());
    monitor.refresh();
    assertFalse(monitor.isExpired());
  }
}

/*
 * Unit tests for InteractionState's checks on beacon presence, direction, targeting, dates and
 * history. interaction() builds an interaction that passes every check, and each test turns one
 * rule off at a time. Several checks read the shared InteractionHistory singleton, so recording an
 * event there changes what the same state answers next. Each interaction gets a random id, so that
 * history recorded by other tests does not match it.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconData;
import com.pelsanex.b4s.android.sdk.monitor.InteractionHistory.EventType;
import com.pelsanex.b4s.android.sdk.server.Beacon;
import com.pelsanex.b4s.android.sdk.server.Interaction;
import java.util.Date;
import java.util.UUID;
import org.junit.Test;

public class InteractionStateTest {

  /**
   * One day in milliseconds, used to put the start date a day before now and the end date a day
   * after.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  /** An incoming interaction in range 0-1.5 m (out beyond 3 m), every day, all day, running now. */
  private static Interaction interaction() {
    Interaction i = new Interaction();
    i.sInteractionId = UUID.randomUUID().toString();
    i.nRangeMax = 150;
    i.nRangeOut = 300;
    i.bIncomingInteraction = true;
    i.aCategoryIds = new String[] {"none"};
    i.bMondayEnabled = i.bTuesdayEnabled = i.bWednesdayEnabled = i.bThursdayEnabled = true;
    i.bFridayEnabled = i.bSaturdayEnabled = i.bSundayEnabled = true;
    i.nHoursTo = 23;
    i.dStartDate = new Date(System.currentTimeMillis() - DAY);
    i.dEndDate = new Date(System.currentTimeMillis() + DAY);
    return i;
  }

  private static Beacon beacon(String category) {
    Beacon b = new Beacon();
    b.sCategoryId = category;
    return b;
  }

  @Test
  public void anInteractionFiresOnEntryDuringItsWindowOncePerWave() {
    Interaction i = interaction();
    // With a wave delay set, recording one match in the history makes checkNextWaveDelay fail
    // immediately afterwards.
    i.nNextWaveDelay = 1;
    InteractionState state = InteractionState.create(i);
    // onBeaconData returns true when the presence state changes; 1.0 m is inside the entry range,
    // so this first reading enters.
    assertTrue(state.onBeaconData(new IBeaconData(1.0)));
    assertTrue(state.matchesDirection() && state.matchesCategory(beacon("shoes")) && state.matchesWeekday()
        && state.matchesTimeOfDay() && state.isStarted() && state.isNotEnded() && state.checkNextWaveDelay()
        && state.checkConditions() && state.checkPresenceDuration());
    InteractionHistory.get().record(EventType.InteractionMatched, i.sInteractionId);
    assertFalse(state.checkNextWaveDelay());
  }

  @Test
  public void presenceKeepsItsStateBetweenTheInnerAndOuterRanges() {
    InteractionState state = InteractionState.create(interaction());
    assertTrue(state.onBeaconData(new IBeaconData(1.0)));
    // Ranges are in centimetres and distances in metres: 2.0 m lies between the 150 and 300 radii,
    // so no transition happens and the state stays Entered.
    assertFalse(state.onBeaconData(new IBeaconData(2.0)));
    assertEquals(InteractionState.Presence.Entered, state.state);
    assertTrue(state.onBeaconData(new IBeaconData(3.5)));
    assertEquals(InteractionState.Presence.Exited, state.state);
    // Once the state is Exited, an incoming-only interaction no longer matches the direction.
    assertFalse(state.matchesDirection());
    assertTrue(state.onBeaconData(new IBeaconData(0.5)));
    // A null reading after re-entry also counts as a change of state.
    assertTrue(state.onBeaconData(null));
    // The state keeps the interaction object itself, so flipping it to outgoing makes the
    // direction match in the state the null reading left.
    state.interaction.bOutgoingInteraction = true;
    state.interaction.bIncomingInteraction = false;
    assertTrue(state.matchesDirection());
  }

  @Test
  public void targetingByIdsWeekdayAndTimeOfDay() {
    Interaction i = interaction();
    i.aCategoryIds = new String[] {"food"};
    // An empty group list matches no group, so matchesGroup fails even for a fresh Group.
    i.aGroupIds = new String[0];
    InteractionState state = InteractionState.create(i);
    assertTrue(state.matchesCategory(beacon("food")));
    assertFalse(state.matchesCategory(beacon("shoes")));
    assertFalse(state.matchesGroup(new com.pelsanex.b4s.android.sdk.server.Group()));
    // Fields are changed after create, and the state sees them because it holds the same
    // interaction.
    i.bMondayEnabled = i.bTuesdayEnabled = i.bWednesdayEnabled = i.bThursdayEnabled = false;
    i.bFridayEnabled = i.bSaturdayEnabled = i.bSundayEnabled = false;
    assertFalse(state.matchesWeekday());
    i.nStartTime = 1;
    i.nEndTime = 2;
    assertFalse(state.matchesTimeOfDay());
    // An end date one second in the past means the interaction has ended.
    i.dEndDate = new Date(System.currentTimeMillis() - 1000);
    assertFalse(state.isNotEnded());
  }

  @Test
  public void historyLimitsRepeatedNotifications() {
    Interaction i = interaction();
    // A scan timeout of 60 blocks a new match once one is recorded. The maximum count of 2 passes
    // after the first recorded match and fails after the second. Any opened notification fails
    // checkNotOpenedSince.
    i.nAfterScanTimeout = 60;
    i.nNotificationsMaxCount = 2;
    i.bSendOnlyIfNotOpened = true;
    InteractionState state = InteractionState.create(i);
    // start is a second ago, so every event recorded below falls after it and counts toward the
    // limits measured since start.
    long start = System.currentTimeMillis() - 1000;
    assertTrue(state.checkAfterScanTimeout() && state.checkMaxNotificationCount(start) && state.checkNotOpenedSince(start));
    InteractionHistory.get().record(EventType.InteractionMatched, i.sInteractionId);
    assertFalse(state.checkAfterScanTimeout());
    assertTrue(state.checkMaxNotificationCount(start));
    InteractionHistory.get().record(EventType.InteractionMatched, i.sInteractionId);
    assertFalse(state.checkMaxNotificationCount(start));
    InteractionHistory.get().record(EventType.InteractionNotificationOpened, i.sInteractionId);
    assertFalse(state.checkNotOpenedSince(start));
  }

  @Test
  public void conditionsCombineHistoryEvents() {
    Interaction i = interaction();
    String seen = UUID.randomUUID().toString();
    // The opened event is recorded before the state exists; conditions read the history only when
    // they are checked.
    InteractionHistory.get().record(EventType.InteractionNotificationOpened, seen);
    Interaction.Condition opened = new Interaction.Condition();
    opened.nType = EventType.InteractionNotificationOpened.ordinal();
    opened.sObjectId = seen;
    Interaction.Condition notMatched = new Interaction.Condition();
    // With the default type this condition does not hold for seen, so AND fails while OR passes on
    // the opened condition. Setting bNot negates it, and AND then passes.
    notMatched.sObjectId = seen;
    notMatched.bNot = false;
    i.oConditions = new Interaction.Conditions();
    i.oConditions.aConditions = new Interaction.Condition[] {notMatched, opened};
    i.oConditions.sScheme = "AND";
    InteractionState state = InteractionState.create(i);
    assertFalse(state.checkConditions());
    i.oConditions.sScheme = "OR";
    assertTrue(state.checkConditions());
    notMatched.bNot = true;
    i.oConditions.sScheme = "AND";
    assertTrue(state.checkConditions());
  }
}

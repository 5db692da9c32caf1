/*
 * Tracks whether the device is inside, outside or not yet placed relative to one Interaction, and
 * decides whether that interaction may fire. onBeaconData and setState move the Presence state and
 * stamp enteredAt and exitedAt. The matches and check methods then test the interaction's settings
 * and its InteractionHistory events against that state. copyWith moves the presence and timestamps
 * onto a new Interaction object. checkOutgoingNotSent and checkPresenceDuration read those
 * timestamps, so a transition must have set them before either is called.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconData;
import com.pelsanex.b4s.android.sdk.server.Beacon;
import com.pelsanex.b4s.android.sdk.server.Group;
import com.pelsanex.b4s.android.sdk.server.Interaction;
import com.pelsanex.b4s.android.sdk.server.Shop;

import java.util.Calendar;
import java.util.Date;

class InteractionState {
    
    enum Presence {
        Undetermined,
        Entered,
        Exited
    }
    
    final Interaction interaction;
    Presence state;
    /**
     * Both stay null until the matching transition; entering clears exitedAt, while exiting keeps
     * enteredAt.
     */
    Long enteredAt;
    Long exitedAt;
    
    private InteractionState(Interaction i) {
        this.interaction = i;
        this.state = Presence.Undetermined;
    }
    
    
    static InteractionState create(Interaction i) {
        return new InteractionState(i);
    }
    
    /**
     * Presence and timestamps carry over, so an ongoing entry or exit survives replacing the
     * interaction's configuration.
     */
    static InteractionState copyWith(InteractionState is, Interaction newInteraction) {
        
        InteractionState newIS = new InteractionState(newInteraction);
        
        newIS.state = is.state;
        newIS.enteredAt = is.enteredAt;
        newIS.exitedAt = is.exitedAt;
        
        return newIS;
    }
    
    
    public boolean onBeaconData(IBeaconData dat) {
        boolean changed = false;
        
        // Distance is multiplied by 100 before comparing with the bounds. Example: distance 1.5
        // gives 150; with nRangeMin 0, nRangeMax 200 and nRangeOut 300 it is in range, and leaving
        // needs more than 300. Between nRangeMax and nRangeOut neither flag holds, so the state is
        // kept. Null data counts as out of range.
        boolean inRange = (dat != null && interaction.nRangeMin <= (dat.getDistance() * 100) && (dat.getDistance() * 100) <= interaction.nRangeMax);
        boolean outRange = (dat == null || (dat.getDistance() * 100) < interaction.nRangeMin || (dat.getDistance() * 100) > interaction.nRangeOut);
        
        // Re-entry from Exited restamps enteredAt; only Entered can move to Exited, so
        // out-of-range data leaves Undetermined unchanged.
        if (inRange && (state != Presence.Entered)) {
            state = Presence.Entered;
            enteredAt = System.currentTimeMillis();
            exitedAt = null;
            changed = true;
        }
        else if (outRange && (state == Presence.Entered)) {
            state = Presence.Exited;
            exitedAt = System.currentTimeMillis();
            changed = true;
        }
            
        return changed;
    }
    
    /**
     * Forces a transition with the same stamping as onBeaconData; Exited can be set from any
     * state, and Undetermined touches no timestamp.
     */
    public boolean setState(Presence newState) {
        boolean changed = false;
        
        if (state != newState) {
            state = newState;
            changed = true;
        
            if (state == Presence.Entered) {
                enteredAt = System.currentTimeMillis();
                exitedAt = null;
            }
            else if (state == Presence.Exited) {
                exitedAt = System.currentTimeMillis();
            }
        }
        else
            changed = false;
        
        return changed;
    }
    
    
    
    /* ============== CHECKS ============= */
    
    public boolean matchesDistanceModel(int... distanceModels) {
        boolean result = false;
        
        for (int model : distanceModels) {
            if (interaction.nDistModel == model) {
                result = true;
                break;
            }
        }
            
        return result;
    }
    
    public boolean matchesCampaignType(String ctype) {
        // A null campaign type matches every ctype.
        return interaction.sCampaignType == null || interaction.sCampaignType.equals(ctype);
    }
    
    public boolean matchesDirection() {
        // An interaction with neither direction flag set fires on entry, like an incoming one.
        boolean result = (interaction.bIncomingInteraction && (state == Presence.Entered)) 
                || (interaction.bOutgoingInteraction && (state == Presence.Exited))
               || (!interaction.bIncomingInteraction && !interaction.bOutgoingInteraction && (state == Presence.Entered)); 
        
        return result;
    }

    public boolean matchesCategory(Beacon b) {
        boolean result = false;
        
        // A "none" entry acts as a wildcard; an empty id list matches nothing.
        for (String cid : interaction.aCategoryIds) {
            if (cid.equals("none") || cid.equals(b.sCategoryId)) {
                result = true;
                break;
            }
        }
            
        return result;
    }
    
    public boolean matchesGroup(Group g) {
        boolean result = false;
        
        for (String gid : interaction.aGroupIds) {
            if (gid.equals("none") || gid.equals(g.sGroupId)) {
                result = true;
                break;
            }
        }
            
        return result;
    }
    
    public boolean matchesShop(Shop s) {
        boolean result = false;
        
        for (String sid : interaction.aShopIds) {
            if (sid.equals("none") || sid.equals(s.sShopId)) {
                result = true;
                break;
            }
        }
            
        return result;
    }
      
    public boolean matchesWeekday() {
        // DAY_OF_WEEK values equal the Calendar weekday constants, in the default time zone.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // Sunday = 1 ...
        
        return (day == Calendar.MONDAY && interaction.bMondayEnabled) ||
                (day == Calendar.TUESDAY && interaction.bTuesdayEnabled)  ||
                (day == Calendar.WEDNESDAY && interaction.bWednesdayEnabled)  ||
                (day == Calendar.THURSDAY && interaction.bThursdayEnabled)  ||
                (day == Calendar.FRIDAY && interaction.bFridayEnabled)  ||
                (day == Calendar.SATURDAY && interaction.bSaturdayEnabled)  ||
                (day == Calendar.SUNDAY && interaction.bSundayEnabled); 
    }
    
    public boolean matchesTimeOfDay() {
        
        boolean result = true;
        
        // A positive nEndTime selects a seconds-since-midnight window; otherwise whole hours are
        // compared. Example: at 14:30:00 current is 52200, inside 50400 to 54000; with hours 9 to
        // 14, 14:59 still passes.
        if (interaction.nEndTime > 0) {
            Calendar c = Calendar.getInstance();
            long current = c.getTimeInMillis();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Subtracting local midnight leaves milliseconds elapsed today.
            current -= c.getTimeInMillis();
            current /= 1000;

            if (interaction.nStartTime > current || interaction.nEndTime < current) {
                result = false;
            }
        }
        else {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            if (interaction.nHoursFrom > hour || interaction.nHoursTo < hour)
               result = false;
        }
        
        return result;
    }
    
    public boolean isStarted() {
        return interaction.dStartDate.before(new Date());
    }
    
    public boolean isNotEnded() {
        return interaction.dEndDate.after(new Date());
    }
    
    public boolean checkAfterScanTimeout() {
        // A zero timeout or any conditions skips this check; otherwise a match within the last
        // nAfterScanTimeout seconds blocks it.
        return interaction.nAfterScanTimeout == 0 || hasConditions() || InteractionHistory.get().findEventRecent(InteractionHistory.EventType.InteractionMatched, interaction.sInteractionId, 
                System.currentTimeMillis() - (interaction.nAfterScanTimeout * 1000L)) == null;
    }
    
    public boolean checkNotOpenedSince(long since) {
        return !interaction.bSendOnlyIfNotOpened || InteractionHistory.get().findEventRecent(InteractionHistory.EventType.InteractionNotificationOpened, interaction.sInteractionId, since) == null;
    }
    
    public boolean checkNextWaveDelay() {
        boolean result = true;
        
        // The window starts at midnight nNextWaveDelay-1 days back: delay 1 means today's
        // midnight, so at most one match per calendar day; delay 3 reaches two days back.
        if (interaction.nNextWaveDelay > 0 && !hasConditions()) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.add(Calendar.DATE, -(interaction.nNextWaveDelay-1));
            
            if (InteractionHistory.get().findEventRecent(InteractionHistory.EventType.InteractionMatched, interaction.sInteractionId, c.getTimeInMillis()) != null)
                result = false; 
        }
        
        return result;
    }
    
    public boolean checkMaxNotificationCount(long since) {
        // Zero disables the limit; otherwise matches since the given time must stay below
        // nNotificationsMaxCount.
        return interaction.nNotificationsMaxCount == 0 || hasConditions() || InteractionHistory.get().findEventsRecent(InteractionHistory.EventType.InteractionMatched, interaction.sInteractionId, since).size() < interaction.nNotificationsMaxCount;
    }
    
    public boolean checkOutgoingNotSent() {
        // Looking back only to enteredAt lets an outgoing interaction fire once per presence.
        return !interaction.bOutgoingInteraction || InteractionHistory.get().findEventRecent(InteractionHistory.EventType.InteractionMatched, interaction.sInteractionId, enteredAt) == null;
    }
    
    public boolean checkPresenceDuration() {
        // Outgoing interactions measure from exit, others from entry. Example: duration 10 and
        // enteredAt 1000 ms pass from 11000 ms.
        return (this.interaction.nNotificationPresenceDuration == 0) || (((this.interaction.bOutgoingInteraction) ? exitedAt : enteredAt) + (this.interaction.nNotificationPresenceDuration * 1000L) <= System.currentTimeMillis());
    }
    
    public boolean checkConditions() {
        boolean res = true;
        
        if (hasConditions()) {
            // Only the exact string "OR" selects OR; any other scheme is AND.
            boolean or = interaction.oConditions.sScheme.equals("OR");
            // Without an early exit, OR fails and AND succeeds
            res = !or;
            InteractionHistory ih = InteractionHistory.get();
            
            for (Interaction.Condition c : interaction.oConditions.aConditions) {
                // A zero timeout gives minTime 0, searching the whole history.
                long minTime  = (c.nTimeout == 0) ? 0 : (System.currentTimeMillis() - (c.nTimeout * 1000L));
                
                // nType is used as an EventType ordinal, so condition types follow the enum's
                // declaration order.
                boolean triggered = (ih.findEventRecent(InteractionHistory.EventType.values()[c.nType], c.sObjectId, minTime) != null);
                
                // bNot inverts the condition: it is satisfied when the event did not occur.
                boolean satisfied = (c.bNot && !triggered) || (!c.bNot && triggered);
                
                if (satisfied && or) {
                    res = true;
                    break;
                }
                
                if (!satisfied && !or) {
                    res = false;
                    break;
                }
            }
        }
        
        return res;
        
    }
    
    private boolean hasConditions() {
        return interaction.oConditions != null && interaction.oConditions.aConditions != null && interaction.oConditions.aConditions.length > 0;
    }

    public boolean checkGeoBeacon(Beacon b) {
        // When bGeoNotifyIfBeacon is set, a beacon must be present.
        return !interaction.bGeoNotifyIfBeacon || b != null;
    }
}

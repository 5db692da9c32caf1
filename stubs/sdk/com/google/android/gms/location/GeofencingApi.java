// Stand-in for the Google Play services location SDK: keeps geofences and delivers their transitions.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Where the device is comes from setDeviceLocation, which a test or the app's run calls as the
 * device's location provider would. Each geofence whose inside/outside state changes then sends
 * its PendingIntent, filled with the extras GeofencingEvent.fromIntent reads. A geofence added
 * while the device is already inside it triggers ENTER at once, as by default on the device.
 */
public final class GeofencingApi {
    private final Map<PendingIntent, List<Geofence>> geofences = new LinkedHashMap<>();
    private final Set<String> inside = new HashSet<>();
    private Location deviceLocation;

    GeofencingApi() {
    }

    /**
     * A geofence with the request id of one already kept replaces it.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : request.geofences) {
            ids.add(geofence.requestId);
        }
        remove(ids);
        List<Geofence> list = geofences.get(pendingIntent);
        if (list == null) {
            list = new ArrayList<>();
            geofences.put(pendingIntent, list);
        }
        list.addAll(request.geofences);
        update(client.getContext());
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        remove(geofenceRequestIds);
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        List<Geofence> removed = geofences.remove(pendingIntent);
        if (removed != null) {
            for (Geofence geofence : removed) {
                inside.remove(geofence.requestId);
            }
        }
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    /**
     * The geofences kept now, expired ones included until the next location.
     */
    public synchronized List<Geofence> getGeofences() {
        List<Geofence> all = new ArrayList<>();
        for (List<Geofence> list : geofences.values()) {
            all.addAll(list);
        }
        return all;
    }

    public synchronized void setDeviceLocation(Context context, double latitude, double longitude) {
        deviceLocation = new Location("stand-in");
        deviceLocation.setLatitude(latitude);
        deviceLocation.setLongitude(longitude);
        update(context);
    }

    private void remove(List<String> requestIds) {
        for (List<Geofence> list : geofences.values()) {
            for (Iterator<Geofence> it = list.iterator(); it.hasNext(); ) {
                if (requestIds.contains(it.next().requestId)) {
                    it.remove();
                }
            }
        }
        inside.removeAll(requestIds);
    }

    /**
     * Drops expired geofences and sends one intent per PendingIntent and transition.
     */
    private void update(Context context) {
        if (deviceLocation == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        for (Map.Entry<PendingIntent, List<Geofence>> entry : geofences.entrySet()) {
            ArrayList<Geofence> entered = new ArrayList<>();
            ArrayList<Geofence> exited = new ArrayList<>();
            for (Iterator<Geofence> it = entry.getValue().iterator(); it.hasNext(); ) {
                Geofence geofence = it.next();
                if (geofence.expirationTime < now) {
                    it.remove();
                    inside.remove(geofence.requestId);
                    continue;
                }
                Location.distanceBetween(deviceLocation.getLatitude(), deviceLocation.getLongitude(), geofence.latitude, geofence.longitude, distance);
                boolean in = distance[0] <= geofence.radius;
                if (in && inside.add(geofence.requestId)) {
                    entered.add(geofence);
                } else if (!in && inside.remove(geofence.requestId)) {
                    exited.add(geofence);
                }
            }
            send(context, entry.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            send(context, entry.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }
    }

    private void send(Context context, PendingIntent pendingIntent, int transition, ArrayList<Geofence> candidates) {
        ArrayList<Geofence> triggering = new ArrayList<>();
        for (Geofence geofence : candidates) {
            if ((geofence.transitionTypes & transition) != 0) {
                triggering.add(geofence);
            }
        }
        if (triggering.isEmpty()) {
            return;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCES, triggering);
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // Nobody listens there any more.
        }
    }
}

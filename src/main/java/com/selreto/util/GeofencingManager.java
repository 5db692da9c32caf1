/*
 * Registers Play services geofences and routes their transitions to handlers by key. Each add,
 * remove or clear creates a Request that builds and connects its own GoogleApiClient. The subclass
 * issues the geofencing call in onConnected, and onResult disconnects and, on success, updates the
 * preferences that map each geofence request id to a handler key. Transitions arrive through
 * ReceiveTransitionsIntentService, which calls onTransition; that reads the mapping and looks up
 * the handler registered in memory with registerHandler. The same preferences hold the enabled
 * flag and are exposed to callers through getPreferences.
 */
package com.selreto.util;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingManager {
    public interface Handler {
        void onGeofenceTransition(Geofence geofence, int transition);
    }

    /**
     * Base for single calls: execute connects, the subclass issues its call from onConnected and
     * passes itself as the ResultCallback, and onResult disconnects the client.
     */
    private abstract class Request implements GoogleApiClient.ConnectionCallbacks, ResultCallback<Status> {
        protected GoogleApiClient googleApiClient;

        public void execute() {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build();
            googleApiClient.connect();
        }

        @Override
        public void onConnected(Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int i) {
        }

        @Override
        public void onResult(Status status) {
            // Subclasses call super.onResult first, so the client is disconnected whatever the
            // status.
            googleApiClient.disconnect();
        }
    }

    private class AddRequest extends Request {
        private final String handlerKey;
        private final List<Geofence> geofences;

        public AddRequest(final String handlerKey, final List<Geofence> geofences) {
            this.handlerKey = handlerKey;
            this.geofences = geofences;
        }

        @Override
        public void onConnected(Bundle bundle) {
            super.onConnected(bundle);

            // Without fine location permission nothing is registered and onResult never runs, so
            // no handler mapping is saved and the caller is not told.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Every geofence uses receiveTransitionsPendingIntent, so all transitions are
                // delivered to ReceiveTransitionsIntentService.
                LocationServices.GeofencingApi.addGeofences(
                        googleApiClient,
                        new GeofencingRequest.Builder().addGeofences(geofences).build(),
                        receiveTransitionsPendingIntent).setResultCallback(this);
            } else {
                googleApiClient.disconnect();
            }
        }

        @Override
        public void onResult(Status status) {
            super.onResult(status);

            // The handler mapping is written only after Play services accepts the geofences; if it
            // does not, none of them can be routed.
            if (status.getStatusCode() == GeofenceStatusCodes.SUCCESS) {
                onAdd(handlerKey, geofences);
            }
        }
    }

    private class RemoveRequest extends Request {
        private final List<String> geofenceRequestIds;

        public RemoveRequest(final List<String> geofenceRequestIds) {
            this.geofenceRequestIds = geofenceRequestIds;
        }

        @Override
        public void onConnected(Bundle bundle) {
            super.onConnected(bundle);
            // Removes only the listed ids; their handler mappings are dropped in onResult, and
            // only on success.
            LocationServices.GeofencingApi.removeGeofences(
                    googleApiClient, geofenceRequestIds).setResultCallback(this);
        }

        @Override
        public void onResult(Status status) {
            super.onResult(status);

            if (status.getStatusCode() == GeofenceStatusCodes.SUCCESS) {
                onRemove(geofenceRequestIds);
            }
        }
    }

    public class ClearRequest extends Request {
        @Override
        public void onConnected(Bundle bundle) {
            super.onConnected(bundle);
            // Removing by the pending intent drops every geofence registered with it, whichever
            // handler key added it.
            LocationServices.GeofencingApi.removeGeofences(
                    googleApiClient, receiveTransitionsPendingIntent).setResultCallback(this);
        }

        @Override
        public void onResult(Status status) {
            super.onResult(status);

            if (status.getStatusCode() == GeofenceStatusCodes.SUCCESS) {
                onClear();
            }
        }
    }

    /**
     * Runs on the IntentService worker thread, so handlers are called off the main thread. It
     * holds no manager reference and fetches one through Selreto.get.
     */
    public static class ReceiveTransitionsIntentService extends IntentService {
        public ReceiveTransitionsIntentService() {
            super("GeofencingManager.ReceiveTransitionsIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // An error event is only logged, and no handler is called.
            if (geofencingEvent.hasError()) {
                Log.e(GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            } else {
                int geofenceTransition = geofencingEvent.getGeofenceTransition();

                // Dwell and other transition types are dropped; enter and exit both reach the
                // handlers, which must filter further themselves.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

                    if (triggeredGeofences != null) {
                        // The manager comes from Selreto.get, so dispatch happens only if handlers
                        // were registered on that instance.
                        GeofencingManager geofencingManager = Selreto.get(this).getGeofencingManager();

                        for (Geofence geofence : triggeredGeofences) {
                            geofencingManager.onTransition(geofence, geofenceTransition);
                        }
                    }
                }
            }
        }
    }

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Request code 0 with FLAG_UPDATE_CURRENT and an equal intent yields an equal pending intent
     * each time, which is what lets ClearRequest find geofences that were added earlier.
     */
    private final PendingIntent receiveTransitionsPendingIntent;
    /**
     * Handler keys map to handlers in memory only; calling registerHandler with an existing key
     * replaces the old handler.
     */
    private final Map<String, Handler> handlers;

    public GeofencingManager(Context context) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences("geofencing", Context.MODE_PRIVATE);

        Intent intent = new Intent(this.context, ReceiveTransitionsIntentService.class);
        handlers = new HashMap<>();
        receiveTransitionsPendingIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * clear runs before the flag is written; in the other order, the editor.clear inside clear
     * would wipe the freshly saved false.
     */
    public void setEnabled(boolean enable) {
        if (!enable) {
            clear();
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enabled", enable);
        editor.apply();
    }

    public boolean isEnabled() {
        // Defaults to true, so geofencing is on until setEnabled(false) is called, and is on again
        // after a plain clear wipes the preferences.
        return preferences.getBoolean("enabled", true);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void registerHandler(final String key, final Handler handler) {
        handlers.put(key, handler);
    }

    public void add(final String handlerKey, final List<Geofence> geofences) {
        new AddRequest(handlerKey, geofences).execute();
    }

    public void remove(final List<String> geofenceRequestIds) {
        new RemoveRequest(geofenceRequestIds).execute();
    }

    /**
     * The preferences are wiped at once, including the enabled flag, every handler mapping and
     * anything callers stored through getPreferences, while the geofences themselves are removed
     * asynchronously.
     */
    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
        new ClearRequest().execute();
    }

    private void onTransition(Geofence geofence, int geofenceTransition) {
        // A request id with no saved mapping, or whose key has no registered handler, is ignored.
        String handlerKey = preferences.getString(getGeofenceHandlerPrefKey(geofence.getRequestId()), null);

        if (handlerKey != null) {
            Handler handler = handlers.get(handlerKey);

            if (handler != null) {
                handler.onGeofenceTransition(geofence, geofenceTransition);
            }
        }
    }

    private void onAdd(final String handlerKey, final List<Geofence> geofences) {
        SharedPreferences.Editor editor = preferences.edit();

        for (Geofence geofence : geofences) {
            // Stored as geofences_handlers.<requestId> mapped to the key, e.g.
            // geofences_handlers.coupon_42_7 holds coupon.
            editor.putString(getGeofenceHandlerPrefKey(geofence.getRequestId()), handlerKey);
        }

        editor.apply();
    }

    private void onRemove(final List<String> geofenceRequestIds) {
        SharedPreferences.Editor editor = preferences.edit();

        for (String geofenceRequestId : geofenceRequestIds) {
            editor.remove(getGeofenceHandlerPrefKey(geofenceRequestId));
        }

        editor.apply();
    }

    private void onClear() {
    }

    private String getGeofenceHandlerPrefKey(String geofenceRequestId) {
        return "geofences_handlers." + geofenceRequestId;
    }
}

/*
 * Shows a notification when the device enters a 500 m circle around one of a coupon's nearest
 * stores. add registers one enter-only geofence per store with GeofencingManager under the handler
 * key "coupon", and saves the coupon as JSON in the geofencing preferences. When GeofencingManager
 * routes a transition back through onGeofenceTransition, the coupon and store ids are parsed from
 * the geofence request id, and the saved coupon is reloaded to build the notification. Because the
 * coupon JSON shares those preferences, GeofencingManager.clear also drops every saved coupon.
 */
package com.selreto.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.selreto.activity.CouponActivity;
import com.selreto.api.model.Coupon;
import com.selreto.api.model.Store;
import com.selreto.client.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeofencingCouponManager implements GeofencingManager.Handler {
    private final Context context;
    private final GeofencingManager geofencingManager;
    private final Resources resources;
    private final SharedPreferences preferences;
    /**
     * Wall-clock time of the last add, kept only in memory; it starts at 0, so transitions right
     * after construction are not suppressed.
     */
    private long addLastTime;

    public GeofencingCouponManager(Context context, GeofencingManager geofencingManager, Resources resources) {
        this.context = context;
        this.geofencingManager = geofencingManager;
        this.resources = resources;
        this.preferences = this.geofencingManager.getPreferences();
        this.addLastTime = 0L;
    }

    public void add(Coupon coupon) {
        // While geofencing is disabled the coupon is neither registered nor saved.
        if (!geofencingManager.isEnabled()) {
            return;
        }

        // Clears the geofences from any earlier add of this coupon id before the new set is
        // registered.
        remove(coupon.id);

        List<Store> stores = getStores(coupon);

        if (!stores.isEmpty()) {
            long endTime = coupon.endAt.getTime();
            long now = (new Date()).getTime();

            List<Geofence> geofences = new ArrayList<>();

            for (Store store : stores) {
                Geofence.Builder builder;

                builder = new Geofence.Builder();
                builder.setRequestId(getGeofenceRequestId(coupon, store));
                // The expiry is relative, so a coupon ending two hours from now gets 7,200,000 ms.
                builder.setExpirationDuration(endTime - now);
                builder.setCircularRegion(store.location.lat, store.location.lon, 500F);
                builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);

                Geofence geofence = builder.build();
                geofences.add(geofence);
            }

            // Registration finishes asynchronously, and the handler key is recorded for these ids
            // only once the Play services call succeeds.
            geofencingManager.add("coupon", geofences);
        }

        // The coupon is saved under "coupons.<id>" even when it has no stores, replacing any
        // earlier copy.
        SharedPreferences.Editor editor = preferences.edit();
        String couponString = Selreto.get(context).getMoshi().adapter(Coupon.class).toJson(coupon);
        editor.putString(getCouponPrefKey(coupon.id), couponString);
        editor.apply();

        addLastTime = System.currentTimeMillis();
    }

    /**
     * Uses the saved copy rather than the new coupon, because the registered request ids were
     * built from the old store list; if no copy was saved, nothing happens.
     */
    private void remove(String couponId) {
        Coupon coupon = getCoupon(couponId);

        if (coupon != null) {
            List<Store> stores = getStores(coupon);

            if (!stores.isEmpty()) {
                List<String> geofenceRequestIds = new ArrayList<>();

                for (Store store : stores) {
                    geofenceRequestIds.add(getGeofenceRequestId(coupon, store));
                }

                geofencingManager.remove(geofenceRequestIds);
            }
        }
    }

    /**
     * Request ids have the form coupon_<couponId>_<storeId>, e.g. coupon_42_7; getCouponId and
     * getStoreId parse them back.
     */
    private String getGeofenceRequestId(Coupon coupon, Store store) {
        return "coupon_" + coupon.id + "_" + store.id;
    }

    /**
     * Splitting "coupon_42_7" on "_" gives three parts, so "42" is returned; an id with an
     * underscore inside the coupon or store id gives more parts, and "" is returned.
     */
    private String getCouponId(String geofenceRequestId) {
        String[] parts = geofenceRequestId.split("_");

        if (parts.length == 3) {
            return parts[1];
        } else {
            return "";
        }
    }

    /**
     * Uses the same three-part parsing as getCouponId but returns the third part, "7" for
     * coupon_42_7, or "".
     */
    private String getStoreId(String geofenceRequestId) {
        String[] parts = geofenceRequestId.split("_");

        if (parts.length == 3) {
            return parts[2];
        } else {
            return "";
        }
    }

    /**
     * Returns null when no JSON is saved for the id, or when Moshi fails to parse it, in which
     * case the error is logged.
     */
    private Coupon getCoupon(String couponId) {
        Coupon coupon = null;
        String couponString = preferences.getString(getCouponPrefKey(couponId), null);

        if (couponString != null) {
            try {
                coupon = Selreto.get(context).getMoshi().adapter(Coupon.class).fromJson(couponString);
            } catch (IOException e) {
                Log.e(e);
            }
        }

        return coupon;
    }

    /**
     * Always returns a new list, which is empty when extras or nearestStores is missing, so
     * callers can iterate and test isEmpty without null checks.
     */
    private List<Store> getStores(Coupon coupon) {
        List<Store> stores = new ArrayList<>();

        if (coupon.extras != null && coupon.extras.nearestStores != null) {
            stores.addAll(coupon.extras.nearestStores);
        }

        return stores;
    }

    /**
     * Returns the first store in the saved coupon's nearestStores with a matching id, or null if
     * that store is no longer listed.
     */
    private Store getStore(Coupon coupon, String storeId) {
        List<Store> stores = getStores(coupon);
        Store result = null;

        for (Store store : stores) {
            if (store.id.equals(storeId)) {
                result = store;
                break;
            }
        }

        return result;
    }

    private String getCouponPrefKey(String couponId) {
        return "coupons." + couponId;
    }

    @Override
    public void onGeofenceTransition(Geofence geofence, int geofenceTransition) {
        // Ignore transitions shortly after a coupon was added
        long elapsed = System.currentTimeMillis() - addLastTime;

        // Any transition within 10 seconds of the most recent add, for any coupon, is dropped.
        if (elapsed < 10000L) {
            return;
        }

        // Exit transitions also reach this handler and are ignored here.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            String geofenceRequestId = geofence.getRequestId();
            String couponId = getCouponId(geofenceRequestId);
            String storeId = getStoreId(geofenceRequestId);
            // The coupon comes from its saved JSON rather than from memory; a missing or
            // unreadable copy means no notification is shown.
            Coupon coupon = getCoupon(couponId);

            if (coupon != null) {
                NotificationCompat.Builder builder;

                builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher));
                builder.setContentTitle(coupon.offer.shortDescription);
                builder.setContentText(resources.getString(R.string.notification_geofencing_coupon_message,
                        resources.getString(R.string.app_name_full)));
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(resources.getString(R.string.notification_geofencing_coupon_message,
                        resources.getString(R.string.app_name_full)));
                builder.setStyle(bigTextStyle);

                {
                    // Tapping the notification and its open action share this pending intent to
                    // the coupon screen.
                    android.content.Intent couponIntent = CouponActivity.createIntent(context, couponId);
                    couponIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent couponPendingIntent = PendingIntent.getActivity(context, 0, couponIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(couponPendingIntent);
                    builder.addAction(R.drawable.ic_notification_coupon, resources.getString(R.string.notification_geofencing_coupon_action_open), couponPendingIntent);
                }

                Store store = getStore(coupon, storeId);

                // The directions action is added only when the triggering store is still in the
                // saved coupon's store list.
                if (store != null) {
                    android.content.Intent directionIntent = GoogleMapsHelper.createIntentOpen(store.location.lat, store.location.lon, store.name);
                    directionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent directionPendingIntent = PendingIntent.getActivity(context, 0, directionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_notification_navigation, resources.getString(R.string.notification_geofencing_coupon_action_direction), directionPendingIntent);
                }

                builder.setAutoCancel(true);

                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 0 makes each new notification replace whatever is currently shown
                // under id 0 instead of stacking.
                notificationManager.notify(0, notification);
            }
        }
    }
}

/*
 * Keeps the app's current location and a display name for it, both saved in SharedPreferences so
 * they survive restarts. Construction restores the last saved fix, or falls back to a default from
 * resources with 10 km accuracy. requestAutomaticLocation listens on every enabled provider for 30
 * seconds. Each fix replaces the location and starts a reverse geocode, and the first address
 * found becomes the name. setManualLocation overrides both and stops that automatic flow, and
 * listeners hear about location and name changes separately, with no payload, reading the getters
 * instead.
 */
package com.selreto.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.selreto.client.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationManager
{
    private final android.location.LocationManager systemLocationManager;
    private final GeocoderManager geocoderManager;
    private final SharedPreferences preferences;
    private final Resources resources;
    private final Context context;

    /**
     * Not null once construction ends, because initDefaultLocation passes a non-null fix to
     * setLocation; getDistance and geocodeLocation read it without checks.
     */
    private Location location;
    private String locationName;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so that thread needs a Looper and the stop runnable runs on it.
     */
    private final Handler automaticLocationHandler;
    private final Runnable automaticLocationStopRunnable;
    private final AutomaticLocationListener automaticLocationListener;

    private final Set<Listener> listeners;
    private final Set<NameListener> nameListeners;

    /**
     * Reverse-geocode request still in flight, or null; kept so that a newer request or a manual
     * location can cancel it.
     */
    private GeocoderManager.Request geocodeRequest;

    public LocationManager(
        Context context,
        android.location.LocationManager systemLocationManager,
        GeocoderManager geocoderManager,
        SharedPreferences preferences,
        Resources resources)
    {
        this.context = context;
        this.systemLocationManager = systemLocationManager;
        this.geocoderManager = geocoderManager;
        this.preferences = preferences;
        this.resources = resources;

        automaticLocationHandler = new Handler();

        automaticLocationStopRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                stopLocationUpdate();
            }
        };

        automaticLocationListener = new AutomaticLocationListener();

        // Both sets must exist before the init calls below, because setLocation and
        // setLocationName notify listeners while the constructor is still running.
        listeners = new HashSet<>();
        nameListeners = new HashSet<>();

        initDefaultLocation();
        initDefaultLocationName();

        geocodeRequest = null;
    }

    private void initDefaultLocation()
    {
        // Default fix built from resource values; the 10000 m accuracy marks it as rough.
        Location location = new Location("gps");

        location.setLatitude(ResourcesHelper.getFloat(resources,
                                                       R.dimen.app_location_default_latitude));

        location.setLongitude(ResourcesHelper.getFloat(resources,
                                                        R.dimen.app_location_default_longitude));

        long time = System.currentTimeMillis();

        location.setTime(time);
        location.setAccuracy(10000.0f);

        // A saved provider means setLocation has run before, so the stored fix replaces the
        // default; the 0 fallbacks only matter if a single key is missing.
        String provider = preferences.getString("location.provider", null);

        if(provider != null)
        {
            location = new Location(provider);

            location.setLatitude(
                preferences.getFloat("location.latitude", 0.0f));

            location.setLongitude(
                preferences.getFloat("location.longitude", 0.0f));

            location.setTime(
                preferences.getLong("location.time", 0L));

            location.setAccuracy(
                preferences.getFloat("location.accuracy", 0.0f));
        }

        // Goes through setLocation so the chosen fix is written back and listeners, of which there
        // are none yet, are notified.
        setLocation(location);
    }

    private void initDefaultLocationName()
    {
        // Empty string when no name was ever saved.
        String name =
            preferences.getString("location.name", "");

        setLocationName(name);
    }

    private void setLocation(Location location)
    {
        this.location = location;

        // Each field goes to its own key; latitude and longitude are narrowed to float here, so a
        // restored fix keeps only float precision.
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("location.provider",
                          this.location.getProvider());

        editor.putFloat("location.latitude",
                         (float)this.location.getLatitude());

        editor.putFloat("location.longitude",
                         (float)this.location.getLongitude());

        editor.putLong("location.time",
                        this.location.getTime());

        editor.putFloat("location.accuracy",
                         this.location.getAccuracy());

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new values.
        editor.apply();

        notifyListeners();
    }

    public Location getLocation()
    {
        return location;
    }

    private void setLocationName(String name)
    {
        locationName = name;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(
            "location.name", locationName);

        editor.apply();

        notifyNameListeners();
    }

    public String getLocationName()
    {
        return locationName;
    }

    /**
     * Stopping updates and cancelling the pending geocode keep a late automatic fix or address
     * from overwriting the caller's choice.
     */
    public void setManualLocation(
        Location location, String locationName)
    {
        setLocation(location);
        setLocationName(locationName);

        stopLocationUpdate();
        cancelGeocodeRequest();
    }

    public boolean isAutomaticLocationEnabled()
    {
        // Defaults to true when the flag was never saved; the flag is only stored here, and
        // requestAutomaticLocation does not consult it.
        return preferences.getBoolean("location.automatic", true);
    }

    public void setAutomaticLocationEnabled(boolean enabled)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("location.automatic", enabled);

        editor.apply();
    }

    /**
     * Restarts the 30-second window: the earlier stop callback is removed before a new one is
     * posted, leaving one pending stop, so calls at 0 s and 20 s stop updates at 50 s.
     */
    public void requestAutomaticLocation()
    {
        startLocationUpdate();

        automaticLocationHandler.removeCallbacks(
            automaticLocationStopRunnable);

        automaticLocationHandler.postDelayed(
            automaticLocationStopRunnable, 30000);
    }

    /**
     * Registers the shared listener with each currently enabled provider, asking for every fix
     * with no minimum time or distance; with neither location permission granted it silently does
     * nothing.
     */
    private void startLocationUpdate()
    {
        int fineResult = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION);

        boolean fineGranted = (fineResult == PackageManager.PERMISSION_GRANTED);

        int coarseResult = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean coarseGranted = (coarseResult == PackageManager.PERMISSION_GRANTED);

        if(fineGranted || coarseGranted)
        {
            List<String> providers =
                systemLocationManager.getProviders(true);

            for(String provider : providers)
            {
                systemLocationManager.requestLocationUpdates(provider, 0L, 0.0f, automaticLocationListener);
            }
        }
    }

    /**
     * Removes the listener from all providers at once; the permission check mirrors
     * startLocationUpdate.
     */
    private void stopLocationUpdate()
    {
        int fineResult = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION);

        boolean fineGranted = (fineResult == PackageManager.PERMISSION_GRANTED);

        int coarseResult = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean coarseGranted = (coarseResult == PackageManager.PERMISSION_GRANTED);

        if(fineGranted || coarseGranted)
        {
            systemLocationManager.removeUpdates(automaticLocationListener);
        }
    }

    /**
     * Reverse-geocodes the current location, asking for at most one address; the earlier request
     * is cancelled first so an older answer cannot arrive after a newer fix and rename it.
     */
    private void geocodeLocation()
    {
        cancelGeocodeRequest();

        geocodeRequest = geocoderManager.getFromLocation(
            new GeocoderManager.ResultReceiver()
            {
                @Override
                public void onGeocoderResult(
                    GeocoderManager.Request request,
                    List<Address> addresses)
                {
                    // A null or empty result leaves the previous name in place.
                    if(addresses != null && !addresses.isEmpty())
                    {
                        Address address = addresses.get(0);

                        String name = AddressHelper.toStringAutomaticLocation(
                            address, resources);

                        setLocationName(name);
                    }
                }
            },
            location.getLatitude(),
            location.getLongitude(),
            1
        );
    }

    private void cancelGeocodeRequest()
    {
        // Nulling the field after cancelling keeps a later call from cancelling the same request
        // again.
        if(geocodeRequest != null)
        {
            geocodeRequest.cancel();
            geocodeRequest = null;
        }
    }

    /**
     * Straight-line distance in meters from the current location, which Location.distanceBetween
     * writes into the first slot of the result array.
     */
    public float getDistance(final double lat, final double lon)
    {
        final Location locationNow = getLocation();
        final float[] distance = new float[1];
        Location.distanceBetween(locationNow.getLatitude(), locationNow.getLongitude(), lat, lon, distance);
        return distance[0];
    }

    /**
     * Distance between the two fixes in meters, so for example 99.5 m is not significant and 100 m
     * is.
     */
    public boolean isSignificantChange(final Location locationNow, final Location locationBefore)
    {
        return locationNow.distanceTo(locationBefore) >= 100; // at least 100 meters counts as significant
    }

    /**
     * Backed by a set, so registering the same listener twice keeps one entry and notifies it
     * once.
     */
    public void registerListener(Listener listener)
    {
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener)
    {
        listeners.remove(listener);
    }

    private void notifyListeners()
    {
        for(Listener listener : listeners)
        {
            listener.onLocationChanged();
        }
    }

    public void registerNameListener(NameListener listener)
    {
        nameListeners.add(listener);
    }

    public void unregisterNameListener(NameListener listener)
    {
        nameListeners.remove(listener);
    }

    private void notifyNameListeners()
    {
        for(NameListener listener : nameListeners)
        {
            listener.onLocationNameChanged();
        }
    }

    /**
     * Only the GPS provider is checked; when it is off, a dialog offers to open the system
     * location settings, with the app's full name filled into the message. The dialog uses the
     * context parameter, not the field, so it must be able to show windows, such as an Activity.
     */
    public void checkGpsProviderEnabled(final Context context)
    {
        if(!systemLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
        {
            final AlertDialog.Builder offGpsAlert = new AlertDialog.Builder(context);
            offGpsAlert.setTitle(R.string.location_manager_check_gps_provider_dialog_title);
            offGpsAlert.setMessage(resources.getString(R.string.location_manager_check_gps_provider_dialog_message,
                                                        resources.getString(R.string.app_name_full)));
            offGpsAlert.setPositiveButton(R.string.location_manager_check_gps_provider_dialog_button_positive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    openLocationSettings(context);
                }
            });

            // A null click listener just dismisses the dialog.
            offGpsAlert.setNeutralButton(R.string.dialog_cancel, null);
            offGpsAlert.show();
        }
    }

    /**
     * A device without a location settings screen throws ActivityNotFoundException, which is
     * logged and otherwise ignored.
     */
    private void openLocationSettings(Context context)
    {
        try
        {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(e);
        }
    }

    /**
     * Callbacks carry no data; listeners call getLocation or getLocationName.
     */
    public interface Listener
    {
        void onLocationChanged();
    }

    public interface NameListener
    {
        void onLocationNameChanged();
    }

    /**
     * Each fix from any provider replaces the stored location as is, with no accuracy comparison,
     * and starts a fresh reverse geocode; provider status changes are ignored.
     */
    private class AutomaticLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location newLocation)
        {
            setLocation(newLocation);
            geocodeLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    }
}

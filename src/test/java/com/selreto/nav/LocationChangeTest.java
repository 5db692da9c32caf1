/*
 * Covers LocationChangeActivity, where a manual location is set by tapping the map or by a place
 * search, or cleared with the my-location button. The map comes from
 * SupportMapFragment.getMapAsync. Geocoder answers come from the Nav helpers or, in the search
 * test, from the SearchingGeocoder shadow. Each test checks the toast, marker and camera, then the
 * header and LocationManager state that MainActivity shows after returning.
 */
package com.selreto.nav;

import static com.selreto.nav.Nav.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selreto.AppTestBase;
import com.selreto.activity.LocationChangeActivity;
import com.selreto.activity.MainActivity;
import com.selreto.client.R;
import com.selreto.util.AddressHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class LocationChangeTest extends AppTestBase {

  @Test
  public void tapOnMapSetsManualLocation() {
    signIn();
    grantLocation();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    click(main.get().findViewById(R.id.location));
    // Paused by hand, as it would be while the change screen covers it.
    main.pause();
    LocationChangeActivity change = startNext(main.get(), LocationChangeActivity.class);
    GoogleMap map = map(change);
    assertEquals(48.8566, map.getMarkers().get(0).getPosition().latitude, 1e-5);
    geocoderAnswers(address(48.859, 2.347, "12 rue de Rivoli", "75004", "Paris"));
    // The tapped point is reverse-geocoded, and the marker and camera move to the address's own
    // coordinates: 48.8591 becomes 48.859.
    map.clickMap(new LatLng(48.8591, 2.3472));
    waitFor("the chosen place", () -> "New location: 12 rue de Rivoli, 75004 Paris".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("12 rue de Rivoli, 75004 Paris", map.getMarkers().get(0).getTitle());
    assertEquals(new LatLng(48.859, 2.347), map.getCameraTarget());
    // A place with a street line zooms to 15; the search test's city-only result zooms to 12.
    assertEquals(15, map.getCameraZoom(), 0);
    change.finish();
    main.resume();
    assertEquals("Around: 12 rue de Rivoli, 75004 Paris", header(main.get()));

    // Once the location is set by hand, device moves no longer change it, even for a newly started
    // MainActivity.
    moveTo(48.853, 2.369);
    MainActivity restarted = start(MainActivity.class);
    moveTo(48.842, 2.321);
    assertEquals("Around: 12 rue de Rivoli, 75004 Paris", header(restarted));
    assertEquals(48.859, selreto().getLocationManager().getLocation().getLatitude(), 1e-6);
  }

  @Test
  @Config(shadows = SearchingGeocoder.class)
  public void searchFindsNoneOneOrSeveralPlaces() {
    signIn();
    SearchingGeocoder.places = Arrays.asList(
        address(48.8575, 2.359, "Rue des Rosiers", "75004", "Paris"),
        address(48.8566, 2.3522, null, null, "Paris"),
        address(49.4431, 1.0993, null, null, "Rouen"));
    LocationChangeActivity change = start(LocationChangeActivity.class);
    GoogleMap map = map(change);
    SearchView search = (SearchView) shadowOf(change).getOptionsMenu().findItem(R.id.search).getActionView();
    // true submits the query. A single match is chosen at once, with no dialog.
    search.setQuery("rosiers", true);
    waitFor("the found place", () -> "New location: Rue des Rosiers, 75004 Paris".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(15, map.getCameraZoom(), 0);

    // No match shows a dialog instead of moving the map.
    search.setQuery("nowhere", true);
    waitFor("no result", () -> dialogWith("No place found.") != null);

    // All three places contain an r, so a choice dialog lists them; item 2 is the last place,
    // Rouen.
    search.setQuery("r", true);
    waitFor("the choice", () -> dialogWith("Rouen") != null);
    ListView choices = ((AlertDialog) dialogWith("Rouen")).getListView();
    choices.performItemClick(choices.getChildAt(2), 2, 2);
    waitFor("the chosen place", () -> "New location: Rouen".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(12, map.getCameraZoom(), 0);
    assertEquals("Rouen", selreto().getLocationManager().getLocationName());
    assertEquals(49.4431, selreto().getLocationManager().getLocation().getLatitude(), 1e-6);
  }

  @Test
  public void myLocationButtonGoesBackToAutomatic() {
    signIn();
    grantLocation();
    selreto().getLocationManager().setAutomaticLocationEnabled(false);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    // Even with automatic location off, the header starts with Around: and not Around me:.
    assertTrue(header(main.get()).startsWith("Around: "));
    click(main.get().findViewById(R.id.location));
    main.pause();
    LocationChangeActivity change = startNext(main.get(), LocationChangeActivity.class);
    GoogleMap map = map(change);
    // The click is handled and returns true. It switches back to automatic mode, and the manual
    // marker is removed.
    assertTrue(map.clickMyLocationButton());
    assertEquals("Your current location is used", ShadowToast.getTextOfLatestToast());
    assertTrue(map.getMarkers().isEmpty());
    change.finish();
    main.resume();
    geocoderAnswers(address(48.853, 2.369, "4 place de la Bastille", "75011", "Paris"));
    moveTo(48.853, 2.369);
    // Back in automatic mode, a device move is geocoded and the header uses the Around me: form.
    waitFor("the place name", () -> header(main.get()).equals("Around me: 4 place de la Bastille, 75011 Paris"));
  }

  private static GoogleMap map(LocationChangeActivity activity) {
    // getMapAsync hands the map to a callback, so a one-slot array carries it out of the lambda;
    // the wait ends once the callback sets it.
    GoogleMap[] map = new GoogleMap[1];
    ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getMapAsync(m -> map[0] = m);
    waitFor("the map", () -> map[0] != null);
    return map[0];
  }

  /** The device's geocoding service, searching a few known places by name. */
  @Implements(Geocoder.class)
  public static class SearchingGeocoder {
    /**
     * Static, and set by the test before the activity searches.
     */
    static List<Address> places;

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
      List<Address> found = new ArrayList<>();
      for (Address place : places) {
        if (found.size() < maxResults && AddressHelper.toStringLines(place).toLowerCase(Locale.ROOT).contains(name)) {
          found.add(place);
        }
      }
      return found;
    }
  }
}

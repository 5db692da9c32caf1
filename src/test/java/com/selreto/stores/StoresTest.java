/*
 * Walks the store screens a user reaches. These start from the drawer's store entry and go through
 * the categories, the all-stores list, search, the map, one store's details and that store's
 * actions. Each test starts a screen, waits for text served by the test server, then clicks rows,
 * menu items or views. After a click, startNext picks up the activity that the click launched, and
 * Robolectric's recorded intents show where the outside actions go. The helper openStoresEntry
 * taps the drawer row on the main activity. The helper openRivoli signs in and opens one store
 * from the stores list. The helper search submits a query through the search action view.
 */
package com.selreto.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.model.Marker;
import com.selreto.activity.DescriptionActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.OfferActivity;
import com.selreto.activity.PhotoActivity;
import com.selreto.activity.SearchStoresActivity;
import com.selreto.activity.StoreActivity;
import com.selreto.activity.StoreMapActivity;
import com.selreto.activity.StoresActivity;
import com.selreto.activity.StoresCategoryActivity;
import com.selreto.client.R;
import java.util.List;
import org.junit.Test;

public class StoresTest extends StoresTestBase {

  /** Job 53: drawer "Stores" (the categories screen), its "All stores" row: stores with offers, then all. */
  @Test
  public void browseStoresAroundMe() {
    // No sign-in happens here. The drawer's entry shows the categories inside the main activity
    // itself, so the "All stores" row is clicked on main.
    MainActivity main = openStoresEntry();
    clickRow(main, "All stores");
    StoresActivity stores = startNext(main, StoresActivity.class);
    waitForText(stores, "Central Market Montparnasse");
    // The default filter shows stores with offers, so a bistro is listed and no gas station is;
    // the checked sort_offer item confirms this filter.
    assertNotNull(findText(root(stores), "Le Petit Bistrot"));
    assertNull(findText(root(stores), "Energy Station"));
    assertTrue(menu(stores).findItem(R.id.sort_offer).isChecked());

    // Switching to all stores brings in stores without offers, such as the gas stations, and moves
    // the checked mark to sort_all.
    select(stores, R.id.sort_all);
    waitForText(stores, "Energy Station Porte Maillot");
    assertTrue(menu(stores).findItem(R.id.sort_all).isChecked());

    clickRow(stores, "Central Market Rivoli");
    StoreActivity store = startNext(stores, StoreActivity.class);
    waitForText(store, "12 rue de Rivoli, 75004 Paris");
  }

  /** Job 54: the categories with their store counts, a category's stores under its title. */
  @Test
  public void browseStoresByCategory() {
    MainActivity main = openStoresEntry();
    TextView gas = waitForText(main, "Gas stations");
    // A category's count sits in the same row as its title, so store_count is looked up from the
    // title's parent view.
    assertEquals("4", ((TextView) ((View) gas.getParent()).findViewById(R.id.store_count)).getText().toString());
    assertEquals("3", ((TextView) ((View) waitForText(main, "Supermarkets").getParent()).findViewById(R.id.store_count)).getText().toString());

    clickRow(main, "Gas stations");
    StoresCategoryActivity category = startNext(main, StoresCategoryActivity.class);
    waitForText(category, "Eco Fuel Nation");
    // The category screen takes the clicked category's name as its action bar title.
    assertEquals("Gas stations", category.getSupportActionBar().getTitle());
    assertNotNull(findText(root(category), "Energy Station Bercy"));
    assertNull(findText(root(category), "Central Market"));

    clickRow(category, "Eco Fuel Nation");
    waitForText(startNext(category, StoreActivity.class), "9 place de la Nation");
  }

  /** Job 55: the search field of the stores screen, the results, then a search that finds nothing. */
  @Test
  public void searchStores() {
    signIn();
    StoresActivity stores = start(StoresActivity.class);
    waitForText(stores, "Central Market Rivoli");
    // Submitting from the stores screen launches a separate results activity rather than filtering
    // in place.
    search(stores, "energy");
    SearchStoresActivity search = startNext(stores, SearchStoresActivity.class);
    waitForText(search, "Energy Station Porte Maillot");
    assertNotNull(findText(root(search), "Energy Station Bercy"));
    assertNull(findText(root(search), "Eco Fuel"));

    // A query given on the results screen reloads that same activity; when nothing matches, it
    // shows the empty-state string and drops the old rows.
    search(search, "nowhere");
    waitForText(search, search.getString(R.string.fragment_search_stores_empty));
    assertNull(findText(root(search), "Energy Station"));

    search(search, "bastille");
    // The third query runs on the same results screen, and clicking one of its rows opens that
    // store.
    clickRow(search, "Central Market Bastille");
    waitForText(startNext(search, StoreActivity.class), "4 place de la Bastille");
  }

  /** Job 56: the map row opens a map with one marker per store; an info window opens that store. */
  @Test
  public void storesOnMap() {
    signIn();
    StoresActivity stores = start(StoresActivity.class);
    waitForText(stores, "Central Market Montparnasse");
    click(stores.findViewById(R.id.map));
    StoreMapActivity map = startNext(stores, StoreMapActivity.class);
    // The map helper waits for the asynchronously delivered map before its markers are read.
    List<Marker> markers = map(root(map)).getMarkers();
    // The map shows eight markers, one per store, and the first marker is that of the Rivoli
    // store.
    assertEquals(8, markers.size());
    assertEquals("Central Market Rivoli", markers.get(0).getTitle());

    // The marker is clicked first so that its info window shows; clicking the info window must
    // then open the store named in that marker's title.
    map(root(map)).clickMarker(markers.get(2));
    map(root(map)).clickInfoWindow(markers.get(2));
    waitForText(startNext(map, StoreActivity.class), markers.get(2).getTitle());
  }

  /** Job 57: a store's details and its offers; an offer opens the offer screen. */
  @Test
  public void viewStoreAndOffers() {
    StoreActivity store = openRivoli();
    waitForText(store, "Organic basket at 9.90 EUR");
    assertNotNull(findText(root(store), "Offers"));
    assertNotNull(findText(root(store), "2 for 1 on fresh juices"));
    // The members-only offer must not be listed among this store's offers, even though the store's
    // other offers are shown.
    assertNull(findText(root(store), "Members-only private sale"));

    clickRow(store, "Organic basket at 9.90 EUR");
    OfferActivity offer = startNext(store, OfferActivity.class);
    waitForText(offer, "Organic basket at 9.90 EUR");
  }

  /** Job 58: directions, call, website, the full description and the photo of a store. */
  @Test
  public void actOnStore() {
    StoreActivity store = openRivoli();
    waitForText(store, "12 rue de Rivoli");
    click(store.findViewById(R.id.itinerary));
    // Robolectric records started intents instead of running them, and getNextStartedActivity
    // takes them in order, so each click's intent is read right after the click.
    Intent directions = shadowOf(store).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, directions.getAction());
    // The geo URI repeats the coordinates as the query and adds the store name as a label,
    // URL-encoded, so a space becomes %20.
    assertEquals("geo:48.859,2.347?q=48.859,2.347(Central%20Market%20Rivoli)", directions.getDataString());

    click(store.findViewById(R.id.phone_container));
    Intent dial = shadowOf(store).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The dial intent keeps the phone number's spaces exactly as given.
    assertEquals("tel:+33 1 40 00 00 01", dial.getData().toString());

    click(store.findViewById(R.id.website_container));
    // The website and photo addresses are built from the test server's base URL, so they resolve
    // against the stub server.
    assertEquals(server.baseUrl() + "web/central-market", shadowOf(store).getNextStartedActivity().getDataString());

    click(store.findViewById(R.id.image));
    Intent photo = shadowOf(store).getNextStartedActivity();
    assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
    // The photo's address reaches PhotoActivity inside the "fragment_arguments" bundle, under the
    // key "uri".
    assertEquals(server.baseUrl() + "images/store.png", photo.getBundleExtra("fragment_arguments").getString("uri"));

    click(store.findViewById(R.id.description_click));
    DescriptionActivity description = startNext(store, DescriptionActivity.class);
    waitForText(description, "Open Monday to Saturday");
  }

  /** The app as a user starts it, then the drawer's "Stores" entry. */
  private static MainActivity openStoresEntry() {
    MainActivity main = start(MainActivity.class);
    ListView drawer = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation)).getListView();
    // The drawer's rows fill in after start, so the loop below would see no children without this
    // wait.
    waitFor("the drawer", () -> drawer.getChildCount() > 0);
    // The loop does not stop at a match, so every row labelled "Stores" gets clicked; with one
    // such row, that is a single click.
    for (int i = 0; i < drawer.getChildCount(); i++) {
      if (((TextView) drawer.getChildAt(i).findViewById(R.id.text)).getText().toString().equals("Stores")) {
        drawer.performItemClick(drawer.getChildAt(i), i, i);
      }
    }
    return main;
  }

  /**
   * Opens the store used by both detail tests by signing in, opening the stores list and tapping
   * that store's row.
   */
  private StoreActivity openRivoli() {
    signIn();
    StoresActivity stores = start(StoresActivity.class);
    clickRow(stores, "Central Market Rivoli");
    return startNext(stores, StoreActivity.class);
  }

  private static void search(Activity activity, String query) {
    MenuItem item = menu(activity).findItem(R.id.search);
    ((SearchView) item.getActionView()).setQuery(query, true);
    idle();
  }
}

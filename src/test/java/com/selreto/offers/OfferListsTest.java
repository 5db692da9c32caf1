/*
 * Checks offer lists against the stub backend. The main screen's list reloads after the manual
 * location moves, and search results page up to the total count. Universes open their lists, Fuel
 * opens the fuel stores screen and Blog opens a web link. A universe list is sorted, filtered by
 * tag and paged. A page asked for before a sort change must not be added after the change. The
 * lists are driven through OffersTestBase helpers that find the shown list, scroll to a row by its
 * text and page by selecting the last row.
 */
package com.selreto.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.AbsListView;
import com.selreto.activity.FuelStoresActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.OfferActivity;
import com.selreto.activity.SearchOffersActivity;
import com.selreto.activity.UniverseActivity;
import com.selreto.activity.UniversesActivity;
import com.selreto.client.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OfferListsTest extends OffersTestBase {

  private static final String A01 = "5a0000000000000000000a01";

  @Test
  public void promotedOffersNearMeReloadAfterAMoveAndOpen() {
    MainActivity activity = start(MainActivity.class);
    AbsListView list = list(activity);
    waitForText(activity, "All universes");
    // Eight rows show before the test sets any location.
    assertEquals(8, list.getCount());
    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
    // Setting the first manual location does not start a refresh, while a move of 0.013 degrees of
    // latitude, about 1.4 km north, does.
    locate(48.8570, 2.3522);
    assertFalse(swipe.isRefreshing());
    locate(48.8700, 2.3522);
    assertTrue(swipe.isRefreshing());
    // Polls until the swipe indicator stops; the reloaded list has the same eight rows.
    waitFor("the reload", () -> !swipe.isRefreshing());
    assertEquals(8, list.getCount());

    clickRow(list, "2 for 1 on fresh juices");
    OfferActivity offer = startNext(activity, OfferActivity.class);
    waitForText(offer, "Central Market Rivoli");
  }

  @Test
  public void searchOffersPagesUpToTotalCount() {
    MainActivity activity = start(MainActivity.class);
    waitForText(activity, "All universes");
    Menu menu = shadowOf(activity).getOptionsMenu();
    SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
    // Submitting the query with true makes the main screen open the search results screen.
    search.setQuery("juice", true);
    SearchOffersActivity results = startNext(activity, SearchOffersActivity.class);
    AbsListView list = list(results);
    waitForText(results, "2 for 1 on fresh juices");
    assertEquals(1, list.getCount());

    search = (SearchView) shadowOf(results).getOptionsMenu().findItem(R.id.search).getActionView();
    // A query matching nothing shows the empty text instead of rows.
    search.setQuery("nothing like this", true);
    waitForText(results, "No offer found");
    search.setQuery("offer", true);
    // The broad query is paged by selecting the last row until exactly 14 rows are loaded; a count
    // that skips past 14 makes the wait fail.
    scrollToEnd(list, 14);
    // A row that shows only after paging can be scrolled to, so later pages were appended.
    assertTrue(scrollTo(list, "Bakery loyalty week") >= 0);
    clickRow(list, "Up to -30% on sandals");
    assertEquals(OfferActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void universesOpenOneUniverse() {
    MainActivity activity = start(MainActivity.class);
    clickRow(list(activity), "All universes");
    UniversesActivity universes = startNext(activity, UniversesActivity.class);
    waitForText(universes, "Blog");
    assertEquals(5, list(universes).getCount());
    clickRow(list(universes), "Fashion");
    UniverseActivity universe = startNext(universes, UniverseActivity.class);
    assertEquals("Fashion", universe.getSupportActionBar().getTitle().toString());
    AbsListView list = list(universe);
    // The Fashion universe lists three offers, with the sandals offer third, at position 2.
    waitFor("the universe's offers", () -> list.getCount() == 3 && scrollTo(list, "Up to -30% on sandals") == 2);
  }

  private UniversesActivity universes() {
    UniversesActivity universes = start(UniversesActivity.class);
    // The Blog row appearing shows that the universe list has loaded.
    waitForText(universes, "Blog");
    return universes;
  }

  @Test
  public void fuelUniverseOpensGasStations() {
    UniversesActivity universes = universes();
    clickRow(list(universes), "Fuel");
    startNext(universes, FuelStoresActivity.class);
  }

  @Test
  public void blogUniverseOpensTheBlog() {
    UniversesActivity universes = universes();
    clickRow(list(universes), "Blog");
    Intent intent = shadowOf(universes).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // Blog does not open an in-app screen; it sends a VIEW intent for the URL stored in
    // app_selreto_blog_url.
    assertEquals(Uri.parse(universes.getString(R.string.app_selreto_blog_url)), intent.getData());
  }

  @Test
  public void universeOffersSortFilterAndPaging() {
    // The location is set before the screen starts, so the distance sort below has a place to
    // measure from.
    locate(48.864, 2.344);
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selreto://app/universes/" + A01));
    UniverseActivity activity = start(UniverseActivity.class, link);
    waitFor("the universe's name", () -> "Food & drinks".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    AbsListView list = list(activity);
    waitForText(activity, "2 for 1 on fresh juices");
    // After paging to eight rows, the wine offer sits at position 4 under the default order.
    scrollToEnd(list, 8);
    assertEquals(4, scrollTo(list, "Wine tasting"));

    clickMenu(activity, R.id.sort_distance);
    // Sorting by distance moves the wine offer to the top, and the menu item is left checked.
    waitFor("sorted by distance", () -> scrollTo(list, "Wine tasting") == 0);
    assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.sort_distance).isChecked());

    assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.filter_tag).isVisible());
    clickMenu(activity, R.id.filter_tag);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Each tag entry shows its name and its number of offers; the first one is Organic with three.
    assertEquals("Organic (3)", dialog.getListView().getAdapter().getItem(0).toString());
    // Choosing the first entry closes the dialog and leaves three rows, none of them the juice
    // offer.
    dialog.getListView().performItemClick(null, 0, 0);
    idle();
    assertFalse(dialog.isShowing());
    waitFor("the organic offers", () -> list.getCount() == 3 && scrollTo(list, "Organic basket") >= 0);
    assertEquals(-1, scrollTo(list, "2 for 1"));
  }

  @Test
  public void aPageAskedBeforeTheSortChangedIsNotAddedAfterIt() throws Exception {
    locate(48.864, 2.344);
    UniverseActivity activity = start(UniverseActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("selreto://app/universes/" + A01)));
    AbsListView list = list(activity);
    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
    // A next page is asked for under the relevance sort, then the sort changes and the request is
    // let through. The final count of eight, the size of the distance-sorted list alone, shows
    // that the older page's rows were not added.
    server.hold = "sort=relevance&offset=";
    waitForText(activity, "2 for 1 on fresh juices");
    waitFor("the next page asked", () -> {
      // Each poll selects the last row to ask for the next page, until the swipe indicator shows
      // that a load is running.
      list.setSelection(list.getCount() - 1);
      idle();
      return swipe.isRefreshing();
    });
    clickMenu(activity, R.id.sort_distance);
    scrollToEnd(list, 8);
    server.hold = null;
    finishRequests();
    idle();
    assertEquals(8, list.getCount());
  }
}

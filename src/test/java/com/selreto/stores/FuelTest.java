/*
 * Drives the fuel price flow of the stores screens under Robolectric. It signs in, opens the gas
 * station row, and picks a fuel in the dialog that appears when the fuel screen starts. It then
 * checks the rows sorted by price, sorted again by distance, and widened to two fuels. It also
 * checks that the choice is kept on a second launch and that the result carries through to the map
 * and to one station's screen. Every assertion waits first for the test server's answer, and rows
 * reads the shown texts of one view id from each row of the screen's list or grid.
 */
package com.selreto.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.model.Marker;
import com.selreto.activity.FuelStoreActivity;
import com.selreto.activity.FuelStoreMapActivity;
import com.selreto.activity.FuelStoresActivity;
import com.selreto.activity.StoresActivity;
import com.selreto.client.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FuelTest extends StoresTestBase {

  /** Job 59: from the stores' gas station row: the fuel asked once, stations by price or distance with their lowest price of the chosen fuels, map, station. */
  @Test
  public void findGasStationsByFuelAndPrice() {
    // A token must be stored before the stores and fuel screens are started, or their requests go
    // out unauthenticated.
    signIn();
    StoresActivity stores = start(StoresActivity.class);
    clickRow(stores, "Gas stations");
    FuelStoresActivity fuel = startNext(stores, FuelStoresActivity.class);
    // The fuel dialog opens by itself as soon as the fuel screen starts, so it is the latest
    // dialog at this point.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // No fuel is picked yet, and the assertion requires the neutral button to start disabled.
    assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
    ListView choices = dialog.getListView();
    // The label check pins position 4 to the diesel choice, and the click below reuses that same
    // position as both position and id.
    assertEquals("Diesel", ((TextView) choices.getChildAt(4)).getText().toString());
    choices.performItemClick(choices.getChildAt(4), 4, 4);
    // Waiting for a diesel price proves the list reloaded after the pick; the dialog is expected
    // to be closed only after that.
    waitFor("diesel prices", () -> rows(fuel, R.id.price).contains("1.689 €"));
    assertFalse(dialog.isShowing());
    // The price sort puts the cheapest first: 1.689 < 1.699 < 1.729.
    assertEquals(Arrays.asList("Energy Station Bercy", "Energy Station Austerlitz", "Energy Station Porte Maillot"), rows(fuel, R.id.name));
    assertEquals(Arrays.asList("1.689 €", "1.699 €", "1.729 €"), rows(fuel, R.id.price));

    select(fuel, R.id.sort_distance);
    // Waiting until the Austerlitz row comes first avoids asserting on the old price order before
    // the reload lands.
    waitFor("by distance", () -> rows(fuel, R.id.name).indexOf("Energy Station Austerlitz") == 0);
    assertEquals(Arrays.asList("Energy Station Austerlitz", "Energy Station Bercy", "Energy Station Porte Maillot"), rows(fuel, R.id.name));

    select(fuel, R.id.fuels_sp95_e10);
    // The two-fuel option brings in a fourth station, so the wait is on the row count going from 3
    // to 4.
    waitFor("SP95 and E10 prices", () -> rows(fuel, R.id.name).size() == 4);
    assertEquals(Arrays.asList("Energy Station Austerlitz", "Energy Station Bercy", "Eco Fuel Nation", "Energy Station Porte Maillot"), rows(fuel, R.id.name));
    // The order is still by distance, so the prices no longer ascend: 1.749 comes before 1.719.
    assertEquals(Arrays.asList("1.749 €", "1.719 €", "1.709 €", "1.829 €"), rows(fuel, R.id.price));

    FuelStoresActivity again = start(FuelStoresActivity.class);
    // A second launch shows no new dialog, because the latest dialog is still the first one; the
    // fuel choice is reused instead.
    assertSame(dialog, ShadowDialog.getLatestDialog());
    assertTrue(menu(again).findItem(R.id.fuels_sp95_e10).isChecked());
    waitFor("the kept choice", () -> rows(again, R.id.price).contains("1.709 €"));

    click(again.findViewById(R.id.map));
    FuelStoreMapActivity map = startNext(again, FuelStoreMapActivity.class);
    List<Marker> markers = map(root(map)).getMarkers();
    // A marker title joins the station name and the price that the list shows for it.
    assertEquals("Eco Fuel Nation 1.709 €", markers.get(0).getTitle());
    map(root(map)).clickInfoWindow(markers.get(0));
    FuelStoreActivity station = startNext(map, FuelStoreActivity.class);
    waitForText(station, "Fuel prices");
    // The subList(1, 3) skips row 0 and reads rows 1 and 2, which must be the station's two fuels.
    assertEquals(Arrays.asList("SP95", "SP95-E10"), rows(station, R.id.name).subList(1, 3));
  }

  /** The texts of the views with this id in the rows of the activity's list or grid, in order. */
  private static List<String> rows(Activity activity, int id) {
    // A grid is searched for first and a list is the fallback, so the same helper serves both
    // screen layouts.
    View list = find(root(activity), GridView.class);
    if (list == null) {
      list = find(root(activity), ListView.class);
    }
    List<String> texts = new ArrayList<>();
    // Only children that are laid out are read; the base class's tall screen qualifier lets every
    // row be laid out.
    for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
      View view = ((android.view.ViewGroup) list).getChildAt(i).findViewById(id);
      // Rows without the id, or with the view hidden, add nothing, so the result holds only texts
      // a user would see.
      if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
        texts.add(((TextView) view).getText().toString());
      }
    }
    return texts;
  }
}

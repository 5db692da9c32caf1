package com.selreto.stores;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.selreto.AppTestBase;
import com.selreto.util.Selreto;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Helpers of the store tests: a signed-in user, a tall screen so every row of a list is laid out, rows and menus. */
@Config(qualifiers = "h4000dp")
public abstract class StoresTestBase extends AppTestBase {

  static final String RIVOLI = "5a0000000000000000000501";

  static String signIn() {
    String token = server.issueToken(server.createAnonymous());
    Selreto.get(RuntimeEnvironment.getApplication()).getPreferences().edit().putString("auth.oauth.access_token", token).commit();
    return token;
  }

  /** Clicks the list or grid row that shows the text, as a tap on the row does. */
  static void clickRow(Activity activity, String text) {
    View view = waitForText(activity, text);
    while (!(view.getParent() instanceof AbsListView)) {
      view = (View) view.getParent();
    }
    AbsListView list = (AbsListView) view.getParent();
    int position = list.getPositionForView(view);
    list.performItemClick(view, position, list.getItemIdAtPosition(position));
    idle();
  }

  /** The activity's options menu, inflated by the activity and its fragments. */
  static Menu menu(Activity activity) {
    Menu menu = new MenuBuilder(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu;
  }

  static void select(Activity activity, int itemId) {
    MenuItem item = menu(activity).findItem(itemId);
    assertNotNull(item);
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    idle();
  }

  /** The map shown by the first map view under root. */
  static GoogleMap map(View root) {
    MapView view = find(root, MapView.class);
    assertNotNull(view);
    GoogleMap[] map = new GoogleMap[1];
    view.getMapAsync(googleMap -> map[0] = googleMap);
    waitFor("the map", () -> map[0] != null);
    return map[0];
  }

  static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}

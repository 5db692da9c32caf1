package com.selreto.offers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import com.selreto.AppTestBase;
import com.selreto.api.model.OAuthResult;
import com.selreto.util.Selreto;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Signs in an anonymous stand-in account, as GetAnonymousAccountFragment would, and finds rows in lists. */
public abstract class OffersTestBase extends AppTestBase {

  @Before
  public void signIn() {
    OAuthResult oauth = new OAuthResult();
    oauth.accessToken = server.issueToken(server.createAnonymous());
    Selreto.get(RuntimeEnvironment.getApplication()).getOAuthManager().setOAuth(oauth);
  }

  /** Sets the location by hand, as LocationChangeFragment does. */
  static void locate(double lat, double lon) {
    Location location = new Location("manual");
    location.setLatitude(lat);
    location.setLongitude(lon);
    Selreto.get(RuntimeEnvironment.getApplication()).getLocationManager().setManualLocation(location, "Here");
  }

  /** Selects an item of the options menu, as a tap on it does: the activity passes it on to its fragments. */
  static void clickMenu(Activity activity, int id) {
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
    idle();
  }

  static AbsListView list(View view) {
    if (view instanceof AbsListView && view.isShown()) {
      return (AbsListView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        AbsListView list = list(((ViewGroup) view).getChildAt(i));
        if (list != null) {
          return list;
        }
      }
    }
    return null;
  }

  static AbsListView list(Activity activity) {
    waitFor("a list", () -> list(root(activity)) != null);
    return list(root(activity));
  }

  /** Scrolls the list until a row shows the text, and returns that row's position, or -1. */
  static int scrollTo(AbsListView list, String text) {
    for (int position = 0; position < list.getCount(); position++) {
      list.setSelection(position);
      idle();
      for (int i = 0; i < list.getChildCount(); i++) {
        if (findText(list.getChildAt(i), text) != null) {
          return list.getFirstVisiblePosition() + i;
        }
      }
    }
    return -1;
  }

  /** Taps the row that shows the text. */
  static void clickRow(AbsListView list, String text) {
    waitFor("row \"" + text + "\"", () -> scrollTo(list, text) >= 0);
    int position = scrollTo(list, text);
    View row = list.getChildAt(position - list.getFirstVisiblePosition());
    assertNotNull(row);
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
    idle();
  }

  /** Scrolls to the end until the list holds count rows, paging as the user would. */
  static void scrollToEnd(AbsListView list, int count) {
    waitFor(count + " rows", () -> {
      list.setSelection(list.getCount() - 1);
      idle();
      return list.getCount() == count;
    });
  }
}

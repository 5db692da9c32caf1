package com.selreto.cwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import com.selreto.AppTestBase;
import com.selreto.activity.CWalletOffersActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.TutorialActivity;
import com.selreto.api.model.OAuthResult;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import com.selreto.util.Selreto;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Signs the seed's test user in, and drives C-wallet screens that answer each other with results. */
abstract class CWalletTestBase extends AppTestBase {

  protected BackendServer.User user;
  protected String token;

  @Before
  public void signIn() {
    user = server.userByEmail("test@example.com");
    token = server.issueToken(user);
    OAuthResult oauth = new OAuthResult();
    oauth.accessToken = token;
    oauth.userId = user.id;
    selreto().getOAuthManager().setOAuth(oauth);
    selreto().getAuthenticationManager().setUserId(user.id);
    selreto().getAuthenticationManager().setRegistered(true);
  }

  static Selreto selreto() {
    return Selreto.get(RuntimeEnvironment.getApplication());
  }

  /** The retailer as the retailers screen hands it on, read from the stand-in. */
  Retailer retailer(long id) throws IOException {
    Request request = new Request.Builder().url(server.baseUrl() + "cwallet/retailers").header("Authorization", "Bearer " + token).build();
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      for (Retailer retailer : selreto().getMoshi().adapter(Retailer.ListResult.class).fromJson(response.body().string()).retailers) {
        if (retailer.id == id) {
          return retailer;
        }
      }
    }
    throw new AssertionError("no retailer " + id);
  }

  CWalletOffersActivity offers(long id) throws IOException {
    return start(CWalletOffersActivity.class, CWalletOffersActivity.createIntent(RuntimeEnvironment.getApplication(), retailer(id)));
  }

  /** Whether from (or any screen since the last call) started the given activity; forgets what was started. */
  static boolean drainStarted(Activity from, Class<?> type) {
    boolean found = false;
    for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
      found |= next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }
    while (shadowOf(from).getNextStartedActivityForResult() != null) {
    }
    return found;
  }

  /** Clips an offer through the stand-in's own endpoint, as the offer screens do. */
  void clip(long offer, long retailer) throws IOException {
    Request request = new Request.Builder().url(server.baseUrl() + "cwallet/basket/rewards")
        .header("Authorization", "Bearer " + token)
        .post(new FormBody.Builder().add("offer", "" + offer).add("retailer", "" + retailer).build()).build();
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      assertEquals(200, response.code());
    }
  }

  static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Waits until from starts the expected activity for a result, and returns its intent. */
  static Intent nextForResult(Activity from, Class<?> expected) {
    waitFor(expected.getSimpleName() + " started for a result", () -> {
      ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
      return next != null && next.requestCode != -1 && next.intent.getComponent() != null
          && next.intent.getComponent().getClassName().equals(expected.getName());
    });
    return shadowOf(from).getNextStartedActivityForResult().intent;
  }

  /** Waits until from starts the expected activity, then starts it as the system would. */
  static <T extends Activity> T waitNext(Activity from, Class<T> expected) {
    waitFor(expected.getSimpleName() + " started", () -> {
      Intent next = shadowOf(from).peekNextStartedActivity();
      return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName());
    });
    return startNext(from, expected);
  }

  /** Starts, as the system would, the activity that from started for a result. */
  static <T extends Activity> ActivityController<T> child(Activity from, Class<T> expected) {
    return launch(expected, nextForResult(from, expected));
  }

  /** Hands a result to the caller the way the system does: the caller is paused, gets the result, resumes. */
  static void reply(ActivityController<?> to, Intent request, int resultCode, Intent data) {
    to.pause();
    shadowOf(to.get()).receiveResult(request, resultCode, data);
    to.resume();
    idle();
  }

  /** Waits until the child finishes, then hands its result back to the caller. */
  static void finishInto(ActivityController<?> to, ActivityController<?> child) {
    Activity activity = child.get();
    waitFor(activity.getClass().getSimpleName() + " to finish", activity::isFinishing);
    reply(to, activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
  }

  /** Goes through a started tutorial page by page and taps its button. */
  static void finishTutorial(ActivityController<?> from) {
    ActivityController<?> tutorial = child(from.get(), TutorialActivity.class);
    turnPages(tutorial.get());
    click(tutorial.get().findViewById(R.id.button));
    finishInto(from, tutorial);
  }

  /** Taps the next arrow of the shown page until the last page. */
  static void turnPages(Activity tutorial) {
    ViewPager pager = tutorial.findViewById(R.id.pager);
    for (int page = 1; page < pager.getAdapter().getCount(); page++) {
      for (int i = 0; i < pager.getChildCount(); i++) {
        if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
          click(pager.getChildAt(i).findViewById(R.id.next));
          break;
        }
      }
      assertEquals(page, pager.getCurrentItem());
    }
  }

  static File jpeg(String name) throws IOException {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
    }
    return file;
  }

  static void menu(Activity activity, int id) {
    MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
    assertNotNull("no menu item", item);
    activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
    idle();
  }

  /** Waits until the latest dialog shows the text, and returns it. */
  static AlertDialog dialog(String text) {
    waitFor("dialog \"" + text + "\"", () -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog instanceof AlertDialog && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
    });
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static void openDrawerEntry(MainActivity activity, String label) {
    ListView drawer = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation)).getListView();
    for (int i = 0; i < drawer.getChildCount(); i++) {
      if (((TextView) drawer.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(label)) {
        drawer.performItemClick(drawer.getChildAt(i), drawer.getFirstVisiblePosition() + i, 0);
        idle();
        return;
      }
    }
    fail("no drawer entry " + label);
  }

  /** Waits until the list or grid of the screen holds the given number of rows. */
  static AbsListView waitForRows(Activity activity, int count) {
    waitFor(count + " rows", () -> rows(activity) != null && rows(activity).getCount() == count);
    return rows(activity);
  }

  static AbsListView rows(Activity activity) {
    View list = root(activity).findViewById(R.id.grid);
    return (AbsListView) (list != null ? list : root(activity).findViewById(android.R.id.list));
  }
}

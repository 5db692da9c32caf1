package com.selreto.account;

import static com.selreto.AppTestBase.findText;
import static com.selreto.AppTestBase.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.selreto.api.model.OAuthResult;
import com.selreto.stub.BackendServer;
import com.selreto.util.Selreto;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Signs a stand-in account in the way the app keeps a login: its OAuth token, user id and registered flag. */
final class Accounts {

  static Selreto selreto() {
    return Selreto.get(RuntimeEnvironment.getApplication());
  }

  static BackendServer.User signIn(BackendServer server, BackendServer.User user) {
    OAuthResult oauth = new OAuthResult();
    oauth.accessToken = server.issueToken(user);
    oauth.userId = user.id;
    selreto().getOAuthManager().setOAuth(oauth);
    selreto().getAuthenticationManager().setUserId(user.id);
    selreto().getAuthenticationManager().setRegistered(user.registered);
    return user;
  }

  static BackendServer.User signedInUser(BackendServer server) {
    return server.userByToken(selreto().getOAuthManager().getAccessToken());
  }

  static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /** Waits until the latest dialog shows the text, and returns it. */
  static AlertDialog dialog(String text) {
    waitFor("dialog \"" + text + "\"", () -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
    });
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** An item of the activity's options menu, as built by the activity. */
  static MenuItem menuItem(Activity activity, int id) {
    return shadowOf(activity).getOptionsMenu().findItem(id);
  }
}

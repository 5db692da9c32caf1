package com.selreto.offeruse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.selreto.AppTestBase;
import com.selreto.activity.OfferActivity;
import com.selreto.activity.TakePictureActivity;
import com.selreto.api.model.OAuthResult;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import com.selreto.util.Selreto;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the offer-use tests: a signed-in account, an offer screen, dialogs. */
public abstract class OfferUseTestBase extends AppTestBase {

  static final String BASIC = "5a0000000000000000000d01", URL = "5a0000000000000000000d02",
      COUPON = "5a0000000000000000000d03", YOGHURT = "5a0000000000000000000d04", COFFEE = "5a0000000000000000000d05",
      TICKET = "5a0000000000000000000d06", MEMBERS = "5a0000000000000000000d08";

  static MediaProvider media;

  @Before
  public void installMediaProvider() {
    media = MediaProvider.install();
  }

  static Selreto selreto() {
    return Selreto.get(RuntimeEnvironment.getApplication());
  }

  /** Keeps a login as the app does: the seeded registered user (with bank details) or a new anonymous one. */
  static BackendServer.User signIn(boolean registered) {
    BackendServer.User user = registered ? server.userByEmail("test@example.com") : server.createAnonymous();
    OAuthResult oauth = new OAuthResult();
    oauth.accessToken = server.issueToken(user);
    oauth.userId = user.id;
    selreto().getOAuthManager().setOAuth(oauth);
    selreto().getAuthenticationManager().setUserId(user.id);
    selreto().getAuthenticationManager().setRegistered(user.registered);
    return user;
  }

  /** Opens the offer screen, waits for the use button with the given text and clicks it. */
  static OfferActivity openOffer(String offerId, String useText) {
    OfferActivity activity = start(OfferActivity.class, OfferActivity.createIntent(RuntimeEnvironment.getApplication(), offerId));
    waitFor("the use button", () -> {
      Button use = activity.findViewById(R.id.use);
      return use != null && use.isShown() && use.getText().toString().equals(useText);
    });
    click(activity.findViewById(R.id.use));
    return activity;
  }

  static Dialog dialog(String text) {
    waitFor("dialog \"" + text + "\"", () -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
    });
    return ShadowDialog.getLatestDialog();
  }

  static void clickDialogButton(String text, String button) {
    click(findText(dialog(text).getWindow().getDecorView(), button));
  }

  static View find(View root, Class<?> type) {
    if (type.isInstance(root)) {
      return root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Starts, as the system would, the activity that the given one started (not for a result). */
  static <T extends Activity> ActivityController<T> startFlow(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Waits until the activity asks for another one for a result, and starts that one as the system would. */
  static <T extends Activity> ActivityController<T> startForResult(Activity from, Class<T> type) {
    waitFor(type.getSimpleName(), () -> {
      ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
      return next != null && next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName());
    });
    Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Returns to the activity with the result of the one it started for a result, as the system does. */
  static void answer(ActivityController<?> to, int resultCode, Intent data) {
    ShadowActivity.IntentForResult asked = shadowOf(to.get()).getNextStartedActivityForResult();
    to.pause();
    shadowOf(to.get()).receiveResult(asked.intent, resultCode, data);
    to.resume();
    idle();
  }

  static void answer(ActivityController<?> to, Activity finished) {
    waitFor(finished.getClass().getSimpleName() + " finished", finished::isFinishing);
    answer(to, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
  }

  /**
   * Runs the picture screen that the activity asked for, with the camera permission granted: the camera app writes a
   * JPEG of the given size to the file asked for. Returns the picture screen once the camera answered.
   */
  static TakePictureActivity takePicture(Activity from, int width, int height) throws IOException {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    return camera(startForResult(from, TakePictureActivity.class), width, height);
  }

  static TakePictureActivity camera(ActivityController<TakePictureActivity> screen, int width, int height) throws IOException {
    Intent camera = shadowOf(screen.get()).peekNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    File file = media.file(output);
    try (OutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    answer(screen, Activity.RESULT_OK, null);
    return screen.get();
  }
}

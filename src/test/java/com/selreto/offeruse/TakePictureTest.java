/*
 * Checks the picture screen used by offer uses: the camera permission, the camera round trip, and
 * the resize of the returned photo. screen() builds it with the default-resize intent. The
 * inherited camera helper then writes a JPEG of a chosen size into the file the camera intent
 * named and answers RESULT_OK. The test reads back the file passed in the result's "file" extra.
 * The last test holds AsyncTask work in a list so the resize runs only when the test allows it.
 */
package com.selreto.offeruse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import com.selreto.activity.TakePictureActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class TakePictureTest extends OfferUseTestBase {

  static BitmapFactory.Options size(File file) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and loads no
    // pixels, which is all the checks compare.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), options);
    return options;
  }

  static ActivityController<TakePictureActivity> screen() {
    // setup() takes the screen through create, start and resume; the tests expect it to ask for
    // the camera permission there, or to start the camera if the permission is already granted.
    return Robolectric.buildActivity(TakePictureActivity.class,
        TakePictureActivity.createIntentDefaultResize(RuntimeEnvironment.getApplication())).setup();
  }

  @Test
  public void takeADocumentPhotoResizedAsAsked() throws Exception {
    // The grant must come before screen() is built, so the screen goes straight to the camera
    // intent that camera() answers.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    TakePictureActivity picture = camera(screen(), 2200, 1100);
    waitFor("the resize", picture::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(picture).getResultCode());
    File file = (File) shadowOf(picture).getResultIntent().getSerializableExtra("file");
    BitmapFactory.Options options = size(file);
    // 2200 by 1100 comes back as 2048 by 1024: the longer side is cut to 2048 and the shorter one
    // scaled by the same 2048/2200, keeping the 2:1 ratio.
    assertEquals(2048, options.outWidth);
    assertEquals(1024, options.outHeight);
    byte[] jpeg = Files.readAllBytes(file.toPath());
    // The first two bytes, joined big-endian, must be the JPEG start-of-image marker 0xFFD8, so
    // the resized file is still a JPEG.
    assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);

    // At 1000 by 1500 both sides are under 2048, so the width comes back unchanged at 1000.
    picture = camera(screen(), 1000, 1500);
    waitFor("the result", picture::isFinishing);
    assertEquals(1000, size((File) shadowOf(picture).getResultIntent().getSerializableExtra("file")).outWidth);
  }

  @Test
  public void noPermissionOrNoPhotoGivesNoPicture() {
    ActivityController<TakePictureActivity> screen = screen();
    ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
    assertEquals(android.Manifest.permission.CAMERA, request.requestedPermissions[0]);
    // The denial is fed in by calling the callback directly, with the request code and permissions
    // the screen itself asked with.
    screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(screen.get().isFinishing());
    // A denied permission finishes the screen with no result intent at all.
    assertNull(shadowOf(screen.get()).getResultIntent());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    screen = screen();
    // answer delivers RESULT_CANCELED as the camera's reply, and the screen must pass the cancel
    // on as its own result code.
    answer(screen, Activity.RESULT_CANCELED, null);
    assertTrue(screen.get().isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
  }

  @Test
  public void leavingOrTurningTheScreenWhileResizingResizesOnce() throws Exception {
    List<Runnable> resizes = new ArrayList<>();
    // Every AsyncTask started from here on is kept in the list instead of run, so the resize stays
    // pending through the lifecycle changes below.
    ShadowPausedAsyncTask.overrideExecutor(resizes::add);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    ActivityController<TakePictureActivity> screen = screen();
    camera(screen, 2200, 1100);
    // The wait dialog of the pending resize is kept so the test can show that it is closed after
    // recreation.
    Dialog wait = ShadowDialog.getLatestDialog();
    // A trip to the background and back, then a recreation as on rotation, both while the resize
    // is still queued.
    screen.pause().stop().restart().resume();
    screen.recreate();
    assertFalse(wait.isShowing());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // One held task means neither the resume nor the recreation started a second resize.
    assertEquals(1, resizes.size());
    // Running the single held task must deliver its result to the recreated screen, which then
    // finishes and closes its own dialog.
    resizes.get(0).run();
    waitFor("the result", screen.get()::isFinishing);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(2048, size((File) shadowOf(screen.get()).getResultIntent().getSerializableExtra("file")).outWidth);
  }
}

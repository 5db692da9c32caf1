/*
 * Drives the C-wallet cashback flow one screen at a time under Robolectric. Each screen is
 * launched with a controller, and every activity it starts for a result is launched or answered by
 * hand through child, nextForResult, reply and finishInto, so the test does the system's part
 * between caller and callee. The tests cover a claim that first stops at the repayment check and
 * then goes through with a PayPal id, taking receipt photos, scanning barcodes against the basket,
 * and resubmitting a refused receipt. Assertions read both the screens and the backend user
 * record, whose rewards and cwalletReceipts lists the screens change.
 */
package com.selreto.cwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import com.selreto.activity.BarcodeScannerActivity;
import com.selreto.activity.CWalletCashbackActivity;
import com.selreto.activity.CWalletCashbackReceiptActivity;
import com.selreto.activity.CWalletCashbackRewardsActivity;
import com.selreto.activity.CWalletReceiptUpdateActivity;
import com.selreto.activity.CWalletRepaymentMethodCheckActivity;
import com.selreto.activity.CWalletWalletActivity;
import com.selreto.activity.TakePictureActivity;
import com.selreto.activity.TutorialActivity;
import com.selreto.client.R;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CashbackTest extends CWalletTestBase {

  /**
   * Builds the result the receipt screen would hand back: one real 8x8 JPEG per name, put as an
   * ArrayList under "files" so that it travels as a Serializable extra.
   */
  private static Intent files(String... names) throws IOException {
    ArrayList<File> files = new ArrayList<>();
    for (String name : names) {
      files.add(jpeg(name));
    }
    return new Intent().putExtra("files", files);
  }

  /**
   * The record may hold any Number type, so longValue gives a key that matches the Long keys of
   * the reward_ids map; an empty list throws.
   */
  private long lastRewardId() {
    return ((Number) user.rewards.get(user.rewards.size() - 1).get("id")).longValue();
  }

  @Test
  public void claimCashbackForTheBasket() throws IOException {
    clip(101, 1);
    // With no repayment method on the account, the claim screen starts the check and the check
    // starts its tutorial. Cancelling that tutorial cancels the check, and the check's result
    // makes the claim screen finish.
    ActivityController<CWalletCashbackActivity> refused = launch(CWalletCashbackActivity.class,
        CWalletCashbackActivity.createIntent(RuntimeEnvironment.getApplication(), retailer(1)));
    ActivityController<CWalletRepaymentMethodCheckActivity> check = child(refused.get(), CWalletRepaymentMethodCheckActivity.class);
    reply(check, nextForResult(check.get(), TutorialActivity.class), Activity.RESULT_CANCELED, null);
    finishInto(refused, check);
    assertTrue(refused.get().isFinishing());

    // A PayPal id on the account lets the second check finish by itself, so finishInto needs no
    // tutorial or form.
    user.cwalletAccount.put("paypalId", "alice@example.com");
    ActivityController<CWalletCashbackActivity> claim = launch(CWalletCashbackActivity.class,
        CWalletCashbackActivity.createIntent(RuntimeEnvironment.getApplication(), retailer(1)));
    finishInto(claim, child(claim.get(), CWalletRepaymentMethodCheckActivity.class));
    reply(claim, nextForResult(claim.get(), CWalletCashbackReceiptActivity.class), Activity.RESULT_OK, files("a.jpg", "b.jpg"));
    // Same shape as the rewards screen's own result: reward id mapped to the scanned barcode under
    // reward_ids.
    HashMap<Long, String> rewards = new HashMap<>(Collections.singletonMap(lastRewardId(), "3760000000116"));
    reply(claim, nextForResult(claim.get(), CWalletCashbackRewardsActivity.class), Activity.RESULT_OK, new Intent().putExtra("reward_ids", rewards));
    AlertDialog done = dialog("Your cashback request will be checked soon.");
    // A stop and restart must not rebuild the confirmation: assertSame shows that the latest
    // dialog is still the instance found before.
    claim.pause().stop().restart().resume();
    assertSame(done, ShadowDialog.getLatestDialog());
    click(done.getButton(DialogInterface.BUTTON_POSITIVE));
    assertTrue(claim.get().isFinishing());
    Map<String, Object> receipt = user.cwalletReceipts.get(1);
    assertEquals(2L, receipt.get("$snapshots"));
    assertEquals(5L, user.rewards.get(4).get("status"));
  }

  @Test
  public void photographOneOrMoreReceipts() throws IOException {
    // Camera permission is granted up front so that TakePictureActivity goes on to the capture
    // intent that takePicture expects.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Must be set before takePicture, which resolves the camera's output Uri to a file through it.
    media = MediaProvider.install();
    ActivityController<CWalletCashbackReceiptActivity> receipt = launch(CWalletCashbackReceiptActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), CWalletCashbackReceiptActivity.class));
    finishTutorial(receipt);
    // The first capture starts by itself after the tutorial; the second is asked for with the
    // take_picture button.
    takePicture(receipt);
    click(receipt.get().findViewById(R.id.take_picture));
    takePicture(receipt);
    click(receipt.get().findViewById(R.id.validate));
    assertEquals(Activity.RESULT_OK, shadowOf(receipt.get()).getResultCode());
    ArrayList<?> files = (ArrayList<?>) shadowOf(receipt.get()).getResultIntent().getSerializableExtra("files");
    assertEquals(2, files.size());
    assertTrue(((File) files.get(1)).length() > 0);

    ActivityController<CWalletCashbackReceiptActivity> cancelled = launch(CWalletCashbackReceiptActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), CWalletCashbackReceiptActivity.class));
    finishTutorial(cancelled);
    ActivityController<TakePictureActivity> take = child(cancelled.get(), TakePictureActivity.class);
    // The camera request is answered as cancelled, which makes take finish and, through
    // finishInto, the receipt screen finish too.
    reply(take, shadowOf(take.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    finishInto(cancelled, take);
    assertTrue(cancelled.get().isFinishing());
  }

  /**
   * Static so that the static takePicture helper can reach it; it keeps the last installed
   * provider between tests.
   */
  private static MediaProvider media;

  /**
   * Launches the picture screen from the receipt screen's pending request and checks that it asks
   * for ACTION_IMAGE_CAPTURE. It then writes a JPEG where EXTRA_OUTPUT points, as a camera would,
   * answers OK with no data because the photo is in the file, and hands the picture screen's
   * result back.
   */
  private static void takePicture(ActivityController<?> receipt) throws IOException {
    ActivityController<TakePictureActivity> take = child(receipt.get(), TakePictureActivity.class);
    Intent camera = shadowOf(take.get()).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    File file = media.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    // REPLACE_EXISTING because Files.copy otherwise throws when the target already exists.
    Files.copy(jpeg("shot.jpg").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    reply(take, camera, Activity.RESULT_OK, null);
    finishInto(receipt, take);
  }

  private static void scan(ActivityController<?> screen, String code) {
    reply(screen, nextForResult(screen.get(), BarcodeScannerActivity.class), Activity.RESULT_OK, new Intent().putExtra("data", code));
  }

  @Test
  public void scanProductsToMatchBasketRewards() throws IOException {
    clip(101, 1);
    long reward = lastRewardId();
    ActivityController<CWalletCashbackRewardsActivity> screen = launch(CWalletCashbackRewardsActivity.class,
        CWalletCashbackRewardsActivity.createIntent(RuntimeEnvironment.getApplication(), retailer(1)));
    finishTutorial(screen);
    // Before any scan the screen lists the products to scan; the first scanner request starts by
    // itself after the tutorial.
    waitForText(screen.get(), "Products to scan");
    scan(screen, "3760000000116");
    waitForText(screen.get(), "Scanned products");
    assertEquals("Product scanned", ShadowToast.getTextOfLatestToast());
    // Each pair is a barcode and the dialog it must raise; after the first scan, the scanner
    // starts only when scan is tapped.
    for (String[] answer : new String[][] {{"3760000000512", "This product is unknown."}, {"3760000000215", "This product is not in your basket."}}) {
      click(screen.get().findViewById(R.id.scan));
      scan(screen, answer[0]);
      click(dialog(answer[1]).getButton(DialogInterface.BUTTON_POSITIVE));
    }
    click(screen.get().findViewById(R.id.scan));
    scan(screen, "3760000000123");
    waitFor("the toast", () -> "Product already scanned".equals(ShadowToast.getTextOfLatestToast()));
    click(screen.get().findViewById(R.id.validate));
    Intent result = shadowOf(screen.get()).getResultIntent();
    // Only the first, matching barcode reaches the result; offerids holds that reward id as a
    // string.
    assertEquals(Collections.singletonMap(reward, "3760000000116"), result.getSerializableExtra("reward_ids"));
    assertEquals(Arrays.asList("Natural yoghurt 4-pack"), result.getSerializableExtra("brands"));
    assertEquals(Arrays.asList("" + reward), result.getSerializableExtra("offerids"));
  }

  @Test
  public void resubmitARefusedReceipt() throws IOException {
    user.cwalletAccount.put("paypalId", "alice@example.com");
    ActivityController<CWalletWalletActivity> wallet = launch(CWalletWalletActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), CWalletWalletActivity.class));
    // The seed holds a refused receipt whose reason shows in the wallet; the row's action button
    // opens the update screen with a plain start, not for a result.
    waitForText(wallet.get(), "The total of the receipt is not visible.");
    click(findRow(wallet.get(), "The total of the receipt is not visible.").findViewById(R.id.action));
    ActivityController<CWalletReceiptUpdateActivity> update = launch(CWalletReceiptUpdateActivity.class,
        shadowOf(wallet.get()).getNextStartedActivity());
    finishInto(update, child(update.get(), CWalletRepaymentMethodCheckActivity.class));
    reply(update, nextForResult(update.get(), CWalletCashbackReceiptActivity.class), Activity.RESULT_OK, files("c.jpg"));
    AlertDialog done = dialog("Your receipt will be checked again.");
    update.pause().stop().restart().resume();
    assertSame(done, ShadowDialog.getLatestDialog());
    click(done.getButton(DialogInterface.BUTTON_POSITIVE));
    assertTrue(update.get().isFinishing());
    assertEquals(1L, user.cwalletReceipts.get(0).get("status"));
    assertEquals(2L, user.cwalletReceipts.get(0).get("$snapshots"));
    // A pause and resume are expected to reload the wallet, after which the resubmitted receipt's
    // row no longer shows.
    wallet.pause().resume();
    waitFor("the receipt to leave the wallet", () -> findText(root(wallet.get()), "The total of the receipt") == null);
  }

  /**
   * Looks only at the row views attached to the list, not at adapter positions, and fails the test
   * when none contains the text.
   */
  private static android.view.View findRow(Activity activity, String text) {
    android.widget.AbsListView list = rows(activity);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (findText(list.getChildAt(i), text) != null) {
        return list.getChildAt(i);
      }
    }
    throw new AssertionError("no row with " + text);
  }
}

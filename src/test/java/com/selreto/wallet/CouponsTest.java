/*
 * Robolectric tests of the coupon wallet, run against the inherited backend stub server. Each test
 * first signs a user in by writing a server-issued token into the app's default shared
 * preferences. It may then save a coupon over HTTP, as the offer screen would. Only after that
 * does it start an activity, so the app finds the session and the coupon on its first load. The
 * static helpers find the wallet's list pages, click rows and read the latest AlertDialog for the
 * three scenarios.
 */
package com.selreto.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.selreto.AppTestBase;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.CouponActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.WalletActivity;
import com.selreto.client.R;
import com.selreto.fragment.CouponsFragment;
import com.selreto.fragment.WalletFragment;
import com.selreto.stub.BackendServer;
import com.selreto.util.ZXingBarcodeView;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CouponsTest extends AppTestBase {

  /**
   * Offer id that saveCoupon puts into the use/coupon/basic URL; that call asserts a 200 reply, so
   * every test that saves a coupon needs the server to accept this offer.
   */
  static final String COUPON_OFFER = "5a0000000000000000000d03";

  static BackendServer.User signIn(BackendServer.User user) {
    // commit() writes synchronously, so the session is stored before the test starts any activity,
    // which is why each test calls signIn before start.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("auth.oauth.access_token", server.issueToken(user))
        .putString("auth.user_id", user.id).putBoolean("auth.registered", user.registered).commit();
    return user;
  }

  /** Saves the coupon offer for the user, as using it from its offer screen does. */
  static Map<String, Object> saveCoupon(BackendServer.User user) throws Exception {
    // The request carries a bearer token freshly issued for the user and an empty form body, so it
    // does not depend on what signIn stored.
    Request request = new Request.Builder().url(server.baseUrl() + "offers/" + COUPON_OFFER + "/use/coupon/basic")
        .header("Authorization", "Bearer " + server.issueToken(user)).post(new FormBody.Builder().build()).build();
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      assertEquals(200, response.code());
    }
    // Returns the user's first coupon as the server records it, which is the one just saved only
    // when the user had none before.
    return user.coupons.get(0);
  }

  static ListView page(FragmentActivity wallet, int position) {
    // The wallet's fragment sits in the activity's content view, and its pages are its child
    // fragments.
    Fragment walletFragment = wallet.getSupportFragmentManager().findFragmentById(android.R.id.content);
    assertTrue(walletFragment instanceof WalletFragment);
    for (Fragment page : walletFragment.getChildFragmentManager().getFragments()) {
      // Position 0 picks the CouponsFragment; any other position picks the first child that is not
      // one, so page(wallet, 1) and page(wallet, 2) give the same list.
      if ((position == 0) == (page instanceof CouponsFragment)) {
        return ((ListFragment) page).getListView();
      }
    }
    // Reached when the pages are not attached yet or no child matches.
    throw new AssertionError("no page " + position);
  }

  static void clickRow(ListView list, int position) {
    // No row view is passed, only the position and the adapter's id for it; idle() then runs the
    // posted work so the click's effects are done before the test checks them.
    list.performItemClick(null, position, list.getItemIdAtPosition(position));
    idle();
  }

  static AlertDialog latestDialog() {
    // Null when no dialog was shown since the last ShadowDialog.reset(); a dialog that is not a
    // support AlertDialog fails the cast.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static String message(AlertDialog dialog) {
    // The message view exists only once the dialog is shown, which is why the wait for the error
    // dialog checks it for null first.
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void myCouponsFromTheHomeWalletMenu() throws Exception {
    Map<String, Object> coupon = saveCoupon(signIn(server.userByEmail("test@example.com")));
    MainActivity main = start(MainActivity.class);
    // The options menu is built after the activity starts, so the test waits for it and its wallet
    // item before selecting it.
    waitFor("the home menu", () -> shadowOf(main).getOptionsMenu() != null
        && shadowOf(main).getOptionsMenu().findItem(R.id.wallet) != null);
    Menu menu = shadowOf(main).getOptionsMenu();
    // Cleared here so the null check after the wallet loads shows that a registered user with a
    // coupon gets no dialog there.
    ShadowDialog.reset();
    // Calls the activity's handler directly with the options-panel feature, as a tap on the menu
    // item would.
    main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.wallet));
    WalletActivity wallet = startNext(main, WalletActivity.class);
    waitForText(wallet, "5 EUR voucher at Central Market");
    assertTrue(findText(root(wallet), "Until ") != null);
    assertNull(ShadowDialog.getLatestDialog());

    clickRow(page(wallet, 0), 0);
    CouponActivity couponScreen = startNext(wallet, CouponActivity.class);
    // The chosen coupon's id reaches the coupon screen inside the fragment_arguments bundle extra.
    assertEquals(coupon.get("id"), couponScreen.getIntent().getBundleExtra("fragment_arguments").getString("coupon_id"));
  }

  @Test
  public void couponBarcodeAtCheckout() throws Exception {
    Map<String, Object> coupon = saveCoupon(signIn(server.userByEmail("test@example.com")));
    // Both the text under the barcode and the decoded image must equal this stored data.
    String data = (String) ((Map<?, ?>) coupon.get("barcode")).get("data");
    WalletActivity wallet = start(WalletActivity.class);
    // Waits until the coupon list has its single row before clicking it.
    waitFor("the coupon row", () -> page(wallet, 0).getCount() == 1);
    clickRow(page(wallet, 0), 0);
    CouponActivity screen = startNext(wallet, CouponActivity.class);
    assertTrue(findText(root(screen), "Central Market") != null);
    assertTrue(findText(root(screen), "Expires on ") != null);
    assertEquals(data, ((TextView) screen.findViewById(R.id.code)).getText().toString());

    Bitmap bitmap = ((BitmapDrawable) ((ZXingBarcodeView) screen.findViewById(R.id.barcode)).getDrawable()).getBitmap();
    // Copies the drawn barcode's pixels as ARGB ints, row by row, so ZXing reads the same image a
    // scanner would.
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    // MultiFormatReader throws NotFoundException when nothing decodes, which fails the test.
    Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
    assertEquals(BarcodeFormat.EAN_13, read.getBarcodeFormat());
    assertEquals(data, read.getText());

    // Tapping the positive button area closes the coupon screen.
    click(screen.findViewById(R.id.positive_button_container));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void anonymousUserWithoutCouponsAndAnUnknownCoupon() {
    signIn(server.createAnonymous());
    WalletActivity wallet = start(WalletActivity.class);
    // An anonymous user with no coupons sees the empty text and a prompt to create an account.
    waitForText(wallet, "No coupon yet");
    AlertDialog dialog = latestDialog();
    assertEquals("Create an account to keep your coupons.", message(dialog));
    click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    // The prompt's positive button opens the authentication screen.
    assertEquals(AuthenticationActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());

    // A second wallet visit by the same user must show no prompt.
    ShadowDialog.reset();
    WalletActivity again = start(WalletActivity.class);
    waitForText(again, "No coupon yet");
    assertNull(ShadowDialog.getLatestDialog());

    // An id the server does not have, opened through the screen's own intent factory.
    CouponActivity screen = start(CouponActivity.class,
        CouponActivity.createIntent(RuntimeEnvironment.getApplication(), "5a00000000000000000fffff"));
    // The error dialog appears only after the failed load, so the test waits until it is showing
    // with a message containing not found.
    waitFor("the error", () -> latestDialog() != null && latestDialog().isShowing()
        && latestDialog().findViewById(android.R.id.message) != null && message(latestDialog()).contains("not found"));
    // The screen stays open until the error is confirmed.
    assertFalse(screen.isFinishing());
    click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    assertTrue(screen.isFinishing());
  }
}

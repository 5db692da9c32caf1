package com.selreto.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.widget.TextView;
import com.selreto.activity.CouponActivity;
import com.selreto.activity.OfferActivity;
import com.selreto.activity.StoreActivity;
import com.selreto.activity.TOSActivity;
import com.selreto.activity.UniverseActivity;
import com.selreto.api.Api;
import com.selreto.util.CWalletApiErrorHelper;
import java.io.IOException;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LinksTest extends StoresTestBase {

  /** Job 84: a web link (plural) and an NFC tag with the app's scheme (singular) open the offer. */
  @Test
  public void openOfferFromLink() {
    signIn();
    waitForText(open(Intent.ACTION_VIEW, "https://selreto.example/redirect/offers/5a0000000000000000000d01", OfferActivity.class),
        "2 for 1 on fresh juices");
    waitForText(open(NfcAdapter.ACTION_NDEF_DISCOVERED, "selreto:/offer/5a0000000000000000000d06", OfferActivity.class),
        "5 EUR back on your cinema ticket");
  }

  /** Job 85: a store from an http link (singular) and from the app's scheme (plural). */
  @Test
  public void openStoreFromLink() {
    signIn();
    waitForText(open(Intent.ACTION_VIEW, "http://selreto.example/redirect/store/" + RIVOLI, StoreActivity.class), "12 rue de Rivoli");
    waitForText(open(NfcAdapter.ACTION_NDEF_DISCOVERED, "selreto:/stores/5a0000000000000000000512", StoreActivity.class),
        "9 place de la Nation");
  }

  /** Job 86: the user's coupon from a web link and from an NFC tag. */
  @Test
  public void openCouponFromLink() throws Exception {
    String token = signIn();
    Request use = new Request.Builder().url(server.baseUrl() + "offers/5a0000000000000000000d03/use/coupon/basic")
        .header("Authorization", "Bearer " + token).post(new FormBody.Builder().add("lat", "48.8566").add("lon", "2.3522").build()).build();
    new OkHttpClient().newCall(use).execute().close();
    Map<String, Object> coupon = server.userByToken(token).coupons.get(0);
    String id = (String) coupon.get("id");
    String code = (String) ((Map<?, ?>) coupon.get("barcode")).get("data");
    Activity web = open(Intent.ACTION_VIEW, "https://selreto.example/redirect/coupons/" + id, CouponActivity.class);
    waitForText(web, code);
    waitForText(web, "5 EUR voucher at Central Market");
    waitForText(open(NfcAdapter.ACTION_NDEF_DISCOVERED, "selreto:/coupon/" + id, CouponActivity.class), code);
  }

  /** Job 87: a universe and its offers from the app's scheme (plural) and a web link (singular). */
  @Test
  public void openUniverseFromLink() {
    signIn();
    Activity leisure = open(Intent.ACTION_VIEW, "selreto:/universes/5a0000000000000000000a03", UniverseActivity.class);
    waitForText(leisure, "Free popcorn with every ticket");
    assertEquals("Leisure", ((UniverseActivity) leisure).getSupportActionBar().getTitle());
    waitForText(open(NfcAdapter.ACTION_NDEF_DISCOVERED, "https://selreto.example/redirect/universe/5a0000000000000000000a01",
        UniverseActivity.class), "Organic basket at 9.90 EUR");
  }

  /** Links whose id is not 24 lowercase hex, or whose path lacks the redirect prefix, open nothing; a gone store is told. */
  @Test
  public void linkRules() {
    signIn();
    open(Intent.ACTION_VIEW, "selreto:/store/ffffffffffffffffffffffff", StoreActivity.class);
    waitFor("the error", () -> ShadowDialog.getLatestDialog() != null
        && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().equals("Store not found"));
    assertTrue(start(OfferActivity.class, view("selreto:/offer/5A0000000000000000000D01")).isFinishing());
    assertTrue(start(StoreActivity.class, view("https://selreto.example/redirect/stores/5a00000000000000000005")).isFinishing());
    assertTrue(start(UniverseActivity.class, view("https://selreto.example/universes/5a0000000000000000000a03")).isFinishing());
    assertTrue(start(CouponActivity.class, view("selreto:/coupons/none")).isFinishing());
    assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view("https://selreto.example/universes/5a0000000000000000000a03"), 0));
  }

  /** An error body that is JSON but not an object, or JSON null, gets the fallback text, not a crash. */
  @Test
  public void errorBodyOfAnotherShape() {
    Activity activity = start(TOSActivity.class);
    for (String body : new String[] {"null", "[\"Store not found\"]"}) {
      Api.Result<Object> result = new Api.Result<>();
      result.exception = new IOException();
      result.responseBody = body.getBytes();
      assertTrue(CWalletApiErrorHelper.handle(activity, result));
      assertEquals("The network is unavailable. Please try again.",
          ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
  }

  private static Intent view(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  /** Starts the activity that the system picks for the link, as a browser or an NFC tag does. */
  private static <T extends Activity> T open(String action, String uri, Class<T> expected) {
    Intent intent = new Intent(action, Uri.parse(uri));
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    assertEquals(expected.getName(), info == null ? null : info.activityInfo.name);
    T activity = Robolectric.buildActivity(expected, intent).setup().get();
    assertFalse(activity.isFinishing());
    return activity;
  }
}

/*
 * Checks the offer detail screen. The screen is opened by deep link through link, or from a
 * universe list through fromUniverse, which taps the row and rebuilds the activity from the intent
 * the list sent. The tests cover the fields shown for in-store and online offers, the not-found
 * dialog, an interstitial shown once, and an age check that leaves the screen on cancel and is not
 * asked again once accepted. They also cover the full-screen photo, a long description, how-to-use
 * help, terms, sharing with an analytics event, choosing another store that survives recreation,
 * and directions, dial and website intents. next asserts the class of the next started activity,
 * and dialog waits for a showing dialog.
 */
package com.selreto.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.SupportMapFragment;
import com.selreto.activity.DescriptionActivity;
import com.selreto.activity.OfferActivity;
import com.selreto.activity.OfferInterstitialActivity;
import com.selreto.activity.OfferStoreSelectionActivity;
import com.selreto.activity.OfferTOSActivity;
import com.selreto.activity.PhotoActivity;
import com.selreto.activity.UniverseActivity;
import com.selreto.client.R;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class OfferScreenTest extends OffersTestBase {

  /**
   * Offer ids are this prefix followed by a two-character suffix given by each test.
   */
  private static final String OFFER = "5a0000000000000000000d";

  /** Opens an offer by its link, and waits until it shows. */
  private static ActivityController<OfferActivity> link(String id, String title) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("selreto://app/offers/" + OFFER + id));
    // setup() runs create, start and resume; waiting for the title shows that the offer's data has
    // arrived.
    ActivityController<OfferActivity> controller = Robolectric.buildActivity(OfferActivity.class, intent).setup();
    waitForText(controller.get(), title);
    return controller;
  }

  /** Opens an offer from its universe's list, as the user taps it there. */
  private static ActivityController<OfferActivity> fromUniverse(String universe, String row) {
    // The two-character universe argument is appended to the universe id prefix.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selreto://app/universes/5a0000000000000000000a" + universe));
    UniverseActivity list = start(UniverseActivity.class, link);
    clickRow(list(list), row);
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(OfferActivity.class.getName(), intent.getComponent().getClassName());
    // Building from the list's own intent gives the offer screen the same extras a real tap would
    // pass.
    return Robolectric.buildActivity(OfferActivity.class, intent).setup();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static boolean shown(Activity activity, int id) {
    // isShown() is false if the view or any ancestor is hidden, so a hidden container also hides
    // its children here.
    return activity.findViewById(id).isShown();
  }

  private static Intent next(Activity activity, Class<? extends Activity> expected) {
    // Robolectric removes the intent from its queue when it is read, so each call returns the next
    // activity started after the last one read.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull(intent);
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    return intent;
  }

  private static AlertDialog dialog() {
    // The latest dialog may be an earlier one already dismissed, so the wait also requires it to
    // be showing.
    waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void offerDetailsPerOffer() {
    OfferActivity activity = link("01", "2 for 1 on fresh juices").get();
    assertEquals("Central Market", text(activity, R.id.publisher_name));
    assertEquals("2 for 1", text(activity, R.id.ribbon_text));
    assertTrue(text(activity, R.id.end_date_text).startsWith("Until "));
    assertEquals("In-store deal", text(activity, R.id.offer_type_text));
    assertEquals("Central Market Rivoli", text(activity, R.id.store_name));
    assertEquals("About Central Market", text(activity, R.id.about_publisher_title));
    assertEquals("Use in store", text(activity, R.id.use));
    // An in-store offer shows the button for other stores and the terms link.
    assertTrue(shown(activity, R.id.other_stores_button));
    assertTrue(shown(activity, R.id.tos));

    OfferActivity online = link("02", "15% off online at Mode & Co").get();
    assertEquals("About Mode & Co", text(online, R.id.about_publisher_title));
    assertEquals("Online offer", text(online, R.id.offer_type_text));
    // An online offer hides the ribbon and the whole store block, and its action reads Shop
    // online.
    assertFalse(shown(online, R.id.ribbon_container));
    assertFalse(shown(online, R.id.store_container));
    assertEquals("Shop online", text(online, R.id.use));

    // The ff suffix names an offer the backend does not have; the screen shows a dialog, and its
    // positive button finishes the screen.
    OfferActivity missing = Robolectric.buildActivity(OfferActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("selreto://app/offers/" + OFFER + "ff"))).setup().get();
    assertNotNull(findText(dialog().getWindow().getDecorView(), "Offer not found"));
    click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    assertTrue(missing.isFinishing());
  }

  @Test
  public void interstitialShowsOnceAndCloses() {
    ActivityController<OfferActivity> offer = fromUniverse("03", "Free popcorn with every ticket");
    Intent intent = next(offer.get(), OfferInterstitialActivity.class);
    // After recreating, the offer starts no second interstitial, so it appears only once for that
    // screen.
    offer.recreate();
    assertNull(shadowOf(offer.get()).getNextStartedActivity());
    OfferInterstitialActivity interstitial = start(OfferInterstitialActivity.class, intent);
    WebView web = interstitial.findViewById(R.id.web_view);
    // The web view loads the interstitial path of offer 09 under the stub server's base URL, which
    // is the offer behind the tapped row.
    assertEquals(server.baseUrl() + "offers/" + OFFER + "09/interstitial", shadowOf(web).getLastLoadedUrl());
    click(interstitial.findViewById(R.id.close));
    assertTrue(interstitial.isFinishing());
  }

  @Test
  public void ageRestrictedOfferCancelLeavesAcceptIsKept() {
    ActivityController<OfferActivity> refused = fromUniverse("01", "Wine tasting at -20%");
    AlertDialog dialog = dialog();
    assertNotNull(findText(dialog.getWindow().getDecorView(), "Age restricted"));
    // The neutral button refuses the age check and finishes the offer screen.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    assertTrue(refused.get().isFinishing());

    ActivityController<OfferActivity> accepted = fromUniverse("01", "Wine tasting at -20%");
    dialog = dialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(dialog.isShowing());
    // The number of dialogs shown so far is taken before recreating; the same number afterwards
    // means an accepted check is not asked again.
    int shownDialogs = ShadowDialog.getShownDialogs().size();
    accepted.recreate();
    waitForText(accepted.get(), "Wine tasting at -20%");
    assertEquals(shownDialogs, ShadowDialog.getShownDialogs().size());
    assertFalse(accepted.get().isFinishing());
  }

  @Test
  public void pictureFullScreen() {
    OfferActivity activity = link("01", "2 for 1 on fresh juices").get();
    click(activity.findViewById(R.id.image));
    PhotoActivity photo = start(PhotoActivity.class, next(activity, PhotoActivity.class));
    ImageView view = photo.findViewById(R.id.photo);
    waitFor("the picture", () -> view.getDrawable() != null);
  }

  @Test
  public void fullDescriptionOnlyForALongText() {
    OfferActivity shortText = link("01", "2 for 1 on fresh juices").get();
    assertFalse(shown(shortText, R.id.more_description_text));
    // A short description has no more hint, and tapping it starts no activity.
    click(shortText.findViewById(R.id.description_click));
    assertNull(shadowOf(shortText).getNextStartedActivity());

    OfferActivity longText = link("13", "Lunch menu at 12 EUR").get();
    // The hint is waited for, not asserted at once; tapping then opens the full description
    // screen.
    waitFor("the more hint", () -> shown(longText, R.id.more_description_text));
    click(longText.findViewById(R.id.description_click));
    DescriptionActivity description = start(DescriptionActivity.class, next(longText, DescriptionActivity.class));
    assertNotNull(waitForText(description, "Served from noon to 2.30 pm"));
  }

  @Test
  public void howToUseExplainsTheOfferType() {
    OfferActivity activity = link("02", "15% off online at Mode & Co").get();
    click(activity.findViewById(R.id.how_to_use_button));
    View dialog = dialog().getWindow().getDecorView();
    assertNotNull(findText(dialog, "How to use this offer"));
    assertNotNull(findText(dialog, "Open the shop website and order online."));
    assertNotNull(findText(dialog, "Open the shop and the discount is applied at checkout."));
  }

  @Test
  public void termsOfUse() {
    OfferActivity activity = link("01", "2 for 1 on fresh juices").get();
    click(activity.findViewById(R.id.tos));
    OfferTOSActivity tos = start(OfferTOSActivity.class, next(activity, OfferTOSActivity.class));
    waitForText(tos, "One use per customer. Not combinable with other offers.");
  }

  @Test
  public void shareTheOffer() throws Exception {
    ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
    // A mail activity is registered with an ACTION_SEND text/plain filter, so the share submenu
    // has an app to offer.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addDataType("text/plain");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);

    OfferActivity activity = link("01", "2 for 1 on fresh juices").get();
    Menu menu = shadowOf(activity).getOptionsMenu();
    MenuItem share = menu.findItem(R.id.share);
    assertTrue(share.isVisible());
    menu.performIdentifierAction(R.id.share, 0);
    // Opening the share item fills its submenu, and its first item sends the offer to the
    // registered mail activity.
    share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(mail, sent.getComponent());
    // The shared text is the offer title, "via", the app_twitter string, and the redirect link
    // built from the server's base URL and the offer id.
    assertEquals("2 for 1 on fresh juices via " + activity.getString(R.string.app_twitter) + " " + server.baseUrl() + "redirect/offers/" + OFFER + "01",
        sent.getStringExtra(Intent.EXTRA_TEXT));
    boolean tracked = false;
    for (Map<String, String> hit : GoogleAnalytics.getInstance(activity).newTracker(R.xml.google_analytics).getHits()) {
      // &ea is the event action parameter of an analytics hit; any hit with action Share counts.
      tracked |= "Share".equals(hit.get("&ea"));
    }
    assertTrue(tracked);
  }

  @Test
  public void anotherStoreComesBackToTheOffer() {
    ActivityController<OfferActivity> controller = link("01", "2 for 1 on fresh juices");
    OfferActivity activity = controller.get();
    click(activity.findViewById(R.id.other_stores_button));
    // Other stores is started for a result, which the test reads instead of a plain start.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(OfferStoreSelectionActivity.class.getName(), request.intent.getComponent().getClassName());
    OfferStoreSelectionActivity selection = start(OfferStoreSelectionActivity.class, request.intent);
    waitForText(selection, "Central Market Montparnasse");
    assertEquals(3, list(selection).getCount());
    clickRow(list(selection), "Central Market Bastille");
    assertTrue(selection.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());

    // The selection's result intent is delivered back to the offer screen, which then names the
    // chosen store; the choice is still shown after recreation.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
    idle();
    assertEquals("Central Market Bastille", text(activity, R.id.store_name));
    controller.recreate();
    waitForText(controller.get(), "2 for 1 on fresh juices");
    assertEquals("Central Market Bastille", text(controller.get(), R.id.store_name));
  }

  @Test
  public void storeDirectionsCallAndWebsite() {
    OfferActivity activity = link("01", "2 for 1 on fresh juices").get();
    click(activity.findViewById(R.id.store_address_container));
    Intent directions = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, directions.getAction());
    // The geo URI carries the store's coordinates both as the point and in the query, with the
    // store name as the label, URL-encoded so its spaces become %20.
    assertEquals("geo:48.859,2.347?q=48.859,2.347(Central%20Market%20Rivoli)", directions.getDataString());

    SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().getFragments().get(0)
        .getChildFragmentManager().findFragmentById(R.id.store_map);
    // Tapping the map's first marker starts the same directions as tapping the address.
    map.getMapAsync(googleMap -> googleMap.clickMarker(googleMap.getMarkers().get(0)));
    idle();
    assertEquals(directions.getData(), shadowOf(activity).getNextStartedActivity().getData());

    click(activity.findViewById(R.id.store_phone_container));
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The phone number goes into a tel: URI for ACTION_DIAL, which opens the dialer without
    // placing a call.
    assertEquals(Uri.parse("tel:+33 1 40 00 00 01"), dial.getData());

    click(activity.findViewById(R.id.store_website_container));
    Intent website = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, website.getAction());
    assertEquals(Uri.parse(server.baseUrl() + "web/central-market"), website.getData());
  }
}

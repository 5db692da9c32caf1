/*
 * Drives the loyalty card screens through Robolectric against a backend stub whose user data the
 * test reads and changes directly. The @Before method signs the stub's test user in before any
 * screen starts, so every request the app sends is answered from that user's cards. Each test
 * opens a screen and acts on views found by their visible text. It then checks both the UI and the
 * card maps in the stub. openCards keeps the MainActivity controller in a field so a test can
 * pause and resume it and make the list fetch again.
 */
package com.selreto.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.selreto.AppTestBase;
import com.selreto.activity.BarcodeScannerActivity;
import com.selreto.activity.LoyaltyCardActivity;
import com.selreto.activity.LoyaltyCardCreateActivity;
import com.selreto.activity.LoyaltyCardEditActivity;
import com.selreto.activity.LoyaltyTemplatesActivity;
import com.selreto.activity.MainActivity;
import com.selreto.api.model.LoyaltyCard;
import com.selreto.api.model.OAuthResult;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import com.selreto.util.AuthenticationResponseHelper;
import com.selreto.util.LoyaltyCardManager;
import com.selreto.util.Selreto;
import com.selreto.util.ZXingBarcodeView;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 60 to 66: the card list, creation from a template or custom, scanning, showing, editing and deleting a card. */
public class LoyaltyCardsTest extends AppTestBase {

  /**
   * The stub account used by every test. Its cards list is the server-side state: it starts with
   * two cards, the gym card at index 1, and a created card is appended at index 2.
   */
  BackendServer.User user;
  /**
   * Set only by openCards. Pausing and resuming it makes MainActivity reload the card list.
   */
  ActivityController<MainActivity> controller;

  @Before
  public void signIn() {
    user = server.userByEmail("test@example.com");
    OAuthResult auth = new OAuthResult();
    // A token the stub itself issued, so the app's requests are authorised.
    // listShowsCardsKeptOffline later swaps it for one the stub does not know.
    auth.accessToken = server.issueToken(user);
    auth.userId = user.id;
    // Passes the token to the app as a sign-in answer would, before any activity is built.
    AuthenticationResponseHelper.handleAuthenticationResponse(selreto(), auth, true);
  }

  static Selreto selreto() {
    return Selreto.get(RuntimeEnvironment.getApplication());
  }

  /**
   * For data and format the lookup goes one level down into the nested barcode map, so the card
   * must have one; other keys are read from the card itself. Example: on the edited gym card,
   * field(card, "format") returns "qrcode".
   */
  static Object field(Map<String, Object> card, String key) {
    return key.equals("data") || key.equals("format") ? ((Map<?, ?>) card.get("barcode")).get(key) : card.get(key);
  }

  /** Clicks the row of a list or grid that shows the text. */
  static void clickRow(AbsListView list, String text) {
    // Waits first because the adapter can fill after an asynchronous load. Only rows already laid
    // out as children are searched. If none matches after the wait, the method returns without
    // clicking.
    waitFor("a row \"" + text + "\"", () -> findText(list, text) != null);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (findText(row, text) != null) {
        // Child index and adapter position differ once the list scrolls: if position 4 is first
        // visible, child 2 is clicked as position 6.
        list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
        idle();
        return;
      }
    }
  }

  static AlertDialog dialog() {
    // Casts the dialog Robolectric recorded last. Callers use it right after an action that opens
    // an AlertDialog; any other dialog type would fail the cast.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static boolean dialogShows(String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A dialog counts only while it is still showing, so a dismissed one that is still the latest
    // recorded gives false.
    return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
  }

  MainActivity openCards() {
    // setup runs create, start and resume, so the drawer list is laid out before its children are
    // read.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    ListView drawer = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation)).getListView();
    for (int i = 0; i < drawer.getChildCount(); i++) {
      if (((TextView) drawer.getChildAt(i).findViewById(R.id.text)).getText().toString().equals("Loyalty cards")) {
        drawer.performItemClick(drawer.getChildAt(i), i, 0);
      }
    }
    // Returns only once both seeded cards are on screen, so callers can act on either row at once.
    waitForText(activity, "Central Market card");
    waitForText(activity, "Gym membership");
    return activity;
  }

  static void chooseMenu(MainActivity activity, String card, String title) {
    View row = findText(activity.findViewById(R.id.grid), card);
    // The overflow anchor is looked up in the parent of the view showing the card name, so both
    // must share that parent.
    click(((ViewGroup) row.getParent()).findViewById(R.id.menu_anchor));
    // Robolectric keeps the latest popup window on the application; the menu list sits somewhere
    // inside its content view, hence firstList.
    ListView list = firstList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    for (int i = 0; i < list.getCount(); i++) {
      if (((MenuItem) list.getItemAtPosition(i)).getTitle().toString().equals(title)) {
        list.performItemClick(list.getChildAt(i), i, 0);
        idle();
        return;
      }
    }
    // Reached only when no menu item's title equals title.
    fail("no menu item " + title);
  }

  /**
   * Depth-first search: returns the view if it is a ListView, else the first one found among its
   * children in order. Returns null for a leaf or a subtree without one. The instanceof test in
   * the loop condition ends the loop at once for plain views.
   */
  static ListView firstList(View view) {
    if (view instanceof ListView) {
      return (ListView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      ListView list = firstList(((ViewGroup) view).getChildAt(i));
      if (list != null) {
        return list;
      }
    }
    return null;
  }

  @Test
  public void listShowsCardsKeptOffline() {
    MainActivity activity = openCards();
    // The fetched cards are saved as text under loyalty_cards, so the gym barcode data appears in
    // that string.
    assertTrue(selreto().getPreferences().getString("loyalty_cards", "").contains("GYM-4242"));

    // Removing the gym card on the server shows in the app only after a refresh that succeeds.
    user.cards.remove(1);
    OAuthResult offline = new OAuthResult();
    // A token the stub never issued, so the refresh on resume fails and the saved list stays.
    offline.accessToken = "expired";
    selreto().getOAuthManager().setOAuth(offline);
    controller.pause().resume();
    waitFor("the failed refresh", () -> !selreto().getLoyaltyCardManager().isRefreshing());
    assertNotNull(findText(root(activity), "Gym membership"));
    // A new manager built on the same preferences still returns both cards, gym at index 1. This
    // shows the cards are kept in storage, not only in the shared manager.
    List<LoyaltyCard> kept = new LoyaltyCardManager(selreto().getApi(), selreto().getMoshi(), selreto().getPreferences()).get();
    assertEquals(2, kept.size());
    assertEquals("GYM-4242", kept.get(1).barcode.data);

    // With a valid token again, the next resume gets one card, and the gym row leaves the grid.
    offline.accessToken = server.issueToken(user);
    selreto().getOAuthManager().setOAuth(offline);
    controller.pause().resume();
    waitFor("the card gone", () -> findText(root(activity), "Gym membership") == null);
    assertEquals(1, selreto().getLoyaltyCardManager().get().size());
  }

  @Test
  public void showCardAtCheckout() {
    MainActivity main = openCards();
    clickRow(main.findViewById(R.id.grid), "Central Market card");
    LoyaltyCardActivity card = startNext(main, LoyaltyCardActivity.class);
    waitForText(card, "Central Market card");
    waitForText(card, "2900001000017");
    ZXingBarcodeView barcode = card.findViewById(R.id.barcode);
    // The barcode image can be set after the text, so the test polls for the drawable.
    waitFor("the barcode drawn", () -> barcode.getDrawable() != null);
  }

  @Test
  public void editCard() {
    MainActivity main = openCards();
    chooseMenu(main, "Gym membership", "Edit");
    LoyaltyCardEditActivity edit = startNext(main, LoyaltyCardEditActivity.class);
    EditText name = edit.findViewById(R.id.name);
    assertEquals("Gym membership", name.getText().toString());
    assertEquals("GYM-4242", ((EditText) edit.findViewById(R.id.barcode_data)).getText().toString());
    // The stored format qrcode is shown as the label QR Code, and saving sends qrcode back
    // unchanged.
    assertEquals("QR Code", ((Spinner) edit.findViewById(R.id.barcode_format)).getSelectedItem());
    name.setText("Gym gold");
    click(edit.findViewById(R.id.validate));
    waitFor("the edit saved", edit::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    // Saving writes through to the stub, so the server's card map already holds the new name when
    // the screen finishes.
    assertEquals("Gym gold", field(user.cards.get(1), "name"));
    assertEquals("qrcode", field(user.cards.get(1), "format"));

    // A second edit screen built from the same intent targets the same card. Removing that card on
    // the server first makes its save fail.
    LoyaltyCardEditActivity again = start(LoyaltyCardEditActivity.class, edit.getIntent());
    user.cards.remove(1);
    click(again.findViewById(R.id.validate));
    waitFor("the error", () -> dialogShows("Card not found"));
    // On that error the screen stays open and shows the message instead of finishing.
    assertTrue(!again.isFinishing());
  }

  @Test
  public void deleteCard() {
    MainActivity main = openCards();
    chooseMenu(main, "Gym membership", "Delete");
    assertTrue(dialogShows("Delete this loyalty card?"));
    // Neutral cancels: the stub still holds both cards, so nothing was removed.
    click(dialog().getButton(DialogInterface.BUTTON_NEUTRAL));
    assertEquals(2, user.cards.size());

    chooseMenu(main, "Gym membership", "Delete");
    // Positive confirms. Removal completes asynchronously, so the grid is polled until the row
    // goes.
    click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    waitFor("the card gone", () -> findText(root(main), "Gym membership") == null);
    assertEquals(1, user.cards.size());
    assertNull(findText(root(main), "Gym membership"));
  }
  // The templates screen filters with the search box of its menu, which the app creates before any answer comes
  // (first frame); holding the stand-in until the screen is up keeps that order here.
  @Test
  public void createFromTemplate() {
    MainActivity main = openCards();
    shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.create, 0);
    LoyaltyTemplatesActivity templates;
    synchronized (server) {
      templates = startNext(main, LoyaltyTemplatesActivity.class);
    }
    waitForText(templates, "Energy Station rewards");
    SearchView search = (SearchView) shadowOf(templates).getOptionsMenu().findItem(R.id.search).getActionView();
    ListView list = templates.findViewById(android.R.id.list);
    // The filter ignores case and accents: LUMIÈRE matches a template spelled Lumiere. A count of
    // 2 is that one match plus the extra not-found row, which
    // createCustomCardWhenNoTemplateMatches shows is always listed.
    search.setQuery("LUMIÈRE", false);
    waitFor("the filter", () -> list.getCount() == 2 && findText(list, "Cine Lumiere pass") != null);
    search.setQuery("mode", false);
    waitFor("the filter", () -> list.getCount() == 2 && findText(list, "Mode & Co club") != null);
    clickRow(list, "Mode & Co club");
    // Read before startNext takes it, so the create screen's result can later be delivered back
    // for this same request.
    Intent request = shadowOf(templates).peekNextStartedActivity();
    LoyaltyCardCreateActivity create = startNext(templates, LoyaltyCardCreateActivity.class);
    // The create screen opens with a dialog. Neutral keeps manual entry, while scanFillsTheCard
    // presses positive to start scanning.
    click(dialog().getButton(DialogInterface.BUTTON_NEUTRAL));
    assertEquals("Mode & Co club", ((EditText) create.findViewById(R.id.name)).getText().toString());
    ((EditText) create.findViewById(R.id.barcode_data)).setText("4006381333931");
    ((Spinner) create.findViewById(R.id.barcode_format)).setSelection(8);
    click(create.findViewById(R.id.validate));
    waitFor("the card created", create::isFinishing);
    Map<String, Object> card = user.cards.get(2);
    // The new card carries the chosen template's id under $template, and spinner position 8 is
    // sent as ean13.
    assertEquals("5a0000000000000000000702", field(card, "$template"));
    assertEquals("4006381333931", field(card, "data"));
    assertEquals("ean13", field(card, "format"));

    // Returning the create screen's result makes the templates screen finish too. Resuming main
    // then reloads the list and shows the new card.
    shadowOf(templates).receiveResult(request, shadowOf(create).getResultCode(), null);
    assertTrue(templates.isFinishing());
    controller.pause().resume();
    waitForText(main, "Mode & Co club");
  }

  @Test
  public void createCustomCardWhenNoTemplateMatches() {
    LoyaltyTemplatesActivity templates;
    synchronized (server) {
      templates = start(LoyaltyTemplatesActivity.class);
    }
    waitForText(templates, "Energy Station rewards");
    ((SearchView) shadowOf(templates).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("bakery", false);
    ListView list = templates.findViewById(android.R.id.list);
    // With no template matching, only the not-found row remains.
    waitFor("only the not-found row", () -> list.getCount() == 1);
    clickRow(list, "My card is not in the list");
    LoyaltyCardCreateActivity create = startNext(templates, LoyaltyCardCreateActivity.class);
    click(dialog().getButton(DialogInterface.BUTTON_NEUTRAL));
    EditText name = create.findViewById(R.id.name);
    // A custom card starts with an empty name, while a template card takes the template's name.
    assertEquals("", name.getText().toString());
    name.setText("Library pass");
    click(create.findViewById(R.id.validate));
    // Checked on the device: the error dialog shows and the stub still has two cards.
    assertTrue(dialogShows("Please enter a name and a card number."));
    assertEquals(2, user.cards.size());

    ((EditText) create.findViewById(R.id.barcode_data)).setText("LIB-77");
    click(create.findViewById(R.id.validate));
    waitFor("the card created", create::isFinishing);
    Map<String, Object> card = user.cards.get(2);
    assertEquals("Library pass", field(card, "name"));
    assertNull(field(card, "template"));
    // With no format picked, the barcode map has no format value.
    assertNull(field(card, "format"));
  }

  @Test
  public void scanFillsTheCard() throws Exception {
    LoyaltyCardCreateActivity create = start(LoyaltyCardCreateActivity.class, LoyaltyCardCreateActivity.createIntent(RuntimeEnvironment.getApplication(), null));
    // Positive on the opening dialog starts the scanner.
    click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    BarcodeScannerActivity denied = startNext(create, BarcodeScannerActivity.class);
    assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
    // Denying the camera makes the scanner finish at once, back to the create screen.
    denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(denied.isFinishing());

    // With the permission granted, later scanner launches reach the scanner view, whose result
    // handler scan() reads.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Spinner format = create.findViewById(R.id.barcode_format);
    scan(create, new Result("2900001000017", null, null, BarcodeFormat.EAN_13));
    assertEquals("2900001000017", ((EditText) create.findViewById(R.id.barcode_data)).getText().toString());
    // Each ZXing format maps to a spinner label. ITF becomes ITF-14, and MAXICODE, which has no
    // label, falls back to No format.
    assertEquals("EAN-13", format.getSelectedItem());
    scan(create, new Result("00012345600012", null, null, BarcodeFormat.ITF));
    assertEquals("ITF-14", format.getSelectedItem());
    scan(create, new Result("MAXI", null, null, BarcodeFormat.MAXICODE));
    assertEquals("No format", format.getSelectedItem());
  }

  /** Scans as the camera would: the scanner view hands the decoded result to the handler the fragment set on it. */
  static void scan(LoyaltyCardCreateActivity create, Result result) throws Exception {
    click(create.findViewById(R.id.scan));
    Intent request = shadowOf(create).peekNextStartedActivity();
    BarcodeScannerActivity scanner = startNext(create, BarcodeScannerActivity.class);
    ZXingScannerView view = scanner.findViewById(R.id.scanner);
    // The handler field is private in ZXingScannerView, so reflection reads it; getDeclaredField
    // throws if the library names it differently.
    Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
    handler.setAccessible(true);
    ((ZXingScannerView.ResultHandler) handler.get(view)).handleResult(result);
    assertTrue(scanner.isFinishing());
    // The scanner's result code and intent are replayed to the create screen for the recorded
    // request, and that fills the number and format fields.
    shadowOf(create).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
  }
}

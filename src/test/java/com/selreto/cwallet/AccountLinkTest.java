/*
 * Checks the dialogs shown when the basket is opened from the offers screen. A registered user
 * gets a password prompt that rejects a wrong password before linking on the right one. An
 * unregistered user is asked to create an account or log in. The signed-in user, the offers screen
 * and dialog lookup come from CWalletTestBase.
 */
package com.selreto.cwallet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.CWalletBasketActivity;
import com.selreto.activity.CWalletOffersActivity;
import com.selreto.client.R;
import java.io.IOException;
import org.junit.Test;

public class AccountLinkTest extends CWalletTestBase {

  /**
   * Types into the first EditText found in the dialog's views, then presses the positive button.
   */
  private static void answer(AlertDialog dialog, String password) {
    ((EditText) findEdit(dialog.getWindow().getDecorView())).setText(password);
    click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
  }

  /**
   * Depth-first search through the view tree, returning the first EditText or null when there is
   * none.
   */
  private static android.view.View findEdit(android.view.View view) {
    if (view instanceof EditText) {
      return view;
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        android.view.View found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void linkWithThePasswordAfterAWrongOne() throws IOException {
    CWalletOffersActivity offers = offers(1);
    waitForRows(offers, 4);
    menu(offers, R.id.basket);
    answer(dialog("password to link your account to C-wallet"), "wrong");
    // The error dialog is dismissed before the retry, and the account must still be unlinked.
    click(dialog("The password is not correct.").getButton(DialogInterface.BUTTON_POSITIVE));
    assertFalse(user.cwalletLinked);
    answer(dialog("password to link your account to C-wallet"), "secret123");
    waitNext(offers, CWalletBasketActivity.class);
    assertTrue(user.cwalletLinked);
  }

  @Test
  public void unregisteredUserIsAskedToLogIn() throws IOException {
    // With the registered flag cleared, the basket menu asks for an account instead of a password,
    // and confirming leads to AuthenticationActivity.
    selreto().getAuthenticationManager().setRegistered(false);
    CWalletOffersActivity offers = offers(1);
    waitForRows(offers, 4);
    menu(offers, R.id.basket);
    click(dialog("Create a Selreto Shopping account or log in to use C-wallet.").getButton(DialogInterface.BUTTON_POSITIVE));
    waitNext(offers, AuthenticationActivity.class);
  }
}

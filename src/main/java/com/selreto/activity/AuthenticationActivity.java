package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.client.R;
import com.selreto.fragment.FacebookLoginFragment;
import com.selreto.fragment.LoginFragment;
import com.selreto.fragment.RegisterFragment;

/**
 * Sign-in screen: the email login form or the email registration form, the menu switching between
 * them and starting the Facebook login. Each of the three fragments ends this activity with
 * RESULT_OK once the user is authenticated.
 */
public class AuthenticationActivity extends SelretoActivity {

    /**
     * login chooses the form shown first: true the login form (the drawer's account row), false the
     * registration form (the "create an account" prompts).
     */
    public static Intent createIntent(Context context, boolean login) {
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra("login", login);
        return intent;
    }

    private boolean login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            login = getIntent().getBooleanExtra("login", true);
            showForm();
        } else {
            login = savedInstanceState.getBoolean("login");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("login", login);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (login) {
            menu.add(Menu.NONE, R.id.register, Menu.NONE, R.string.activity_authentication_register).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            menu.add(Menu.NONE, R.id.login, Menu.NONE, R.string.activity_authentication_login).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, R.id.facebook, Menu.NONE, R.string.activity_authentication_facebook).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.login:
            case R.id.register:
                login = (item.getItemId() == R.id.login);
                showForm();
                supportInvalidateOptionsMenu();
                return true;
            case R.id.facebook:
                startFacebookLogin();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showForm() {
        Fragment fragment = login ? new LoginFragment() : new RegisterFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
    }

    /**
     * FacebookLoginFragment has no view and opens the Facebook login as soon as it is created. A
     * previous one is dropped first, so only one login forwards its result to the session.
     */
    private void startFacebookLogin() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag("facebook_login");
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(new FacebookLoginFragment(), "facebook_login");
        transaction.commit();
    }

}

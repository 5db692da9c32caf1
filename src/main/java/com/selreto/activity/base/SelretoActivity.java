/*
 * Common base for the app's activities. It turns on the action bar's up arrow and turns a press on
 * it into back navigation, both gated by one overridable hook. It also gives access to the Selreto
 * object.
 */
package com.selreto.activity.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selreto.util.Selreto;

/**
 * Base of every screen. Unless a subclass says otherwise, home is shown as up and goes back.
 */
public abstract class SelretoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same hook is checked again in onOptionsItemSelected, so a subclass returning false
        // gets neither the arrow nor the back handling for home.
        if (shouldDisplayHomeAsUpByDefault()) {
            final ActionBar actionBar = getSupportActionBar();
            // No action bar, for example with a theme that has none, simply skips the arrow.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the home press only while the hook is true. Otherwise the item falls through to
        // the superclass and to any subclass handling.
        if (item.getItemId() == android.R.id.home && shouldDisplayHomeAsUpByDefault()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean shouldDisplayHomeAsUpByDefault() {
        return true;
    }

    /**
     * Looks up the Selreto object from this activity on every call; nothing is cached here.
     */
    public Selreto getSelreto() {
        return Selreto.get(this);
    }
}

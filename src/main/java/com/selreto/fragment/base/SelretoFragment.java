/*
 * Base for plain fragments that hands view setup, refresh state and request cancelling to a
 * SelretoFragmentDelegate. Each lifecycle override calls super first and then the delegate.
 */
package com.selreto.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.selreto.util.Selreto;

public abstract class SelretoFragment extends Fragment implements SelretoFragmentDelegate.Callback {

    private final SelretoFragmentDelegate selretoFragmentDelegate;

    public SelretoFragment() {
        // Passing this works because the class implements the delegate's Callback, which the
        // delegate's constructor checks.
        selretoFragmentDelegate = new SelretoFragmentDelegate(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selretoFragmentDelegate.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        selretoFragmentDelegate.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selretoFragmentDelegate.onDetach();
    }

    //
    // Callback methods (void)
    //

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        // A null listener leaves the swipe layout disabled; subclasses override this to enable
        // pull-to-refresh.
        return null;
    }

    //
    // Helpers
    //

    public Selreto getSelreto() {
        return selretoFragmentDelegate.getSelreto();
    }

    protected void setRefreshing(boolean refreshing) {
        selretoFragmentDelegate.setRefreshing(refreshing);
    }
}

/*
 * Holds behaviour shared by the fragment base classes. On view creation it finds an optional
 * swipe-refresh layout and an optional empty/loading view, and it keeps both in step with a single
 * refreshing flag. On destroy and detach it cancels API calls tagged with the fragment.
 */
package com.selreto.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.selreto.client.R;
import com.selreto.util.EmptyLoadingView;
import com.selreto.util.Selreto;

public class SelretoFragmentDelegate {

    //
    // Callbacks
    //

    public interface Callback {
        SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener();
    }

    //
    // Data
    //

    private final Fragment fragment;
    private final Callback callback;

    private boolean isRefreshing = false;

    public SelretoFragmentDelegate(Fragment fragment) {
        this.fragment = fragment;
        if (!(fragment instanceof Callback)) {
            // The check runs before the cast, so a fragment without Callback fails here at
            // construction and never with a ClassCastException later.
            throw new IllegalArgumentException("Fragment must implement Callback interface");
        }
        callback = (Callback) fragment;
    }

    //
    // Lifecycle
    //

    public void onViewCreated(View view, Bundle savedInstanceState) {
        initSwipeRefresh(view);
        initEmptyLoadingView(view);
    }

    public void onDestroy() {
        // API calls are tagged with the fragment, so cancelling by fragment drops its pending
        // requests.
        getSelreto().getApi().cancel(fragment);
    }

    public void onDetach() {
        // Cancelling again on detach covers the fragment being detached, whether or not onDestroy
        // ran first.
        getSelreto().getApi().cancel(fragment);
    }

    //
    // Getter
    //

    protected Context getContext() {
        return fragment.getContext();
    }

    public Selreto getSelreto() {
        // The Selreto instance is looked up through the fragment's context on each call.
        return Selreto.get(getContext());
    }

    //
    // State
    //

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // The flag is stored even when neither view exists, so isRefreshing stays correct for
        // layouts without them.
        isRefreshing = refreshing;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(isRefreshing);
        }

        if (emptyLoadingView != null) {
            emptyLoadingView.setLoading(refreshing);
        }
    }

    //
    // SwipeRefreshLayout
    //

    private SwipeRefreshLayout swipeRefreshLayout;

    private void initSwipeRefresh(View view) {
        // The layout need not contain a swipe_refresh view; when it is absent the field stays null
        // and setRefreshing skips it.
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        if (swipeRefreshLayout != null) {
            SwipeRefreshLayout.OnRefreshListener onRefreshListener = callback.onCreateSwipeRefreshListener();
            swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
            // Pull-to-refresh is enabled only when the fragment supplies a listener, so the
            // default null from the base classes turns the gesture off.
            swipeRefreshLayout.setEnabled(onRefreshListener != null);

            // Customize the progress spinner colors
            swipeRefreshLayout.setColorSchemeResources(R.color.theme_accent);
        }
    }

    //
    // EmptyLoadingView
    //

    private EmptyLoadingView emptyLoadingView;

    private void initEmptyLoadingView(View view) {
        // This may find nothing, in which case getEmptyLoadingView returns null and setRefreshing
        // skips it.
        emptyLoadingView = EmptyLoadingView.find(view);
    }

    public EmptyLoadingView getEmptyLoadingView() {
        return emptyLoadingView;
    }
}

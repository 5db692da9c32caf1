/*
 * Base for list fragments that inflates selreto_listview and hands swipe refresh, loading state
 * and request cancelling to a SelretoFragmentDelegate. After the view is created, the delegate's
 * empty/loading view becomes the list's empty view, and a recycler listener is installed on the
 * list.
 */
package com.selreto.fragment.base;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.EmptyLoadingView;
import com.selreto.util.Selreto;

/**
 * List counterpart of the fragment bases. selreto_listview supplies the list and, optionally, the
 * swipe layout and empty view.
 */
public abstract class SelretoListFragment extends ListFragment implements SelretoFragmentDelegate.Callback {

    private final SelretoFragmentDelegate selretoFragmentDelegate;

    public SelretoListFragment() {
        selretoFragmentDelegate = new SelretoFragmentDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout replaces ListFragment's default view, so it must hold the list view
        // that getListView looks up.
        return inflater.inflate(R.layout.selreto_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs first so the list view exists before getListView is called.
        super.onViewCreated(view, savedInstanceState);
        selretoFragmentDelegate.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        // The delegate looks up the empty view just before this line; if the layout has none, null
        // is passed as the empty view.
        listView.setEmptyView(selretoFragmentDelegate.getEmptyLoadingView());
        AdapterItem.setRecyclerListener(listView);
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
        // Returning null leaves swipe refresh disabled unless a subclass overrides this.
        return null;
    }

    //
    // Helpers
    //

    public Selreto getSelreto() {
        return selretoFragmentDelegate.getSelreto();
    }

    protected boolean isRefreshing() {
        return selretoFragmentDelegate.isRefreshing();
    }

    protected void setRefreshing(boolean refreshing) {
        selretoFragmentDelegate.setRefreshing(refreshing);
    }

    protected EmptyLoadingView getEmptyLoadingView() {
        return selretoFragmentDelegate.getEmptyLoadingView();
    }
}

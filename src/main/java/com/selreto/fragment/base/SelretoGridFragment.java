/*
 * Base for grid fragments that inflates selreto_gridview and hands swipe refresh, loading state
 * and request cancelling to a SelretoFragmentDelegate. After the view is created, the delegate's
 * empty/loading view becomes the grid's empty view, and a recycler listener is installed on the
 * grid.
 */
package com.selreto.fragment.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.EmptyLoadingView;
import com.selreto.util.Selreto;

/**
 * Grid counterpart of the fragment bases. selreto_gridview supplies the grid and, optionally, the
 * swipe layout and empty view.
 */
public abstract class SelretoGridFragment extends GridFragment implements SelretoFragmentDelegate.Callback {

    private final SelretoFragmentDelegate selretoFragmentDelegate;

    public SelretoGridFragment() {
        selretoFragmentDelegate = new SelretoFragmentDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain whatever view GridFragment looks up for getGridView.
        return inflater.inflate(R.layout.selreto_gridview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs first so the grid exists before getGridView is called.
        super.onViewCreated(view, savedInstanceState);
        selretoFragmentDelegate.onViewCreated(view, savedInstanceState);
        GridView gridView = getGridView();
        // The delegate has already looked up the empty view by this point; if the layout has none,
        // null is passed.
        gridView.setEmptyView(selretoFragmentDelegate.getEmptyLoadingView());
        AdapterItem.setRecyclerListener(gridView);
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

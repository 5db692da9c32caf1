package com.selreto.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.selreto.client.R;

/**
 * Grid counterpart of ListFragment. The view must hold a GridView with the grid id; an adapter
 * set before the view exists is applied once it does.
 */
public class GridFragment extends Fragment {

    private GridView gridView;
    private ListAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.grid);
        if (adapter != null) {
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        gridView = null;
        super.onDestroyView();
    }

    public GridView getGridView() {
        return gridView;
    }

    public void setGridAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (gridView != null) {
            gridView.setAdapter(adapter);
        }
    }
}

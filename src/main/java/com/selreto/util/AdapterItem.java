/*
 * Base for list row holders: it inflates the row layout and tags the view with its holder. getItem
 * reads that tag back, so an adapter handed a recycled view gets its holder again.
 * setRecyclerListener forwards each scrapped view to its holder's onViewMovedToScrapHeap, which
 * subclasses can override.
 */
package com.selreto.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Holder of one adapter row. The inflated view carries its item as tag, so a recycled view gives
 * back the item that built it.
 */
public class AdapterItem {
    private final Context context;
    private final View view;

    public AdapterItem(Context context, int layoutResId, ViewGroup parent) {
        this.context = context;
        // attachToRoot false leaves adding the view to the list, while parent still supplies the
        // layout params.
        view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        view.setTag(this);
    }

    public Context getContext() {
        return context;
    }

    public View getView() {
        return view;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return (T) view.findViewById(id);
    }

    /**
     * Does nothing here; subclasses override it to release per-row state when the list scraps the
     * view.
     */
    public void onViewMovedToScrapHeap() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends AdapterItem> T getItem(View view) {
        return (T) view.getTag();
    }

    public static void setRecyclerListener(AbsListView listView) {
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                Object tag = view.getTag();
                // Views whose tag is not an AdapterItem, including untagged ones, are skipped.
                if (tag instanceof AdapterItem) {
                    ((AdapterItem) tag).onViewMovedToScrapHeap();
                }
            }
        });
    }
}

/*
 * Section header row whose whole layout is a single TextView, filled by update.
 */
package com.selreto.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.client.R;
import com.selreto.util.AdapterItem;

public class StoreSectionTitleItem extends AdapterItem {
  private final TextView titleView;

  public StoreSectionTitleItem(final Context context, final ViewGroup parent) {
    super(context, R.layout.item_store_section_title, parent);
    // The layout's root view is itself the title, so item_store_section_title must have a TextView
    // as its root or this cast fails.
    titleView = (TextView) getView();
  }

  public void update(final String title) {
    titleView.setText(title);
  }
}

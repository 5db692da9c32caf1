/*
 * Row for a loyalty card template showing its picture, its sign's name and its own name. The
 * picture's async load is cleared when the row is recycled.
 */
package com.selreto.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.api.model.LoyaltyTemplate;
import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;

public class LoyaltyTemplateItem extends AdapterItem {
  private final AsyncImageView imageView;
  private final TextView       signNameView;
  private final TextView       nameView;

  public LoyaltyTemplateItem(final Context context, final ViewGroup parent) {
    super(context, R.layout.item_loyalty_template, parent);
    imageView = (AsyncImageView) findViewById(R.id.image);
    signNameView = (TextView) findViewById(R.id.sign_name);
    nameView = (TextView) findViewById(R.id.name);
  }

  public void update(final LoyaltyTemplate template) {
    // A template without a picture passes null, which clears any picture left from a previous
    // binding. sign must be non-null because its name is read directly.
    imageView.setImageAsync(template.imagePicture != null ? template.imagePicture.url.toString() : null);
    signNameView.setText(template.sign.name);
    nameView.setText(template.name);
  }

  @Override
  public void onViewMovedToScrapHeap() {
    super.onViewMovedToScrapHeap();
    imageView.setImageAsync(null);
  }
}

/*
 * Universe tile showing the universe name, its color as the card background and its first picture.
 * update casts the layout root to CardView, so item_universe must have a CardView as its root.
 */
package com.selreto.item;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.api.model.Universe;
import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;

public class UniverseItem extends AdapterItem {
  private final TextView title;
  private final AsyncImageView image;

  public UniverseItem(final Context context, final ViewGroup parent) {
    super(context, R.layout.item_universe, parent);
    this.title = (TextView) findViewById(R.id.title);
    this.image = (AsyncImageView) findViewById(R.id.image);
  }

  public void update(final Universe universe) {
    title.setText(universe.name);
    ((CardView) getView()).setCardBackgroundColor(universe.color.integer);
    String imageUrl = null;

    // Only the first picture is used. A null or empty list leaves imageUrl null, which clears the
    // image.
    if (universe.imagePictures != null && !universe.imagePictures.isEmpty()) {
      imageUrl = universe.imagePictures.get(0).url.toString();
    }

    image.setImageAsync(imageUrl);
  }

  @Override
  public void onViewMovedToScrapHeap() {
    super.onViewMovedToScrapHeap();
    // Clears the async picture when the tile is recycled, so a pending load cannot show on the
    // next universe bound to it.
    image.setImageAsync(null);
  }
}

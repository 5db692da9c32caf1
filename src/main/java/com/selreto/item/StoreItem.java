/*
 * Store row showing a picture, the store name and the distance to it. update asks the app's
 * location manager for the distance to the store's latitude and longitude and formats it with
 * DistanceHelper.
 */
package com.selreto.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;
import com.selreto.util.DistanceHelper;
import com.selreto.util.Selreto;

public class StoreItem extends AdapterItem {
  private final AsyncImageView imageView;
  private final TextView       nameTextView;
  protected final TextView       priceView;
  private final TextView       distanceTextView;

  public StoreItem(final Context context, final ViewGroup parent) {
    super(context, R.layout.item_store, parent);
    imageView = (AsyncImageView) findViewById(R.id.image);
    nameTextView = (TextView) findViewById(R.id.name);
    priceView = (TextView) findViewById(R.id.price);
    distanceTextView = (TextView) findViewById(R.id.distance);
  }

  public void update(final Store store) {
    // A store without a picture passes null, which clears the picture of a recycled row.
    imageView.setImageAsync(store.imagePicture != null ? store.imagePicture.url.toString() : null);
    nameTextView.setText(store.name);
    final Selreto selreto = Selreto.get(getContext());
    // The distance is computed again on every update, so rebinding a row reflects the latest
    // location known to the location manager. location must be non-null.
    final float distance = selreto.getLocationManager().getDistance(store.location.lat, store.location.lon);
    final String distanceString = DistanceHelper.convertToString(distance, getContext().getResources());
    distanceTextView.setText(distanceString);
  }

  @Override
  public void onViewMovedToScrapHeap() {
    super.onViewMovedToScrapHeap();
    imageView.setImageAsync(null);
  }
}

/*
 * Selectable row for a cashback offer: a checkbox, an optional image, the publisher name and a
 * short description. The checkbox and the whole row both report the same offer id to the Listener.
 * update stores that id, so the click handlers, created once in the constructor, report whichever
 * offer is bound at the time of the click. The checked state shown comes from the selected flag
 * passed to update.
 */
package com.selreto.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selreto.api.model.Offer;
import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;

import okhttp3.HttpUrl;

public class CashbackOfferItem extends AdapterItem {
  private final Listener    listener;
  private final CheckBox    selectView;
  private final AsyncImageView imageView;
  private final TextView    publisherView;
  private final TextView    shortDescriptionView;

  /**
   * Id from the last update call; it is null before the first update.
   */
  private String offerId;

  public CashbackOfferItem(final Context context, final ViewGroup parent, final Listener listener) {
    super(context, R.layout.item_cashback_offer, parent);
    this.listener = listener;
    selectView = (CheckBox) findViewById(R.id.select);

    // A click also toggles the checkbox's own check mark. The next update then resets it to the
    // state the caller passes.
    selectView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        CashbackOfferItem.this.listener.onCashbackReceiptOfferItemClick(offerId);
      }
    });

    imageView = (AsyncImageView) findViewById(R.id.image);
    publisherView = (TextView) findViewById(R.id.publisher);
    shortDescriptionView = (TextView) findViewById(R.id.short_description);

    getView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        CashbackOfferItem.this.listener.onCashbackReceiptOfferItemClick(offerId);
      }
    });
  }

  public void update(final Offer offer, boolean selected) {
    offerId = offer.id;
    selectView.setChecked(selected);

    HttpUrl imageUrl = null;

    // Only the first cashback image is used. Any missing link in the chain leaves imageUrl null,
    // which hides the image view and clears its picture.
    if (offer.extras != null && offer.extras.cashback != null && offer.extras.cashback.imagePictures != null &&
      !offer.extras.cashback.imagePictures.isEmpty()) {
      imageUrl = offer.extras.cashback.imagePictures.get(0).url;
    }

    imageView.setVisibility(imageUrl != null ? View.VISIBLE : View.GONE);
    imageView.setImageAsync(imageUrl != null ? imageUrl.toString() : null);

    // publisher is dereferenced without a check, so it must be present.
    publisherView.setText(offer.publisher.getName());
    shortDescriptionView.setText(offer.shortDescription);
  }

  @Override
  public void onViewMovedToScrapHeap() {
    super.onViewMovedToScrapHeap();
    imageView.setImageAsync(null);
  }

  public interface Listener {
    void onCashbackReceiptOfferItemClick(String offerId);
  }
}

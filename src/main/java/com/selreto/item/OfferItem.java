/*
 * Offer card row with a main picture, a publisher logo, an optional ribbon, a date line and a
 * title. The two update overloads share commonUpdate for the picture, logo, ribbon and title, and
 * differ only in the date. A plain offer shows its end date only when one exists. A coupon always
 * shows its own end date rather than the offer's.
 */
package com.selreto.item;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.api.model.Coupon;
import com.selreto.api.model.Offer;
import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;
import com.selreto.util.Selreto;

public class OfferItem extends AdapterItem {
  private final AsyncImageView imageView;
  private final AsyncImageView publisherImageView;
  private final TextView       ribbonTextView;
  /**
   * Read in the constructor before any update recolors the ribbon, so it holds the layout's color
   * and serves as the fallback.
   */
  private final int            ribbonTextDefaultColor;
  private final TextView       dateView;
  private final TextView       titleView;

  public OfferItem(final Context context, final ViewGroup parent) {
    super(context, R.layout.item_offer, parent);
    imageView = (AsyncImageView) findViewById(R.id.image);
    publisherImageView = (AsyncImageView) findViewById(R.id.logo);
    ribbonTextView = (TextView) findViewById(R.id.ribbon_text);
    ribbonTextDefaultColor = ribbonTextView.getCurrentTextColor();
    dateView = (TextView) findViewById(R.id.date);
    titleView = (TextView) findViewById(R.id.title);
  }

  public void update(final Offer offer) {
    commonUpdate(offer);

    if (offer.endAt != null) {
      dateView.setVisibility(View.VISIBLE);
      dateView.setText(getContext().getString(R.string.item_offer_date, Selreto.get(getContext()).getDateManager().format(offer.endAt)));
    } else {
      dateView.setVisibility(View.GONE);
      // The text is cleared as well as hidden, so a recycled row keeps no stale date.
      dateView.setText(null);
    }
  }

  public void update(final Coupon coupon) {
    final Offer offer = coupon.offer;
    commonUpdate(offer);
    dateView.setVisibility(View.VISIBLE);
    // coupon.endAt is formatted without a null check, unlike offer.endAt in the other overload.
    dateView.setText(getContext().getString(R.string.item_offer_date, Selreto.get(getContext()).getDateManager().format(coupon.endAt)));
  }

  private void commonUpdate(final Offer offer) {
    imageView.setImageAsync(offer.imagePicture != null ? offer.imagePicture.url.toString() : null);

    if (offer.publisher.getImage() != null) {
      publisherImageView.setVisibility(View.VISIBLE);
      publisherImageView.setImageAsync(offer.publisher.getImage().url.toString());
    } else {
      publisherImageView.setVisibility(View.GONE);
      // Clearing the async load keeps a logo requested for an earlier offer from appearing after
      // the view is hidden.
      publisherImageView.setImageAsync(null);
    }

    if (offer.extras != null && offer.extras.ribbon != null) {
      ribbonTextView.setVisibility(View.VISIBLE);
      ribbonTextView.setText(offer.extras.ribbon.text);
      // A ribbon color equal to Color.BLACK falls back to the layout color. For example,
      // 0xFF000000 gives the default color, while 0xFFFF0000 is used as given.
      ribbonTextView.setTextColor(offer.extras.ribbon.color.integer != Color.BLACK ?
        offer.extras.ribbon.color.integer : ribbonTextDefaultColor);
    } else {
      ribbonTextView.setVisibility(View.GONE);
      ribbonTextView.setText(null);
    }

    // The baseline is preferred, and the short description is used only when the baseline is null.
    final String offerTitle = offer.baseline != null ? offer.baseline : offer.shortDescription;
    titleView.setText(offerTitle);
  }

  @Override
  public void onViewMovedToScrapHeap() {
    super.onViewMovedToScrapHeap();
    imageView.setImageAsync(null);
    publisherImageView.setImageAsync(null);
  }
}

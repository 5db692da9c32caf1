/*
 * Shared base for wallet reward rows. It inflates one row layout and looks up the picture, title,
 * status, message, amount and action views once in the constructor, so subclasses only have to
 * fill them in.
 */
package com.selreto.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;

/**
 * The views are protected and final, so subclasses write into these instances rather than looking
 * the views up again.
 */
public abstract class CWalletBaseRewardItem extends AdapterItem {
  protected final AsyncImageView pictureView;
  protected final TextView       titleView;
  protected final TextView       statusView;
  protected final TextView       messageView;
  protected final TextView       amountView;
  protected final ImageView      actionView;

  public CWalletBaseRewardItem(final Context context, final ViewGroup parent) {
    super(context, R.layout.item_cwallet_base_reward, parent);
    pictureView = (AsyncImageView) findViewById(R.id.picture);
    titleView = (TextView) findViewById(R.id.title);
    statusView = (TextView) findViewById(R.id.status);
    messageView = (TextView) findViewById(R.id.message);
    amountView = (TextView) findViewById(R.id.amount);
    actionView = (ImageView) findViewById(R.id.action);
  }

  @Override
  public void onViewMovedToScrapHeap() {
    super.onViewMovedToScrapHeap();
    // Passing null to the async setter cancels or clears the picture of a recycled row, so a late
    // download cannot appear on the next reward bound to it.
    pictureView.setImageAsync(null);
  }
}

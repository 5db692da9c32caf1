/*
 * Row for a loyalty card: its template picture or a default background, the card name, and an
 * overflow menu with edit and delete. The constructor enables the menu anchor only when a listener
 * is given and hides it otherwise. update stores the card so that the menu, which is built on each
 * anchor click, passes the card currently bound to the row.
 */
package com.selreto.item;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.api.model.LoyaltyCard;
import com.selreto.client.R;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;

public class LoyaltyCardItem extends AdapterItem {
  private final Listener        listener;
  private final AsyncImageView  image;
  private final TextView        name;
  private final View            menuAnchor;
  /**
   * Written by update and read by the menu callbacks; it is null until the first update.
   */
  private       LoyaltyCard     loyaltyCard;

  public LoyaltyCardItem(final Context context, final ViewGroup parent, final Listener listener) {
    super(context, R.layout.item_loyalty_card, parent);
    this.listener = listener;
    image = (AsyncImageView) findViewById(R.id.image);
    name = (TextView) findViewById(R.id.name);
    menuAnchor = findViewById(R.id.menu_anchor);

    // With no listener the menu actions would have nowhere to go, so the anchor is hidden instead
    // of being wired.
    if (this.listener != null) {
      menuAnchor.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          onMenuAnchorClick();
        }
      });
    } else {
      menuAnchor.setVisibility(View.GONE);
    }
  }

  public void update(final LoyaltyCard loyaltyCard) {
    this.loyaltyCard = loyaltyCard;

    // When the template and its picture exist, the picture's url is dereferenced without a check.
    if (loyaltyCard.template != null && loyaltyCard.template.imagePicture != null) {
      image.setImageAsync(loyaltyCard.template.imagePicture.url.toString());
    } else {
      // The async load is cleared before the default drawable is set, so a late download cannot
      // replace it.
      image.setImageAsync(null);
      image.setImageResource(R.drawable.bkg_loyalty_card_item_default);
    }

    name.setText(loyaltyCard.name);
  }

  private void onMenuAnchorClick() {
    if (listener != null) {
      // A new popup is created on every click and anchored to the menu view.
      final PopupMenu menu = new PopupMenu(getContext(), menuAnchor);
      menu.inflate(R.menu.item_loyalty_card);

      menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
          // Returning true marks edit and delete as handled. Any other menu item returns false.
          boolean rc = true;
          final int id = item.getItemId();

          if (id == R.id.edit) {
            listener.onLoyaltyCardItemMenuEditClick(loyaltyCard);
          } else if (id == R.id.delete) {
            listener.onLoyaltyCardItemMenuDeleteClick(loyaltyCard);
          } else {
            rc = false;
          }

          return rc;
        }
      });
      menu.show();
    }
  }

  @Override
  public void onViewMovedToScrapHeap() {
    super.onViewMovedToScrapHeap();
    image.setImageAsync(null);
  }

  public interface Listener {
    void onLoyaltyCardItemMenuEditClick(LoyaltyCard loyaltyCard);

    void onLoyaltyCardItemMenuDeleteClick(LoyaltyCard loyaltyCard);
  }
}

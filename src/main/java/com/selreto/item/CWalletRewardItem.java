/*
 * Binds a wallet Reward to the base row: either the favor icon or the offer picture, the offer
 * title, a localized status sentence with its color, and the amount. The status text depends on
 * the reward status and, for activated rewards, on the Mode. getRemainingDays supplies the count
 * used by the plural strings. Dates are formatted by the app-wide date manager obtained from
 * Selreto.get.
 */
package com.selreto.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import com.selreto.api.model.cwallet.Offer;
import com.selreto.api.model.cwallet.Reward;
import com.selreto.client.R;
import com.selreto.util.HtmlHelper;
import com.selreto.util.Selreto;

import java.util.Date;

public class CWalletRewardItem extends CWalletBaseRewardItem {
  public CWalletRewardItem(final Context context, final ViewGroup parent) {
    super(context, parent);
  }

  @SuppressLint("StringFormatInvalid")
  public void update(final Reward reward, final Mode mode) {
    final Resources resources = getContext().getResources();
    final Offer offer = reward.offer;

    if (reward.isFavor) {
      // The pending async load is cleared before the fixed drawable is set, so a download started
      // for an earlier binding cannot replace the favor icon.
      pictureView.setImageAsync(null);
      pictureView.setImageResource(R.drawable.ic_cwallet_favor);
    } else {
      // A missing offer or a missing picture URL both yield null, which clears the picture.
      final String pictureUrl = offer != null && offer.pictureUrl != null ?
        offer.pictureUrl.toString() : null;
      pictureView.setImageAsync(pictureUrl);
    }

    titleView.setText(offer != null ? offer.title : null);

    // Stays null when updatedAt is null; it is only used by the statuses whose strings take a
    // date.
    String commonDateString = null;

    final Date updateDate = reward.updatedAt;

    if (updateDate != null) {
      final Selreto selreto = Selreto.get(getContext());
      commonDateString = selreto.getDateManager().format(updateDate);
    }

    // Stays empty when the status is null or matches no case, so the status view then shows no
    // text.
    String statusString = "";

    if (reward.status != null) {
      switch (reward.status) {
        case ACTIVATED: {
          int plurals;

          // Mode only changes the wording for ACTIVATED rewards: receipt or load-to-card.
          switch (mode) {
            case RECEIPT:
              plurals = R.plurals.item_cwallet_reward_status_activated_receipt;
              break;
            case LOAD_TO_CARD:
              plurals = R.plurals.item_cwallet_reward_status_activated_load_to_card;
              break;
            default:
              throw new RuntimeException("Invalid mode");
          }

          final int remainingDays = getRemainingDays(reward);
          // remainingDays is both the plural quantity and the format argument. For example, 3
          // selects the plural form for 3 and inserts 3 into it.
          statusString = resources.getQuantityString(plurals, remainingDays, remainingDays);
          break;
        }
        case VALIDATED:
          statusString = resources.getString(R.string.item_cwallet_reward_status_validated, commonDateString);
          break;
        case TO_BE_PAID:
          statusString = resources.getString(R.string.item_cwallet_reward_status_to_be_paid, commonDateString);
          break;
        case PAID:
          statusString = resources.getString(R.string.item_cwallet_reward_status_paid, commonDateString);
          break;
        case PENDING_VALIDATION:
          statusString = resources.getString(R.string.item_cwallet_reward_status_pending_validation);
          break;
        case REFUSED:
          statusString = resources.getString(R.string.item_cwallet_reward_status_refused, commonDateString);
          break;
        case PENDING_SUBMISSION: {
          final int remainingDays = getRemainingDays(reward);
          statusString = resources.getQuantityString(R.plurals.item_cwallet_reward_status_pending_submission, remainingDays, remainingDays);
          break;
        }
        case REJECTED:
          statusString = resources.getString(R.string.item_cwallet_reward_status_rejected, commonDateString);
          break;
      }
    }

    // Status strings are parsed as HTML, so markup in the resources is rendered.
    statusView.setText(HtmlHelper.fromHtml(statusString));
    // Grey is kept for a null status and for ACTIVATED and PENDING_SUBMISSION, which the color
    // switch does not list.
    int statusColorResId = R.color.cwallet_reward_grey;

    if (reward.status != null) {
      switch (reward.status) {
        case VALIDATED:
        case TO_BE_PAID:
        case PAID:
          statusColorResId = R.color.cwallet_reward_green;
          break;
        case PENDING_VALIDATION:
          statusColorResId = R.color.cwallet_reward_orange;
          break;
        case REFUSED:
        case REJECTED:
          statusColorResId = R.color.cwallet_reward_red;
          break;
      }
    }

    statusView.setTextColor(ContextCompat.getColor(getContext(), statusColorResId));

    amountView.setText(resources.getString(R.string.negative_monetary_value_format, reward.amount));
  }

  /**
   * Whole days left before expiredAt, with any partial day counted as a full day. It returns 0
   * when there is no expiry date or the date has passed. Example: 36 hours left is 129600000 ms;
   * 129600000 / 86400000 = 1, plus 1 gives 2. Exactly 0 ms left gives 1.
   */
  private int getRemainingDays(final Reward reward) {
    int remainingDays = 0;
    final Date expiredAt = reward.expiredAt;

    if (expiredAt != null) {
      final long remainingTime = expiredAt.getTime() - System.currentTimeMillis();

      if (remainingTime >= 0) {
        remainingDays = (int) (remainingTime / DateUtils.DAY_IN_MILLIS) + 1;
      }
    }

    return remainingDays;
  }

  /**
   * Only read for the ACTIVATED status, to choose between two sets of plural strings.
   */
  public enum Mode {
    RECEIPT,
    LOAD_TO_CARD,
  }
}

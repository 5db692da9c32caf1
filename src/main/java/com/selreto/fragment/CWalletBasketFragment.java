/*
 * Shows one retailer's C-wallet basket as a list: a header summarising what the user can do with
 * their rewards, followed by one row per reward. The retailer arrives as Moshi JSON in the
 * fragment arguments, and onResume reloads both the reward list and the retailer from the API.
 * Both results land in the fields `retailer` and `rewards`. CWalletBasketAdapter reads those
 * fields on every bind, so each update only has to replace the field data and call
 * notifyDataSetChanged. Header buttons and reward delete buttons call back into the fragment
 * through small listener interfaces, and the fragment then starts the cashback or loyalty card
 * activities or deletes the reward.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selreto.activity.CWalletCashbackActivity;
import com.selreto.activity.CWalletLoyaltyCardActivity;
import com.selreto.activity.CWalletLoyaltyCardCreateActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.api.model.cwallet.Reward;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.item.CWalletRewardItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.CWalletRewardHelper;
import com.selreto.util.EmptyLoadingView;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;
import com.selreto.util.TutorialManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CWalletBasketFragment extends SelretoListFragment {

    /**
     * Starts as the copy decoded from the arguments and is replaced by the matching entry from
     * refreshRetailer, so the header and row mode follow the latest loyalty card state.
     */
    private Retailer retailer;
    private CWalletRewardHelper rewardHelper;
    /**
     * One list instance for the fragment's lifetime that the adapter reads directly; updates
     * change its contents in place rather than reassigning it.
     */
    private List<Reward> rewards;
    private CWalletBasketAdapter adapter;

    /**
     * Builds the arguments onCreate expects: the retailer encoded as JSON under the key
     * "retailer".
     */
    public static Bundle createArguments(Context context, Retailer retailer) {
        Bundle arguments = new Bundle();
        arguments.putString("retailer", Selreto.get(context).getMoshi().adapter(Retailer.class).toJson(retailer));
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing or undecodable retailer JSON ends in a RuntimeException, because nothing in this
        // fragment can work without a retailer.
        final String retailerString = getArguments().getString("retailer");
        if (retailerString == null) {
            throw new RuntimeException("Retailer is null");
        }
        try {
            retailer = getSelreto().getMoshi().adapter(Retailer.class).fromJson(retailerString);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Starts empty, so until the first API result the adapter reports zero rows in both
        // sections.
        rewards = new ArrayList<>();
        rewardHelper = new CWalletRewardHelper(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Resources res = getResources();

        final ListView listView = getListView();
        // Transparent dividers with a fixed height turn the divider into plain vertical spacing
        // between cards.
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        final int padding = res.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(padding, padding, padding, padding);
        // With clipping off, rows scroll through the padding instead of being cut off at its inner
        // edge.
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDrawSelectorOnTop(true);

        adapter = new CWalletBasketAdapter();
        setListAdapter(adapter);

        final EmptyLoadingView emptyLoadingView = getEmptyLoadingView();
        emptyLoadingView.setEmptyImage(R.drawable.img_empty_cwallet_basket);
        emptyLoadingView.setEmptyMessage(R.string.fragment_cwallet_basket_empty);

        // A null saved state means a first creation, so the tutorial check does not run again
        // after a configuration change.
        if (savedInstanceState == null) {
            tryShowTutorialLoyaltyCard();
        }
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        };
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {

            // Request code 0 is the one tryShowTutorialLoyaltyCard passes to showOnceForResult.
            case 0:
                onShowTutorialLoyaltyCardResult(resultCode);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "C-wallet – Basket");
        // Reloading on every resume picks up changes made in the activities this screen starts,
        // such as a newly created loyalty card or a deleted reward.
        refresh();
        refreshRetailer();
    }

    private void tryShowTutorialLoyaltyCard() {
        // The tutorial is only relevant to partner retailers where the user has no loyalty card
        // yet (loyaltyCardRef of 0).
        if (!retailer.partner || retailer.loyaltyCardRef != 0) {
            return;
        }
        final TutorialManager.Tutorial tutorial = new TutorialManager.Tutorial();
        tutorial.name = "cwallet_loyalty_card";
        tutorial.buttonResId = R.string.tutorial_cwallet_loyalty_card_button;
        tutorial.pages = new ArrayList<>();

        final TutorialManager.Page page1 = new TutorialManager.Page();
        page1.titleResId = R.string.tutorial_cwallet_loyalty_card_1_title;
        page1.imageResId = R.drawable.img_tutorial_cwallet_loyalty_card_1;
        page1.messageResId = R.string.tutorial_cwallet_loyalty_card_1_message;
        tutorial.pages.add(page1);

        final TutorialManager.Page page2 = new TutorialManager.Page();
        page2.titleResId = R.string.tutorial_cwallet_loyalty_card_2_title;
        page2.imageResId = R.drawable.img_tutorial_cwallet_loyalty_card_2;
        page2.messageResId = R.string.tutorial_cwallet_loyalty_card_2_message;
        tutorial.pages.add(page2);

        final TutorialManager.Page page3 = new TutorialManager.Page();
        page3.titleResId = R.string.tutorial_cwallet_loyalty_card_3_title;
        page3.imageResId = R.drawable.img_tutorial_cwallet_loyalty_card_3;
        page3.messageResId = R.string.tutorial_cwallet_loyalty_card_3_message;
        tutorial.pages.add(page3);

        // The result comes back through onActivityResult with request code 0.
        getSelreto().getTutorialManager().showOnceForResult(this, tutorial, 0);
    }

    private void onShowTutorialLoyaltyCardResult(final int resultCode) {
        // Only an OK result from the tutorial leads straight to loyalty card creation; any other
        // result does nothing.
        if (resultCode == Activity.RESULT_OK) {
            createLoyaltyCard();
        }
    }

    private void refresh() {
        // The spinner is switched off in the callback before the result is examined, so it stops
        // whether or not the call succeeded.
        setRefreshing(true);
        final Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        // Requests cwallet/basket/rewards filtered to this retailer, for example ?retailer=42 when
        // retailer.id is 42.
        callBuilder.url().addPathSegment("cwallet").addPathSegment("basket").addPathSegment("rewards").addQueryParameter("retailer", Long.toString(retailer.id));
        callBuilder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Reward.ListResult>() {
            @Override
            protected void onResult(final Api.Result<Reward.ListResult> result) {
                setRefreshing(false);
                onApiResult(result);
            }
        });
    }

    private void onApiResult(final Api.Result<Reward.ListResult> result) {
        // When the helper reports it handled an error, the previous list stays on screen
        // unchanged.
        if (CWalletApiErrorHelper.handle(getContext(), result)) {
            return;
        }
        // Clearing and refilling the shared list, instead of assigning a new one, keeps the
        // adapter reading the same object.
        rewards.clear();
        rewards.addAll(result.data.rewards);
        adapter.notifyDataSetChanged();
    }

    private void refreshRetailer() {
        final Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        // Fetches every retailer with no filter; onApiResultRetailer picks out the one with this
        // fragment's id.
        callBuilder.url().addPathSegment("cwallet").addPathSegment("retailers");
        callBuilder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Retailer.ListResult>() {
            @Override
            protected void onResult(final Api.Result<Retailer.ListResult> result) {
                // A call with no data leaves the current retailer in place, without any error
                // handling.
                if (result.data != null) {
                    onApiResultRetailer(result.data);
                }
            }
        });
    }

    private void onApiResultRetailer(final Retailer.ListResult result) {
        final List<Retailer> retailers = new ArrayList<>();
        retailers.addAll(result.retailers);

        // The id is read before the loop because the loop variable shadows the field name; inside
        // the loop, `retailer` means the list entry.
        final long retailerId = retailer.id;
        for (final Retailer retailer : retailers) {
            if (retailer.id == retailerId) {
                this.retailer = retailer;
                // The header texts and the row mode both depend on the retailer, so visible rows
                // are rebound after the swap.
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The main button opens the existing loyalty card if there is one, otherwise it starts
     * cashback; onHeaderAlternativeLinkClicked offers the opposite choice.
     */
    private void onHeaderButtonClicked() {
        if (retailer.loyaltyCardRef != 0) {
            openLoyaltyCard();
        } else {
            startCashback();
        }
    }

    private void onHeaderAlternativeLinkClicked() {
        // With a card, the alternative is cashback; without one, it is creating a card, which
        // HeaderItem only offers to partner retailers.
        if (retailer.loyaltyCardRef != 0) {
            startCashback();
        } else {
            createLoyaltyCard();
        }
    }

    private void startCashback() {
        startActivity(CWalletCashbackActivity.createIntent(getContext(), retailer));
    }

    private void openLoyaltyCard() {
        startActivity(CWalletLoyaltyCardActivity.createIntent(getContext(), retailer));
    }

    private void createLoyaltyCard() {
        startActivity(CWalletLoyaltyCardCreateActivity.createIntent(getContext(), retailer));
    }

    private void onRewardDeleteClick(final Reward reward) {
        rewardHelper.delete(reward.id, "C-wallet – Basket", new CWalletRewardHelper.CallbackDelete() {
            @Override
            public void onCWalletRewardDeleted() {
                onRewardDeleted(reward);
            }
        });
    }

    private void onRewardDeleted(final Reward reward) {
        // The reward is removed locally at once for feedback, then refresh reloads the list from
        // the server to reconcile; remove relies on Reward equality.
        rewards.remove(reward);
        adapter.notifyDataSetChanged();
        refresh();
    }

    /**
     * A reward row whose action icon is a delete button that reports the bound reward to its
     * listener.
     */
    private static class RewardItem extends CWalletRewardItem {

        public interface OnDeleteClickListener {
            void onRewardDeleteClick(Reward reward);
        }

        private Reward reward;
        private final OnDeleteClickListener onDeleteClickListener;

        public RewardItem(final Context context, final ViewGroup parent, final OnDeleteClickListener onDeleteClickListener) {
            super(context, parent);

            this.onDeleteClickListener = onDeleteClickListener;

            actionView.setImageResource(R.drawable.ic_cwallet_reward_delete);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onDeleteClick();
                }
            });
        }

        @Override
        public void update(final Reward reward, final Mode mode) {
            super.update(reward, mode);
            // Rows are recycled, so the current reward is stored on each bind and the click
            // handler reports this one, not the reward the view was created for.
            this.reward = reward;
            // Rewards the helper considers not deletable get no delete icon.
            actionView.setVisibility(CWalletRewardHelper.isDeletable(reward) ? View.VISIBLE : View.GONE);
        }

        private void onDeleteClick() {
            onDeleteClickListener.onRewardDeleteClick(reward);
        }
    }

    /**
     * The first row of the list: a message, an optional main button, an optional alternative text
     * with a link, and the total basket amount.
     */
    private static class HeaderItem extends AdapterItem {

        public interface Listener {
            void onBasketHeaderButtonClicked();
            void onBasketHeaderAlternativeLinkClick();
        }

        private final Listener listener;
        private final TextView messageView;
        private final Button buttonView;
        private final TextView alternativeView;
        private final TextView alternativeLinkView;
        private final TextView amountView;

        public HeaderItem(final Context context, final ViewGroup parent, final Listener listener) {
            super(context, R.layout.item_cwallet_basket_header, parent);

            this.listener = listener;

            messageView = (TextView) findViewById(R.id.message);
            buttonView = (Button) findViewById(R.id.button);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onBasketHeaderButtonClicked();
                }
            });
            alternativeView = (TextView) findViewById(R.id.alternative);
            alternativeLinkView = (TextView) findViewById(R.id.alternative_link);
            alternativeLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onBasketHeaderAlternativeLinkClick();
                }
            });
            amountView = (TextView) findViewById(R.id.amount);
        }

        /**
         * With an available reward and a card, it offers load-to-card with cashback as the
         * alternative. With an available reward and no card, it offers cashback, plus load-to-card
         * only for partners. Without an available reward, it shows only a message asking to add an
         * offer.
         */
        public void update(final Retailer retailer, final List<Reward> rewards) {
            final Resources res = getContext().getResources();

            final boolean hasLoyaltyCard = retailer.loyaltyCardRef != 0;
            final String message;
            String button = null;
            String alternative = null;
            String alternativeLink = null;
            if (hasAvailableReward(rewards)) {
                if (hasLoyaltyCard) {
                    message = res.getString(R.string.item_cwallet_basket_header_message_load_to_card_start);
                    button = res.getString(R.string.item_cwallet_basket_header_button_load_to_card);
                    alternative = res.getString(R.string.item_cwallet_basket_header_alternative_cashback);
                    alternativeLink = res.getString(R.string.item_cwallet_basket_header_alternative_cashback_link);
                } else {
                    message = res.getString(R.string.item_cwallet_basket_header_message_cashback_start);
                    button = res.getString(R.string.item_cwallet_basket_header_button_cashback);
                    if (retailer.partner) {
                        alternative = res.getString(R.string.item_cwallet_basket_header_alternative_load_to_card);
                        alternativeLink = res.getString(R.string.item_cwallet_basket_header_alternative_load_to_card_link);
                    }
                }
            } else {
                if (hasLoyaltyCard) {
                    message = res.getString(R.string.item_cwallet_basket_header_message_load_to_card_add_offer);
                } else {
                    message = res.getString(R.string.item_cwallet_basket_header_message_cashback_add_offer);
                }
            }
            messageView.setText(message);

            // Views whose text stayed null are hidden, so `null` is how each branch above says
            // "not shown".
            buttonView.setText(button);
            buttonView.setVisibility(button != null ? View.VISIBLE : View.GONE);

            alternativeView.setText(alternative);
            alternativeView.setVisibility(alternative != null ? View.VISIBLE : View.GONE);

            alternativeLinkView.setText(alternativeLink);
            alternativeLinkView.setVisibility(alternativeLink != null ? View.VISIBLE : View.GONE);

            final double amount = getAmount(rewards);
            amountView.setText(res.getString(R.string.monetary_value_format, amount));
        }

        /**
         * Only ACTIVATED and PENDING_SUBMISSION count as available; a PENDING_VALIDATION reward
         * adds to the amount but does not make the buttons appear.
         */
        private boolean hasAvailableReward(final List<Reward> rewards) {
            for (final Reward reward : rewards) {
                final Reward.Status status = reward.status;
                if (status == Reward.Status.ACTIVATED || status == Reward.Status.PENDING_SUBMISSION) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sums in whole cents so binary fractions do not pile up: 1.10 and 2.20 become 110 + 220 =
         * 330 cents, returned as 3.30.
         */
        private double getAmount(final List<Reward> rewards) {
            int amount = 0;
            for (final Reward reward : rewards) {
                final Reward.Status status = reward.status;
                if (status == Reward.Status.ACTIVATED || status == Reward.Status.PENDING_VALIDATION || status == Reward.Status.PENDING_SUBMISSION) {
                    // Statuses not listed here, whatever the enum holds besides these three, add
                    // nothing to the total.
                    amount += (int) Math.round(reward.amount * 100.0);
                }
            }
            return amount / 100.0;
        }
    }

    /**
     * Section 0 holds the header and section 1 holds one row per reward, both built from the
     * fragment's fields.
     */
    private class CWalletBasketAdapter extends SectionListAdapter {

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getRowCount(final int section) {
            switch (section) {
                case 0:
                    // The header appears only when there is at least one reward, so an empty
                    // basket yields zero rows overall.
                    return rewards.isEmpty() ? 0 : 1;
                case 1:
                    return rewards.size();
                default:
                    return 0;
            }
        }

        @Override
        public boolean isEnabled(final int section, final int row) {
            switch (section) {
                case 0:
                    // The header row is not selectable; only reward rows are enabled.
                    return false;
                default:
                    return true;
            }
        }

        @Override
        public View getView(final int section, final int row, View view, final ViewGroup parent) {
            switch (section) {
                case 0:
                    view = getViewHeader(view, parent);
                    break;
                case 1:
                    view = getViewReward(row, view, parent);
                    break;
                // Unknown sections return the passed view unchanged, which cannot happen while
                // getSectionCount is 2.
                default:
                    break;
            }
            return view;
        }

        private View getViewHeader(View view, final ViewGroup parent) {
            final HeaderItem header;
            // A null view means nothing to recycle: a new item is built with listeners that
            // forward to the fragment. Otherwise the item attached to the recycled view is reused.
            if (view == null) {
                header = new HeaderItem(getContext(), parent, new HeaderItem.Listener() {
                    @Override
                    public void onBasketHeaderButtonClicked() {
                        CWalletBasketFragment.this.onHeaderButtonClicked();
                    }

                    @Override
                    public void onBasketHeaderAlternativeLinkClick() {
                        CWalletBasketFragment.this.onHeaderAlternativeLinkClicked();
                    }
                });
                view = header.getView();
            } else {
                header = AdapterItem.getItem(view);
            }
            // Every bind rebuilds the header from the current retailer and reward list, which is
            // what makes notifyDataSetChanged enough after either refresh.
            header.update(retailer, rewards);
            return view;
        }

        private View getViewReward(final int row, View view, final ViewGroup parent) {
            final RewardItem rewardItem;
            if (view == null) {
                rewardItem = new RewardItem(getContext(), parent, new RewardItem.OnDeleteClickListener() {
                    @Override
                    public void onRewardDeleteClick(final Reward reward) {
                        CWalletBasketFragment.this.onRewardDeleteClick(reward);
                    }
                });
                view = rewardItem.getView();
            } else {
                rewardItem = AdapterItem.getItem(view);
            }
            // Rows show load-to-card mode when the retailer has a loyalty card and receipt mode
            // otherwise, matching the header's main action.
            final CWalletRewardItem.Mode mode = retailer.loyaltyCardRef != 0 ? CWalletRewardItem.Mode.LOAD_TO_CARD : CWalletRewardItem.Mode.RECEIPT;
            rewardItem.update(rewards.get(row), mode);
            return view;
        }
    }
}

/*
 * Lists a retailer's offers in a grid, optionally filtered to one category, and lets the user add
 * or remove each offer as a reward. The retailer and the optional category arrive as JSON in the
 * arguments. onResume fetches cwallet/offers with retailer and category query parameters, refills
 * offers, redraws the grid and rebuilds the menu. The offers list is shared by the adapter, the
 * basket counter in the menu and the click handlers. The add and remove callbacks first patch the
 * tapped offer's reward locally and redraw, then refresh again from the server.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selreto.activity.CWalletBasketActivity;
import com.selreto.activity.CWalletOfferActivity;
import com.selreto.activity.CWalletOfferCategoriesActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Category;
import com.selreto.api.model.cwallet.Offer;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.api.model.cwallet.Reward;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoGridFragment;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;
import com.selreto.util.CWalletAccountLinkHelper;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.CWalletRewardHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CWalletOffersFragment extends SelretoGridFragment {

    /**
     * Stores only the retailer; with no "category" key the screen shows every offer of that
     * retailer.
     */
    public static Bundle createArguments(Context context, Retailer retailer) {
        Bundle arguments = new Bundle();

        Selreto selreto = Selreto.get(context);
        Moshi moshi = selreto.getMoshi();

        arguments.putString("retailer", moshi.adapter(Retailer.class)
                                             .toJson(retailer));

        return arguments;
    }

    /**
     * Builds on the retailer-only bundle and adds the category, which turns on the category query
     * parameter and hides the categories menu item.
     */
    public static Bundle createArguments(Context context, Retailer retailer, Category category) {
        Bundle arguments = createArguments(context, retailer);

        Selreto selreto = Selreto.get(context);
        Moshi moshi = selreto.getMoshi();

        arguments.putString("category", moshi.adapter(Category.class)
                                             .toJson(category));

        return arguments;
    }

    private CWalletAccountLinkHelper accountLinkHelper;
    private CWalletRewardHelper rewardHelper;
    private Retailer retailer;
    private Category category;
    /**
     * Backing list for the grid, which has a single section. A row index is an index into this
     * list, and a reward on an entry marks that offer as added.
     */
    private List<Offer> offers;

    private CWalletOffersAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else runs, because the adapter, the menu and hasReward all
        // iterate it, even before the first response.
        offers = new ArrayList<>();

        Bundle arguments = getArguments();
        Moshi moshi = getSelreto().getMoshi();

        try {
            String retailerJsonString = arguments.getString("retailer");
            if (retailerJsonString == null) {
                throw new RuntimeException("Retailer is null");
            }
            retailer = moshi.adapter(Retailer.class)
                            .fromJson(retailerJsonString);

            // The category is optional; it stays null when the key is absent or holds null, which
            // means an unfiltered list.
            if (arguments.containsKey("category")) {
                String categoryJsonString = arguments.getString("category");
                if (categoryJsonString != null) {
                    category = moshi.adapter(Category.class)
                                    .fromJson(categoryJsonString);
                }
            }
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        accountLinkHelper = new CWalletAccountLinkHelper(getContext());
        rewardHelper = new CWalletRewardHelper(getContext(), accountLinkHelper);

        // Needed so that onCreateOptionsMenu is called for the categories and basket items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridView gridView = getGridView();
        Resources resources = getResources();

        // The column count comes from an integer resource, so it can differ by screen
        // configuration. With clipToPadding off, items scroll through the padded border instead of
        // being cut at it.
        gridView.setNumColumns(resources.getInteger(R.integer.item_block_simple_grid_horizontal_count));
        int padding = resources.getDimensionPixelSize(R.dimen.screen_border);
        gridView.setPadding(padding, padding, padding, padding);
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_horizontal));
        gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        gridView.setDrawSelectorOnTop(true);

        adapter = new CWalletOffersAdapter();
        setGridAdapter(adapter);
        getEmptyLoadingView().setEmptyMessage(R.string.fragment_cwallet_offers_empty);

        // The adapter is also the click listener; it turns the grid position into a section and
        // row for onItemClick.
        gridView.setOnItemClickListener(adapter);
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
    public void onResume() {
        super.onResume();

        // The screen name sent differs with and without a category filter; see getAnalyticsName.
        getSelreto().getAnalyticsHelper()
                  .sendScreenView(getActivity(), getAnalyticsName());

        refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_cwallet_offers, menu);

        final MenuItem categoriesItem = menu.findItem(R.id.categories);
        ActionBarIconColorHelper.setColor(categoriesItem, getContext());
        // Categories can only be picked from the unfiltered list; once a category is set the item
        // is hidden.
        categoriesItem.setVisible(category == null);

        final MenuItem basketItem = menu.findItem(R.id.basket);
        ActionBarIconColorHelper.setColor(basketItem, getContext());
        // When at least one offer has a reward, the basket's custom action view shows the count.
        // Taps on that view are routed through performIdentifierAction so they reach
        // onOptionsItemSelected like a plain item tap, and a long press shows the item title as a
        // toast below the view. With no rewards the custom view is removed and a plain menu item
        // is shown instead.
        if (hasReward()) {
            View actionView = basketItem.getActionView();

            TextView countTextView = (TextView) actionView.findViewById(R.id.notif_count_textview);
            // Counts across the loaded list; for example, 3 rewarded offers among 10 show "3",
            // formatted with the default locale.
            countTextView.setText(String.format(Locale.getDefault(), "%d", rewardsCount()));

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.performIdentifierAction(basketItem.getItemId(), 0);
                }
            });
            actionView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast toast = Toast.makeText(getContext(), basketItem.getTitle(), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, view.getRight(), view.getBottom());
                    toast.show();
                    return true;
                }
            });
        } else {
            MenuItemCompat.setActionView(basketItem, null);
        }
    }

    /**
     * Gives the same answer as rewardsCount() > 0 but stops at the first rewarded offer.
     */
    private boolean hasReward() {
        for (Offer offer : offers) {
            if (offer.reward != null) {
                return true;
            }
        }
        return false;
    }

    private int rewardsCount() {
        int rewardsCount = 0;
        for (Offer offer : offers) {
            if (offer.reward != null) {
                rewardsCount++;
            }
        }
        return rewardsCount;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Returns true only for the two items handled here; any other item goes to the superclass.
        if (itemId == R.id.categories) {
            openCategories();
        } else if (itemId == R.id.basket) {
            openBasket();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void openCategories() {
        Intent intent = CWalletOfferCategoriesActivity.createIntent(getContext(), retailer);
        startActivity(intent);
    }

    private void openBasket() {
        // The basket is opened only from the callback for a linked account.
        accountLinkHelper.check(new CWalletAccountLinkHelper.Callback() {
            @Override
            public void onCWalletAccountLinked() {
                Intent intent = CWalletBasketActivity.createIntent(getContext(), retailer);
                startActivity(intent);
            }
        });
    }

    private void refresh() {
        setRefreshing(true);

        Api.Call.Builder builder = getSelreto().getApi()
                                             .newCallBuilder();

        // With retailer 7 and category 3, the request is cwallet/offers?retailer=7&category=3.
        // Without a category, only the retailer parameter is sent.
        builder.url()
               .addPathSegment("cwallet")
               .addPathSegment("offers")
               .addQueryParameter("retailer", Long.toString(retailer.id));
        if (category != null) {
            builder.url()
                   .addQueryParameter("category", Long.toString(category.id));
        }

        builder.tag(this)
               .expectedStatusCode(200)
               .build()
               .execute(new Api.Callback<Offer.ListResult>() {
                   @Override
                   protected void onResult(Api.Result<Offer.ListResult> result) {
                       setRefreshing(false);
                       onApiResult(result);
                   }
               });
    }

    /**
     * On success the list is cleared and refilled in place, and the menu is invalidated so the
     * basket badge matches the new rewards. If handle reports an error, the previous list and menu
     * stay as they were.
     */
    private void onApiResult(Api.Result<Offer.ListResult> result) {
        if (!CWalletApiErrorHelper.handle(getContext(), result)) {
            offers.clear();
            offers.addAll(result.data.offers);
            adapter.notifyDataSetChanged();
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void onOfferClick(int position) {
        // The position equals the row index because there is one section; the detail screen
        // receives the offer and retailer as JSON arguments.
        Offer offer = offers.get(position);
        startActivity(CWalletOfferActivity.createIntent(getContext(), offer, retailer));
    }

    /**
     * The same rule as the detail screen: add when there is no reward, remove when it is
     * deletable, otherwise show the pending message.
     */
    private void onOfferActionClick(Offer offer) {
        if (offer.reward != null) {
            Reward reward = offer.reward;
            if (CWalletRewardHelper.isDeletable(reward)) {
                removeOffer(offer, reward);
            } else {
                Toast.makeText(getContext(), R.string.fragment_cwallet_offers_message_pending_validation, Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            addOffer(offer);
        }
    }

    private void addOffer(final Offer offer) {
        rewardHelper.create(offer.id, retailer.id, offer.title, "C-wallet - Offer list",
                            new CWalletRewardHelper.CallbackCreate() {
                                @Override
                                public void onCWalletRewardCreated(Reward reward) {
                                    onOfferAdded(offer, reward);
                                }
                            });
    }

    private void onOfferAdded(Offer offer, Reward reward) {
        // The offer is the instance held in offers, so setting its reward changes the icon of its
        // row right away. The menu is rebuilt for the new count, and refresh then reloads the list
        // from the server.
        offer.reward = reward;

        adapter.notifyDataSetChanged();

        getActivity().supportInvalidateOptionsMenu();

        refresh();
    }

    /**
     * offer is final so the delete callback can clear the reward on the same instance that the
     * grid shows.
     */
    private void removeOffer(final Offer offer, Reward reward) {
        long rewardId = reward.id;
        rewardHelper.delete(rewardId, "C-wallet - Offer list",
                            new CWalletRewardHelper.CallbackDelete() {
                                @Override
                                public void onCWalletRewardDeleted() {
                                    onOfferRemoved(offer);
                                }
                            });
    }

    private void onOfferRemoved(Offer offer) {
        // Mirrors onOfferAdded: the row and badge are cleared locally first, then the list is
        // reloaded.
        offer.reward = null;

        adapter.notifyDataSetChanged();

        getActivity().supportInvalidateOptionsMenu();

        refresh();
    }

    private String getAnalyticsName() {
        return category != null ?
               "C-wallet - Offer list with category" :
               "C-wallet - Offer list";
    }

    /**
     * Exposes offers as a single section; the default branches only pass through the recycled view
     * or the superclass handling.
     */
    private class CWalletOffersAdapter extends SectionListAdapter {

        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getRowCount(int section) {
            return offers.size();
        }

        @Override
        public View getView(int section, int row, View convertView, ViewGroup parent) {
            switch (section) {
                case 0:
                    return getViewOffer(row, convertView, parent);

                default:
                    return convertView;
            }
        }

        private View getViewOffer(int position,
                                  View convertView,
                                  ViewGroup parent) {
            final OfferItem offerItem;
            // A recycled view carries its OfferItem, which AdapterItem.getItem returns. A new item
            // gets a listener that forwards action taps to the fragment. Every call rebinds the
            // item to the offer at this position.
            if (convertView != null) {
                offerItem = AdapterItem.getItem(convertView);
            } else {
                offerItem = new OfferItem(getContext(),
                                          parent,
                                          new OfferItem.OnActionClickListener() {
                                              @Override
                                              public void onOfferActionClick(Offer offer) {
                                                  CWalletOffersFragment.this.onOfferActionClick(offer);
                                              }
                                          });
                convertView = offerItem.getView();
            }

            offerItem.update(offers.get(position));

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            switch (section) {
                case 0: {
                    onOfferClick(row);
                    break;
                }

                default: {
                    super.onItemClick(parent, view, section, row, id);
                    break;
                }
            }
        }
    }

    /**
     * Holds one grid cell's views and the offer it last displayed, so after recycling the action
     * button reports the offer currently shown rather than the one first bound.
     */
    private static class OfferItem extends AdapterItem {

        public interface OnActionClickListener {
            void onOfferActionClick(Offer offer);
        }

        private final OnActionClickListener onActionClickListener;

        private final AsyncImageView imageView;
        private final TextView titleView;
        private final TextView discountValueView;
        private final ImageView actionView;

        private Offer offer;

        public OfferItem(Context context,
                         ViewGroup parent,
                         OnActionClickListener onActionClickListener) {
            super(context, R.layout.item_cwallet_offer, parent);

            this.onActionClickListener = onActionClickListener;

            titleView = (TextView) findViewById(R.id.title);
            imageView = (AsyncImageView) findViewById(R.id.image);
            discountValueView = (TextView) findViewById(R.id.discount_value);
            actionView = (ImageView) findViewById(R.id.action);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick();
                }
            });
        }

        @Override
        public void onViewMovedToScrapHeap() {
            super.onViewMovedToScrapHeap();

            imageView.setImageAsync(null);
        }

        public void update(Offer offer) {
            this.offer = offer;

            titleView.setText(offer.title);

            // The grid uses pictureUrl, while the detail screen uses pictureIntUrlIphone; a null
            // URL clears the image.
            String pictureUrl = offer.pictureUrl != null ? offer.pictureUrl.toString() : null;
            imageView.setImageAsync(pictureUrl);

            String discountValueString = getContext().getResources().getString(
                    R.string.negative_monetary_value_format, offer.discountValue);
            discountValueView.setText(discountValueString);

            // The icon follows the same three-way rule as onOfferActionClick, so it matches the
            // action a tap will take.
            int actionImageRes;
            if (offer.reward != null) {
                if (CWalletRewardHelper.isDeletable(offer.reward)) {
                    actionImageRes = R.drawable.ic_cwallet_offer_remove;
                } else {
                    actionImageRes = R.drawable.ic_cwallet_offer_pending;
                }
            } else {
                actionImageRes = R.drawable.ic_cwallet_offer_add;
            }
            actionView.setImageResource(actionImageRes);
        }

        private void onActionClick() {
            onActionClickListener.onOfferActionClick(offer);
        }
    }
}

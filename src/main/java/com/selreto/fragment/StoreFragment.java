/*
 * Extends the shared store detail screen with a paged list of the store's offers; sections 1, 2
 * and 3 hold a header, one row per loaded offer and a loading row, and other sections come from
 * the base adapter. refresh() reloads the store through the base class and reloads offers from
 * offset 0. When the loading row is drawn with no request pending, the next page is requested from
 * the number of offers already held. Each page result extends offers and sets offerTotalCount,
 * which decides whether the loading row still shows.
 */
package com.selreto.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selreto.activity.OfferActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Offer;
import com.selreto.client.R;
import com.selreto.item.OfferItem;
import com.selreto.item.StoreSectionTitleItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class StoreFragment extends AbstractStoreFragment {
    
    // model

    private boolean isLoadingOffers;
    /**
     * Offers loaded so far, in page order; refreshOffers replaces them and loadMoreOffers appends
     * to them.
     */
    private List<Offer> offers;
    /**
     * Total number of offers the server reports for the store; it starts at 0, so no loading row
     * shows before the first result.
     */
    private int offerTotalCount;

    // stores offers adapter

    private class StoreAdapter extends AbstractStoreAdapter {
    
        @Override
        public int getSectionCount() {
            return super.getSectionCount() + 3;
        }

        @Override
        public int getRowCount(int section) {
            int rowCount;
            switch (section) {
                // The header row appears only once at least one offer is loaded.
                case 1:
                    // offers header
                    rowCount = offers.size() > 0 ? 1 : 0;
                    break;
                case 2:
                    // offers
                    rowCount = offers.size();
                    break;
                // The loading row shows while fewer offers are held than the total: with
                // offerTotalCount 45 and 20 offers it shows, and once 45 are held it is gone.
                case 3:
                    // offers load more
                    rowCount = offers.size() >= offerTotalCount ? 0 : 1;
                    break;
                default:
                    rowCount = super.getRowCount(section);
                    break;
            }
            return rowCount;
        }

        @Override
        public View getView(int section, int row, View convertView, ViewGroup parent) {
            switch (section) {
                case 1:
                    // offers header
                    convertView = getViewStoreOffersTitle(convertView, parent);
                    break;
                case 2:
                    // offers
                    convertView = getViewOffer(row, convertView, parent);
                    break;
                case 3:
                    // offers load more
                    convertView = getViewLoadMoreOffers(convertView, parent);
                    break;
                default:
                    convertView = super.getView(section, row, convertView, parent);
                    break;
            }
            return convertView;
        }
        
        // get view
        
        private View getViewStoreOffersTitle(View convertView, ViewGroup parent) {
            StoreSectionTitleItem storeSectionTitleItem;
            if (convertView == null) {
                storeSectionTitleItem = new StoreSectionTitleItem(getContext(), parent);
                convertView = storeSectionTitleItem.getView();
            } else {
                // getItem recovers the item already attached to a reused view.
                storeSectionTitleItem = AdapterItem.getItem(convertView);
            }
            storeSectionTitleItem.update(getResources().getString(R.string.fragment_store_offers_title));
            return convertView;
        }
        
        private View getViewOffer(int index, View convertView, ViewGroup parent) {
            OfferItem storeOfferItem;
            if (convertView == null) {
                storeOfferItem = new OfferItem(getContext(), parent);
                convertView = storeOfferItem.getView();
            } else {
                storeOfferItem = AdapterItem.getItem(convertView);
            }
            Offer offer = offers.get(index);
            storeOfferItem.update(offer);
            return convertView;
        }

        private View getViewLoadMoreOffers(View convertView, ViewGroup parent) {
            // The loading view holds no data, so a reused view is returned unchanged.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.view_loading, parent, false);
            }
            // showing the loading row triggers the next page
            if (!isLoadingOffers) {
                // isLoadingOffers stops redraws of the same row from starting a second request for
                // the same offset while one is pending.
                loadMoreOffers();
            }
            return convertView;
        }
        
        // listener

        @Override
        public boolean isEnabled(int section, int row) {
            boolean isEnabled;
            switch (section) {
                case 1:
                case 3:
                    // offers header
                    // offers load more
                    isEnabled = false;
                    break;
                case 2:
                    // offers
                    isEnabled = true;
                    break;
                default:
                    isEnabled = super.isEnabled(section, row);
                    break;
            }
            return isEnabled;
        }
        
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            switch (section) {
                case 2:
                    // offer
                    onOfferClick(row);
                    break;
                default:
                    super.onItemClick(parent, view, section, row, id);
                    break;
            }
        }
    }

    // core

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the base onCreate runs, so anything it triggers sees an empty list and a zero
        // total.
        offers = new ArrayList<Offer>();
        offerTotalCount = 0;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AbstractStoreAdapter createAdapter() {
        return new StoreAdapter();
    }

    // fragment

    @Override
    public void onResume() {
        super.onResume();
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Store - Store details");
    }

    @Override
    protected String getAnalyticsName() {
        return "Store - Store details";
    }
    
    // refresh

    @Override
    protected void buildApiUrlRefreshStore(HttpUrl.Builder urlBuilder) {
        urlBuilder.addPathSegment("stores").addPathSegment(storeId);
    }

    @Override
    protected void refresh() {
        super.refresh();
        // Offers reload from offset 0 alongside the store itself, so the list starts over.
        refreshOffers();
    }

    // refresh offers
    
    private void refreshOffers() {
        loadOffers(0);
    }

    private void loadMoreOffers() {
        // The next page starts at the count already held: with 20 offers loaded, the request
        // carries offset=20.
        loadOffers(offers.size());
    }

    private void loadOffers(final int offset) {
        isLoadingOffers = true;
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url()
                .addPathSegment("stores")
                .addPathSegment(storeId)
                .addPathSegment("offers");
        // The first page is requested without an offset parameter.
        if (offset > 0) {
            builder.url().addQueryParameter("offset", Integer.toString(offset));
        }
        builder
                .tag(this)
                .expectedStatusCode(200)
                .build()
                .execute(new Api.Callback<Offer.ListResult>() {
                    @Override
                    protected void onResult(Api.Result<Offer.ListResult> result) {
                        // Cleared before the result is handled, on success or error, so a later
                        // loading row can request again.
                        isLoadingOffers = false;
                        // Offset 0 marks a full refresh, whose result replaces the list instead of
                        // extending it.
                        onApiResultOffers(result, offset == 0);
                    }
                });
    }

    private void onApiResultOffers(Api.Result<Offer.ListResult> result, boolean clearOffers) {
        // Only a result that ApiErrorHelper did not handle as an error updates the list; on error,
        // offers and the total stay as they were.
        if (!ApiErrorHelper.handle(getContext(), result)) {
            if (clearOffers) {
                offers.clear();
            }
            offers.addAll(result.data.offers);
            offerTotalCount = result.data.totalCount;
            adapter.notifyDataSetChanged();
        }
    }

    // on

    private void onOfferClick(int index) {
        // Opens the offer only once the inherited store is non-null.
        if (store != null) {
            startActivity(OfferActivity.createIntent(getContext(), offers.get(index)));
        }
    }

}

/*
 * Lets the user pick which cashback offers apply to a receipt, starting with the offer from the
 * arguments already selected and locked in. onCreate seeds the selection, onViewCreated builds the
 * list and loads up to 100 offers near the device, and each item click toggles an id in
 * selectedOfferIds before the adapter redraws. The validate button returns the selected ids to the
 * hosting activity as its result and finishes it. The selection survives recreation through the
 * saved instance state, while the offers are fetched again each time the view is created.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.selreto.api.Api;
import com.selreto.api.model.Offer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.item.CashbackOfferItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.SectionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CashbackOffersFragment extends SelretoListFragment implements CashbackOfferItem.Listener {

    private static final String ARG_OFFER_ID = "offer_id";

    private static final String STATE_SELECTED_OFFER_IDS = "selected_offer_ids";

    /**
     * Builds the arguments that onCreate reads; the id given here becomes the fixed offer that
     * starts selected and cannot be unselected.
     */
    public static Bundle createArguments(String offerId) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_OFFER_ID, offerId);
        return arguments;
    }

    private String offerId;
    private List<Offer> offers;
    /**
     * Ids of the checked offers, in the order they were added; this same list is what
     * onValidateClick returns.
     */
    private List<String> selectedOfferIds;

    private CashbackReceiptOffersAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must have been set, for example from createArguments, or getArguments()
        // returns null and this line throws.
        offerId = getArguments().getString(ARG_OFFER_ID);
        offers = new ArrayList<>();
        selectedOfferIds = new ArrayList<>();
        // A restored fragment takes the saved selection as is, and only a fresh one starts with
        // the argument offer selected, so the user's toggles survive rotation.
        if (savedInstanceState != null) {
            List<String> savedSelectedOfferIds = savedInstanceState.getStringArrayList(STATE_SELECTED_OFFER_IDS);
            if (savedSelectedOfferIds != null) {
                selectedOfferIds.addAll(savedSelectedOfferIds);
            }
        } else {
            selectedOfferIds.add(offerId);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cashback_receipt_offers, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button validateView = (Button) view.findViewById(R.id.validate);
        validateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidateClick();
            }
        });

        ListView listView = getListView();
        Resources res = getResources();

        // The adapter reads offers and selectedOfferIds directly, so it must be in place before
        // refresh() delivers results into them.
        adapter = new CashbackReceiptOffersAdapter();
        setListAdapter(adapter);

        // Transparent dividers with a set height act as vertical gaps between cards, and padding
        // with clipToPadding off lets rows scroll under the border.
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        int padding = res.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(padding, padding, padding, padding);
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDrawSelectorOnTop(true);

        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Cashback - Select offers");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copied into a new ArrayList because Bundle.putStringArrayList takes an ArrayList, while
        // the field is declared as List.
        outState.putStringArrayList(STATE_SELECTED_OFFER_IDS, new ArrayList<>(selectedOfferIds));
    }

    /**
     * Asks for offers around the device's current location, capped at 100, and turns off the
     * refresh indicator as soon as any result arrives, success or error.
     */
    private void refresh() {
        setRefreshing(true);

        Location location = getSelreto().getLocationManager().getLocation();

        Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        callBuilder.url()
                .addPathSegment("cashbacks")
                .addPathSegment("receipts")
                .addPathSegment("offers")
                .setQueryParameter("lat", Double.toString(location.getLatitude()))
                .setQueryParameter("lon", Double.toString(location.getLongitude()))
                .setQueryParameter("limit", Integer.toString(100));
        callBuilder
                .tag(this)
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

    private void onApiResult(Api.Result<Offer.ListResult> result) {
        // When handle returns false the result carries data, and its offers are appended to the
        // list rather than replacing it; on true nothing here changes.
        if (!ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            offers.addAll(result.data.offers);
            adapter.notifyDataSetChanged();
        }
    }

    private void onValidateClick() {
        Intent data = new Intent();
        // The caller reads the chosen ids from the "offer_ids" extra; clicks never remove the
        // argument offer, so it stays in this list.
        data.putExtra("offer_ids", new ArrayList<>(selectedOfferIds));
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public void onCashbackReceiptOfferItemClick(String offerId) {
        // The argument offer is ignored so it stays selected, and any other id flips state.
        // Example: with A as the argument and selection [A], clicking B gives [A, B], clicking B
        // again gives [A], and clicking A leaves [A].
        if (!offerId.equals(this.offerId)) {
            if (selectedOfferIds.contains(offerId)) {
                selectedOfferIds.remove(offerId);
            } else {
                selectedOfferIds.add(offerId);
            }
        }
        // Redraws even when nothing changed, so every row shows its checked state from
        // selectedOfferIds.
        adapter.notifyDataSetChanged();
    }

    /**
     * One section whose rows mirror offers; each row's selected flag is looked up in
     * selectedOfferIds when the row is bound.
     */
    private class CashbackReceiptOffersAdapter extends SectionListAdapter {

        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case 0:
                    return offers.size();
                default:
                    return 0;
            }
        }

        @Override
        public View getView(int section, int row, View convertView, ViewGroup parent) {
            switch (section) {
                case 0:
                    convertView = getViewOffer(row, convertView, parent);
                    break;
            }

            // Other sections report zero rows, so returning convertView unchanged only applies to
            // sections that are never drawn.
            return convertView;
        }

        public View getViewOffer(int index, View convertView, ViewGroup parent) {
            CashbackOfferItem item;
            // A new row is built with this fragment as its click listener; a recycled view reuses
            // the item stored with it, and update rebinds both the offer and its selection.
            if (convertView == null) {
                item = new CashbackOfferItem(getContext(), parent, CashbackOffersFragment.this);
                convertView = item.getView();
            } else {
                item = AdapterItem.getItem(convertView);
            }

            Offer offer = offers.get(index);
            boolean selected = selectedOfferIds.contains(offer.id);
            item.update(offer, selected);

            return convertView;
        }

    }

}

/*
 * Shows one offer in detail and lets the user add it as a reward or remove it. The offer and
 * retailer arrive as JSON strings in the arguments built by createArguments, and onCreate parses
 * them back. onResume draws the stored offer with update, then refresh fetches the current offer
 * from the API and redraws it. The reward field decides what the action button says and does: no
 * reward means add, a deletable reward means remove, and any other reward is pending. Add and
 * remove go through the reward helper, whose callbacks set or clear reward and then call update.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selreto.activity.PhotoActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Offer;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.api.model.cwallet.Reward;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.AsyncImageView;
import com.selreto.util.CWalletAccountLinkHelper;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.CWalletRewardHelper;
import com.selreto.util.HtmlTextView;
import com.selreto.util.Selreto;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class CWalletOfferFragment extends SelretoFragment {

    /**
     * Both objects are serialized with the app's shared Moshi instance so they can travel in a
     * Bundle as strings. onCreate reads them back under the same "offer" and "retailer" keys.
     */
    public static Bundle createArguments(Context context, Offer offer, Retailer retailer) {
        Bundle arguments = new Bundle();

        Moshi moshi = Selreto.get(context).getMoshi();

        arguments.putString("offer", moshi.adapter(Offer.class)
                                          .toJson(offer));
        arguments.putString("retailer", moshi.adapter(Retailer.class)
                                             .toJson(retailer));

        return arguments;
    }

    private Retailer retailer;
    private Offer offer;
    /**
     * Taken from the parsed offer in onCreate and afterwards changed only by the add and remove
     * callbacks. A refreshed offer in onApiResult replaces offer but does not reassign this field.
     */
    private Reward reward;

    private CWalletRewardHelper rewardHelper;

    private View pictureContainerView;
    private AsyncImageView pictureView;
    private TextView discountValueView;
    private TextView titleView;
    private View overviewContainerView;
    private HtmlTextView overviewView;
    private View disclaimerContainerView;
    private TextView disclaimerView;

    private Button actionView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Moshi moshi = getSelreto().getMoshi();

        // A missing key fails fast at creation, so every later method can dereference offer and
        // retailer without null checks.
        String offerJsonString = getArguments().getString("offer");
        if (offerJsonString == null) {
            throw new RuntimeException("Offer is null");
        }
        String retailerJsonString = getArguments().getString("retailer");
        if (retailerJsonString == null) {
            throw new RuntimeException("Retailer is null");
        }

        // Moshi's fromJson declares IOException, so it is rethrown unchecked; a malformed argument
        // crashes creation instead of leaving the fields unset.
        try {
            offer = moshi.adapter(Offer.class)
                         .fromJson(offerJsonString);
            reward = offer.reward;
            retailer = moshi.adapter(Retailer.class)
                            .fromJson(retailerJsonString);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Both helpers are built from the fragment's context, so they are created here, once the
        // fragment is attached.
        CWalletAccountLinkHelper accountLinkHelper = new CWalletAccountLinkHelper(getContext());
        rewardHelper = new CWalletRewardHelper(getContext(), accountLinkHelper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cwallet_offer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pictureContainerView = view.findViewById(R.id.picture_container);
        // The picture is looked up inside its container because update shows or hides the
        // container as a whole.
        pictureView = (AsyncImageView) pictureContainerView.findViewById(R.id.picture);
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPictureClick();
            }
        });
        discountValueView = (TextView) view.findViewById(R.id.discount_value);
        titleView = (TextView) view.findViewById(R.id.title);
        overviewContainerView = view.findViewById(R.id.overview_container);
        overviewView = (HtmlTextView) overviewContainerView.findViewById(R.id.overview);
        disclaimerContainerView = view.findViewById(R.id.disclaimer_container);
        disclaimerView = (TextView) disclaimerContainerView.findViewById(R.id.disclaimer);
        actionView = (Button) view.findViewById(R.id.action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionClick();
            }
        });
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

        // update runs first so the offer from the arguments is on screen while the request is in
        // flight. It relies on the views bound in onViewCreated, which have been set before
        // onResume.
        update();
        refresh();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "C-wallet - Offer details");
    }

    /**
     * Requests cwallet/offers/{id} for the current offer; with an id of 42 the path is
     * cwallet/offers/42. The call is tagged with this fragment and expects status 200. The spinner
     * is cleared in the callback whether or not the call succeeded.
     */
    private void refresh() {
        setRefreshing(true);

        Api.Call.Builder builder = getSelreto().getApi()
                                             .newCallBuilder();

        builder.url()
               .addPathSegment("cwallet")
               .addPathSegment("offers")
               .addPathSegment(Long.toString(offer.id));

        builder.tag(this)
               .expectedStatusCode(200)
               .build()
               .execute(new Api.Callback<Offer>() {
                   @Override
                   protected void onResult(Api.Result<Offer> result) {
                       setRefreshing(false);
                       onApiResult(result);
                   }
               });
    }

    private void onApiResult(Api.Result<Offer> result) {
        // handle returns true when it has dealt with an error, so the offer is replaced and
        // redrawn only when it returns false.
        if (!CWalletApiErrorHelper.handle(getContext(), result)) {
            offer = result.data;
            update();
        }
    }

    private void update() {
        // With no picture URL, null is still passed to the image view and the whole container is
        // collapsed with GONE, so no empty space is left.
        String pictureURL = offer.pictureIntUrlIphone != null ?
                            offer.pictureIntUrlIphone.toString() :
                            null;
        pictureView.setImageAsync(pictureURL);
        pictureContainerView.setVisibility(pictureURL != null ? View.VISIBLE : View.GONE);

        titleView.setText(offer.title);

        String discountValueString = getString(R.string.negative_monetary_value_format, offer.discountValue);
        discountValueView.setText(discountValueString);

        overviewView.setText(offer.overview);
        // Only null hides a section; an empty overview or disclaimer string keeps its container
        // visible.
        overviewContainerView.setVisibility(offer.overview != null ? View.VISIBLE : View.GONE);

        disclaimerView.setText(offer.disclaimer);
        disclaimerContainerView.setVisibility(offer.disclaimer != null ? View.VISIBLE : View.GONE);

        // This three-way choice must match onActionClick so that the label always describes what a
        // tap will do.
        int actionStringRes;
        if (reward != null) {
            if (CWalletRewardHelper.isDeletable(reward)) {
                actionStringRes = R.string.fragment_cwallet_offer_action_remove;
            } else {
                actionStringRes = R.string.fragment_cwallet_offer_action_pending;
            }
        } else {
            actionStringRes = R.string.fragment_cwallet_offer_action_add;
        }
        actionView.setText(actionStringRes);
    }

    private void onPictureClick() {
        if (offer.pictureIntUrlIphone != null) {
            Intent intent = PhotoActivity.createIntent(getContext(), offer.pictureIntUrlIphone.toString());
            startActivity(intent);
        }
    }

    /**
     * A reward that is not deletable is pending: a tap only shows a long toast and changes
     * nothing.
     */
    private void onActionClick() {
        if (reward != null) {
            if (CWalletRewardHelper.isDeletable(reward)) {
                removeOffer();
            } else {
                Toast.makeText(getContext(), R.string.fragment_cwallet_offer_message_pending_validation, Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            addOffer();
        }
    }

    private void addOffer() {
        // Passes the same screen label that onResume sends as the screen view. On success the
        // callback stores the new reward and redraws the button as remove or pending.
        rewardHelper.create(offer.id, retailer.id, offer.title, "C-wallet - Offer details",
                            new CWalletRewardHelper.CallbackCreate() {
                                @Override
                                public void onCWalletRewardCreated(Reward reward) {
                                    onOfferAdded(reward);
                                }
                            });
    }

    private void onOfferAdded(Reward reward) {
        this.reward = reward;

        update();
    }

    private void removeOffer() {
        // The id is read before the asynchronous delete, and the callback clears reward so the
        // button returns to add.
        long rewardId = reward.id;
        rewardHelper.delete(rewardId, "C-wallet - Offer details",
                            new CWalletRewardHelper.CallbackDelete() {
                                @Override
                                public void onCWalletRewardDeleted() {
                                    onOfferRemoved();
                                }
                            });
    }

    private void onOfferRemoved() {
        reward = null;

        update();
    }
}

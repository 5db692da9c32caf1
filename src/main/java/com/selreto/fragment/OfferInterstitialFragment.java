/*
 * Shows one offer's interstitial page in a web view loaded from the API URL
 * offers/<id>/interstitial, with a close button that finishes the host activity. The offer id
 * arrives in the arguments built by createArguments and is read in onCreate, before onViewCreated
 * starts the first load; pull-to-refresh reloads the same URL.
 */
package com.selreto.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoWebFragment;

public class OfferInterstitialFragment extends SelretoWebFragment
{
    private String offerId;

    /**
     * Callers pass this bundle as the fragment's arguments; onCreate reads "offer_id" back from
     * it.
     */
    public static Bundle createArguments(String offerId)
    {
        Bundle arguments = new Bundle();
        arguments.putString("offer_id", offerId);

        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        offerId = getArguments().getString("offer_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_offer_interstitial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCloseClick();
            }
        });

        refresh();
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener()
    {
        return new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh();
            }
        };
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Offer - Interstitial");
    }

    private void refresh()
    {
        // The API URL builder only builds the address; the page itself is loaded by the web view
        // from the base class.
        webView.loadUrl(getSelreto().getApi().newCallBuilder().url().addPathSegment("offers").addPathSegment(offerId).addPathSegment("interstitial").toString());
    }

    private void onCloseClick()
    {
        // Closes the whole host activity, not just this fragment.
        getActivity().finish();
    }
}

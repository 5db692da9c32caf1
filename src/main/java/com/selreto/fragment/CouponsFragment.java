/*
 * Lists the user's coupons in a one-section list and opens the coupon screen when a row is tapped.
 * The list reloads on every resume and on each swipe. A GET to coupons replaces the contents of
 * the coupons list in place, and the adapter reads from that same list, so the two share one
 * instance. When FragmentNotifyHelper reports the fragment as active, it sends a screen view. It
 * may also show, a single time, a prompt to create an account.
 */
package com.selreto.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.CouponActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Coupon;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.item.OfferItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.EmptyLoadingView;
import com.selreto.util.FragmentNotifyHelper;
import com.selreto.util.SectionListAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CouponsFragment extends SelretoListFragment implements FragmentNotifyHelper.Listener {

    //------------------------------------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created before onViewCreated builds the adapter, because every adapter
        // method reads it.
        coupons = new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = getListView();
        final Resources resources = getResources();
        // The adapter is also registered as the item click listener below, so clicks arrive
        // already split into section and row.
        adapter = new CouponOffersAdapter();
        setListAdapter(adapter);
        EmptyLoadingView emptyLoadingView = getEmptyLoadingView();
        emptyLoadingView.setEmptyImage(R.drawable.img_empty_coupons);
        emptyLoadingView.setEmptyMessage(R.string.fragment_coupons_empty);
        // A transparent divider, as tall as the vertical grid spacing, turns the divider into a
        // plain gap between rows.
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        final int padding = resources.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(padding, padding, padding, padding);
        // With clipToPadding off and the scrollbars outside the padding, rows scroll through the
        // padded border and the scroll bar sits in that border.
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDrawSelectorOnTop(true);
        listView.setOnItemClickListener(adapter);
    }

    //------------------------------------------------------------------------------------
    // Swipe refresh
    //------------------------------------------------------------------------------------

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        };
    }

    //------------------------------------------------------------------------------------
    // FragmentNotifyHelper.Listener
    //------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume means returning from a coupon screen refetches the whole
        // list.
        refresh();
    }

    @Override
    public void onFragmentNotifyActive() {
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Wallet - Coupons");
        // The screen view and the account prompt are tied to becoming active through
        // FragmentNotifyHelper, not to onResume.
        tryDisplayAuthMessage();
    }

    @Override
    public void onFragmentNotifyInactive() {
    }

    //------------------------------------------------------------------------------------
    // Adapter
    //------------------------------------------------------------------------------------

    private CouponOffersAdapter adapter;

    /**
     * There is one section. Section 0 has one row per coupon, and any other section number has
     * zero rows, returns the incoming view unchanged and ignores clicks.
     */
    private class CouponOffersAdapter extends SectionListAdapter {

        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case 0:
                    return coupons.size();
            }
            return 0;
        }

        @Override
        public View getView(int section, int row, View view, ViewGroup viewGroup) {
            switch (section) {
                case 0:
                    view = getViewCoupon(row, view, viewGroup);
                    break;
            }
            return view;
        }

        private View getViewCoupon(int index, View view, ViewGroup viewGroup) {
            OfferItem item;
            // A new OfferItem is created only when there is no view to recycle. Otherwise the item
            // already attached to the recycled view is fetched and re-bound to the coupon at this
            // row.
            if (view == null) {
                item = new OfferItem(getContext(), viewGroup);
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }
            item.update(coupons.get(index));
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            switch (section) {
                case 0:
                    onCouponClick(coupons.get(row));
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------
    // Data
    //------------------------------------------------------------------------------------

    private List<Coupon> coupons;

    //------------------------------------------------------------------------------------
    // Refresh
    //------------------------------------------------------------------------------------

    private void refresh() {
        // Unlike the single-coupon screen, no progress dialog is used; the swipe indicator is the
        // only loading sign.
        setRefreshing(true);
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url().addPathSegment("coupons");
        Api.Call<Coupon.ListResult> call = builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build();
        call.execute(new Api.Callback<Coupon.ListResult>() {
            @Override
            protected void onResult(Api.Result<Coupon.ListResult> result) {
                setRefreshing(false);
                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<Coupon.ListResult> result) {
        // On an error the handler returns true and the list is left as it was, so a failed refresh
        // keeps the previous coupons on screen.
        if (ApiErrorHelper.handle(getContext(), result)) {
            return;
        }
        // clear and addAll keep the same list instance the adapter reads, and the adapter is
        // notified only after the new contents are in place.
        coupons.clear();
        coupons.addAll(result.data.coupons);
        adapter.notifyDataSetChanged();
    }

    //------------------------------------------------------------------------------------
    // Event
    //------------------------------------------------------------------------------------

    private void onCouponClick(Coupon coupon) {
        startActivity(CouponActivity.createIntent(getContext(), coupon));
    }

    //------------------------------------------------------------------------------------
    // Etc
    //------------------------------------------------------------------------------------

    private void tryDisplayAuthMessage() {
        // The prompt is skipped for registered users and once the preference flag is set.
        if (getSelreto().getAuthenticationManager().isRegistered() || getSelreto().getPreferences().getBoolean("fragment.coupon_list.auth_message_displayed", false)) {
            return;
        }
        {
            // The flag is saved before the dialog is shown, so the prompt appears at most once,
            // whichever button is pressed or if it is dismissed.
            SharedPreferences.Editor editor = getSelreto().getPreferences().edit();
            editor.putBoolean("fragment.coupon_list.auth_message_displayed", true);
            editor.apply();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.fragment_coupons_auth_message));
        // A null listener on the "later" button just closes the dialog and leaves the flag set.
        builder.setNeutralButton(R.string.dialog_later, null);
        builder.setPositiveButton(R.string.dialog_create_account, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(AuthenticationActivity.createIntent(getContext(), false));
            }
        });
        builder.show();
    }
}

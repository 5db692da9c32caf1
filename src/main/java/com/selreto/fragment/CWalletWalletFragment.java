/*
 * Shows the C-wallet wallet: a header with the earned total above one list of rewards and refused
 * receipts, newest first. Resume and swipe-to-refresh each start two independent API calls, one
 * for rewards and one for refused receipts. Each callback replaces its own list and calls update,
 * which rebuilds the wrapped, sorted objects list. The adapter reads that list to pick a view type
 * and item class per row. A receipt row's camera button calls back into the fragment to open the
 * receipt update screen.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selreto.activity.CWalletReceiptUpdateActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Offer;
import com.selreto.api.model.cwallet.Receipt;
import com.selreto.api.model.cwallet.Reward;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.item.CWalletBaseRewardItem;
import com.selreto.item.CWalletRewardItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.EmptyLoadingView;
import com.selreto.util.HtmlHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CWalletWalletFragment extends SelretoListFragment {

    /**
     * The source lists filled by the two callbacks; rewards also feeds the header total directly.
     */
    private List<Reward> rewards;
    private List<Receipt> receipts;
    /**
     * Merged view of rewards and receipts that the adapter indexes in section 1; update rebuilds
     * it in place.
     */
    private List<ObjectWrapper> objects;
    private CWalletWalletAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rewards = new ArrayList<>();
        receipts = new ArrayList<>();
        objects = new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();

        ListView listView = getListView();
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        int padding = resources.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(padding, padding, padding, padding);
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDrawSelectorOnTop(true);

        adapter = new CWalletWalletAdapter();
        setListAdapter(adapter);

        EmptyLoadingView emptyLoadingView = getEmptyLoadingView();
        emptyLoadingView.setEmptyImage(R.drawable.img_empty_cwallet_wallet);
        emptyLoadingView.setEmptyMessage(R.string.fragment_cwallet_wallet_empty);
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

        Selreto selreto = getSelreto();
        selreto.getAnalyticsHelper().sendScreenView(getActivity(), "C-wallet - Wallet");

        refresh();
    }

    private void refresh() {
        // The two calls run independently and may finish in either order. Each completion calls
        // update with whatever the other list holds at that moment, so one kind of row can appear
        // before the other.
        refreshRewards();
        refreshReceipts();
    }

    private void refreshRewards() {
        // Only the rewards call switches the refresh indicator on and off; refreshReceipts does
        // not touch it.
        setRefreshing(true);

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();

        builder.url().addPathSegment("cwallet").addPathSegment("wallet").addPathSegment("rewards");

        builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<Reward.ListResult>() {
            @Override
            protected void onResult(Api.Result<Reward.ListResult> result) {
                setRefreshing(false);
                onApiResultRewards(result);
            }
        });
    }

    private void onApiResultRewards(Api.Result<Reward.ListResult> result) {
        boolean handled = CWalletApiErrorHelper.handle(getContext(), result);

        if (!handled) {
            rewards.clear();
            rewards.addAll(result.data.rewards);
            update();
        }
    }

    private void refreshReceipts() {
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();

        // Only refused receipts are requested, which is why every ReceiptItem is styled as
        // rejected.
        builder.url().addPathSegment("cwallet").addPathSegment("receipts").addPathSegment("refused");

        builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<Receipt.ListResult>() {
            @Override
            protected void onResult(Api.Result<Receipt.ListResult> result) {
                onApiResultReceipts(result);
            }
        });
    }

    private void onApiResultReceipts(Api.Result<Receipt.ListResult> result) {
        boolean handled = CWalletApiErrorHelper.handle(getContext(), result);

        // On a handled error, the previous receipts and the merged list stay as they are.
        if (!handled) {
            receipts.clear();
            receipts.addAll(result.data.receipts);
            update();
        }
    }

    private void update() {
        // The merged list is rebuilt from both source lists each time, so nothing from an earlier
        // result lingers.
        objects.clear();
        for (Reward reward : rewards) {
            objects.add(new RewardWrapper(reward));
        }

        for (Receipt receipt : receipts) {
            objects.add(new ReceiptWrapper(receipt));
        }

        // Collections.sort is stable, so rows with equal timestamps keep insertion order: rewards
        // before receipts.
        Collections.sort(objects);

        adapter.notifyDataSetChanged();
    }

    private void onReceiptUpdateClick(Receipt receipt) {
        Selreto selreto = getSelreto();
        // Logs a resubmit event before opening the update screen for this receipt.
        selreto.getAnalyticsHelper().sendEvent("C-wallet - Wallet", "C-wallet wallet", "Resubmit");

        startActivity(CWalletReceiptUpdateActivity.createIntent(getContext(), receipt));
    }

    /**
     * Header row showing the sum of counted rewards, formatted with the monetary_value_format
     * string.
     */
    private static class HeaderItem extends AdapterItem {

        private final TextView amountView;

        public HeaderItem(Context context, ViewGroup parent) {
            super(context, R.layout.item_cwallet_wallet_header, parent);

            amountView = findViewById(R.id.amount);
        }

        public void update(List<Reward> rewards) {
            Resources res = getContext().getResources();

            double amount = getAmount(rewards);
            amountView.setText(res.getString(R.string.monetary_value_format, amount));
        }

        private double getAmount(List<Reward> rewards) {
            // The sum is kept in whole cents so that adding many fractional amounts does not pile
            // up double rounding error.
            int amount = 0;

            for (Reward reward : rewards) {
                Reward.Status status = reward.status;
                // Only VALIDATED, PAID and TO_BE_PAID rewards count toward the total; other
                // statuses are skipped.
                if (status == Reward.Status.VALIDATED || status == Reward.Status.PAID || status == Reward.Status.TO_BE_PAID) {
                    amount += Math.round(reward.amount * 100);
                }
            }

            // Example: amounts 12.5 and 3.99 give 1250 + 399 = 1649 cents, returned as 16.49.
            return amount / 100.0;
        }
    }

    private static class ReceiptItem extends CWalletBaseRewardItem {

        private Receipt receipt;
        private final OnUpdateClickListener onUpdateClickListener;

        public ReceiptItem(Context context, ViewGroup parent, OnUpdateClickListener onUpdateClickListener) {
            super(context, parent);

            this.onUpdateClickListener = onUpdateClickListener;

            // The status colour and the tinted camera icon are set once per item, because every
            // row of this type is a refused receipt.
            statusView.setTextColor(ContextCompat.getColor(context, R.color.cwallet_receipt_refused));

            Drawable updateDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_camera, null);
            // The camera drawable is wrapped and tinted only when it loads; if it does not, the
            // action view keeps its default image.
            if (updateDrawable != null) {
                updateDrawable = DrawableCompat.wrap(updateDrawable);
                DrawableCompat.setTint(updateDrawable, ContextCompat.getColor(context, R.color.cwallet_receipt_refused));
                actionView.setImageDrawable(updateDrawable);
            }

            // The listener is attached once, but it reports the receipt field, which update
            // replaces on each bind, so a recycled row reports its current receipt.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUpdateClick();
                }
            });
        }

        public void update(Receipt receipt) {
            this.receipt = receipt;

            Resources res = getContext().getResources();

            Reward reward = receipt.reward;

            // A missing reward or offer leaves both picture and title null, so the row shows no
            // image and no title.
            Offer offer = reward != null ? reward.offer : null;

            String pictureUrl = null;
            String title = null;
            if (offer != null) {
                if (offer.pictureUrl != null) {
                    pictureUrl = offer.pictureUrl.toString();
                }

                title = offer.title;
            }

            pictureView.setImageAsync(pictureUrl);

            titleView.setText(title);

            String date = null;

            if (receipt.updatedAt != null) {
                date = Selreto.get(getContext()).getDateManager().format(receipt.updatedAt);
            }

            String statusText;
            statusText = res.getString(R.string.item_cwallet_receipt_status_rejected, date);

            statusView.setText(HtmlHelper.fromHtml(statusText));

            int visibility;
            String message = receipt.comment;
            messageView.setText(message);
            // The comment line is hidden when the receipt has no comment.
            visibility = message != null ? View.VISIBLE : View.GONE;
            messageView.setVisibility(visibility);

            String amountText = null;
            // Without a reward, the amount text is null and the amount view is emptied.
            if (reward != null)
                amountText = res.getString(R.string.negative_monetary_value_format, reward.amount);

            amountView.setText(amountText);

            // The resubmit button appears only for REJECTED_SUBMITTABLE receipts.
            actionView.setVisibility(receipt.status == Receipt.Status.REJECTED_SUBMITTABLE ? View.VISIBLE : View.GONE);
        }

        private void onUpdateClick() {
            onUpdateClickListener.onReceiptUpdateClick(receipt);
        }

        public interface OnUpdateClickListener {
            void onReceiptUpdateClick(Receipt receipt);
        }
    }

    /**
     * Gives rewards and receipts one date-based ordering so update can sort them together.
     */
    private abstract class ObjectWrapper implements Comparable<ObjectWrapper> {

        // Most recent first; missing dates sort last
        @Override
        public int compareTo(ObjectWrapper another) {
            long own = getTimestamp();
            long other = another.getTimestamp();

            // Descending order: own 1000 against other 2000 returns 1, so the older item sorts
            // after the newer one.
            return (own < other) ? 1 : (own > other) ? -1 : 0;
        }

        private long getTimestamp() {
            Date date = getDate();
            // A null date counts as 0, which is earlier than any real timestamp.
            return date != null ? date.getTime() : 0;
        }

        protected abstract Date getDate();
    }

    private class RewardWrapper extends ObjectWrapper {

        private final Reward reward;

        public RewardWrapper(Reward reward) {
            this.reward = reward;
        }

        @Override
        protected Date getDate() {
            return reward.updatedAt;
        }
    }

    private class ReceiptWrapper extends ObjectWrapper {

        private final Receipt receipt;

        public ReceiptWrapper(Receipt receipt) {
            this.receipt = receipt;
        }

        @Override
        protected Date getDate() {
            return receipt.updatedAt;
        }
    }

    /**
     * Section 0 is the total header and section 1 the merged rows; view types are 0 for the
     * header, 1 for rewards and 2 for receipts.
     */
    private class CWalletWalletAdapter extends SectionListAdapter {

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * These type numbers must stay in line with getViewTypeCount and with the casts in
         * getViewHeader, getViewReward and getViewReceipt. A recycled view is only handed back for
         * the same type, so AdapterItem.getItem gets the matching item class.
         */
        @Override
        public int getItemViewType(int section, int row) {
            int viewType;

            switch (section) {
                case 0:
                    viewType = 0;
                    break;
                case 1:
                    ObjectWrapper object = objects.get(row);
                    if (object instanceof RewardWrapper) {
                        viewType = 1;
                    } else if (object instanceof ReceiptWrapper) {
                        viewType = 2;
                    } else {
                        viewType = -1;
                    }
                    break;
                default:
                    viewType = -1;
            }

            return viewType;
        }

        @Override
        public int getRowCount(int section) {
            int rowCount;

            switch (section) {
                case 0:
                    // The header appears only when there is at least one reward or receipt, so
                    // with both lists empty the adapter has no rows at all.
                    rowCount = !objects.isEmpty() ? 1 : 0;
                    break;
                case 1:
                    rowCount = objects.size();
                    break;
                default:
                    rowCount = 0;
            }

            return rowCount;
        }

        @Override
        public View getView(int section, int row, View view, ViewGroup parent) {
            switch (section) {
                case 0:
                    view = getViewHeader(view, parent);
                    break;
                case 1:
                    view = getViewObject(row, view, parent);
                    break;
            }

            return view;
        }

        private View getViewHeader(View view, ViewGroup parent) {
            HeaderItem item;

            if (view == null) {
                item = new HeaderItem(getContext(), parent);
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }

            // The total is computed from all rewards, not from the merged rows.
            item.update(rewards);

            return view;
        }

        private View getViewObject(int row, View view, ViewGroup parent) {
            ObjectWrapper object = objects.get(row);

            if (object instanceof RewardWrapper) {
                view = getViewReward(((RewardWrapper) object).reward, view, parent);
            } else if (object instanceof ReceiptWrapper) {
                view = getViewReceipt(((ReceiptWrapper) object).receipt, view, parent);
            }

            return view;
        }

        private View getViewReward(Reward reward, View view, ViewGroup parent) {
            CWalletRewardItem item;

            if (view == null) {
                item = new CWalletRewardItem(getContext(), parent);
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }

            // Rewards are drawn with the shared CWalletRewardItem in RECEIPT mode.
            item.update(reward, CWalletRewardItem.Mode.RECEIPT);

            return view;
        }

        private View getViewReceipt(Receipt receipt, View view, ViewGroup parent) {
            ReceiptItem item;

            if (view == null) {
                // The listener is created only when a new view is built and stays with that view
                // as it is recycled; it forwards to the fragment's onReceiptUpdateClick.
                item = new ReceiptItem(getContext(), parent, new ReceiptItem.OnUpdateClickListener() {
                    @Override
                    public void onReceiptUpdateClick(Receipt receipt) {
                        CWalletWalletFragment.this.onReceiptUpdateClick(receipt);
                    }
                });
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }

            item.update(receipt);

            return view;
        }

        @Override
        public boolean isEnabled(int section, int row) {
            boolean enabled;
            switch (section) {
                case 0:
                    // The header row cannot be selected or clicked; all rows in section 1 stay
                    // enabled.
                    enabled = false;
                    break;
                default:
                    enabled = true;
            }

            return enabled;
        }
    }
}

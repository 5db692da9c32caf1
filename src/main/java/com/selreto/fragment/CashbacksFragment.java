/*
 * Shows the user's cashbacks under a balance card, reloading the full list from the cashbacks
 * endpoint on every resume and every swipe-to-refresh. Each successful load replaces the list, and
 * the adapter draws section 0 as one balance row summed from validated cashbacks and section 1 as
 * one row per cashback. Tapping a cashback opens a dialog explaining its status, and the help menu
 * item opens a general one; both dialogs can start a support email. The analytics screen view is
 * sent when the fragment is notified that it is active, not on resume.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selreto.api.Api;
import com.selreto.api.model.Cashback;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.AsyncImageView;
import com.selreto.util.EmailHelper;
import com.selreto.util.FragmentNotifyHelper;
import com.selreto.util.MonetaryValueHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CashbacksFragment extends SelretoListFragment implements FragmentNotifyHelper.Listener {

    /**
     * Shared by both adapter sections and the click handler; it is cleared and refilled on each
     * successful load.
     */
    private List<Cashback> cashbacks;

    private CashbacksAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cashbacks = new ArrayList<Cashback>();

        // Needed so that onCreateOptionsMenu is called and the help item appears.
        setHasOptionsMenu(true);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources res = getResources();
        ListView listView = getListView();

        adapter = new CashbacksAdapter();
        setListAdapter(adapter);
        // The adapter doubles as the item click listener so positions reach onItemClick already
        // split into section and row.
        listView.setOnItemClickListener(adapter);

        // With no cashbacks the balance row is hidden too, so an empty response leaves zero rows
        // and this message is what the user sees.
        getEmptyLoadingView().setEmptyMessage(R.string.fragment_cashbacks_empty);

        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.screen_border));
        int padding = res.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(padding, padding, padding, padding);
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDrawSelectorOnTop(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_cashbacks, menu);
        ActionBarIconColorHelper.setColor(menu.findItem(R.id.help), getContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            onHelpClick();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The swipe gesture runs the same full reload as onResume.
     */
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

        // Reloading on each resume lets status changes made on the server show up when the user
        // returns.
        refresh();
    }

    /**
     * Tied to the fragment becoming the active one in its host, so the event follows visibility
     * rather than the lifecycle.
     */
    @Override
    public void onFragmentNotifyActive() {
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Wallet - Cashback list");
    }

    @Override
    public void onFragmentNotifyInactive() {
    }

    /**
     * No query parameters: the endpoint returns the whole list, and only a 200 response is
     * expected. The indicator is cleared before the result is handled, error or not.
     */
    private void refresh() {
        setRefreshing(true);

        Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        callBuilder.url()
                .addPathSegment("cashbacks");
        callBuilder
                .tag(this)
                .expectedStatusCode(200)
                .build()
                .execute(new Api.Callback<Cashback.ListResult>() {

                    @Override
                    protected void onResult(Api.Result<Cashback.ListResult> result) {
                        setRefreshing(false);
                        onApiResult(result);
                    }

                });
    }

    private void onApiResult(Api.Result<Cashback.ListResult> result) {
        // Clearing first makes repeated refreshes replace rows instead of duplicating them; on an
        // error result the previous list and view stay as they were.
        if (!ApiErrorHelper.handle(getContext(), result)) {
            cashbacks.clear();
            cashbacks.addAll(result.data.cashbacks);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes no cashback, so a support email from this dialog uses the generic subject.
     */
    private void onHelpClick() {
        showHelpDialog(R.string.fragment_cashbacks_dialog_help_title, R.string.fragment_cashbacks_dialog_help_message, null);
    }

    private void onCashbackClick(final Cashback cashback) {
        // A cashback with no status does nothing on tap; otherwise its status picks the dialog
        // title and message.
        if (cashback.status != null) {
            int titleResId = 0;
            int messageResId = 0;

            switch (cashback.status) {
                case PENDING:
                    titleResId = R.string.fragment_cashbacks_dialog_help_pending_title;
                    messageResId = R.string.fragment_cashbacks_dialog_help_pending_message;
                    break;
                case VALIDATED:
                    titleResId = R.string.fragment_cashbacks_dialog_help_validated_title;
                    messageResId = R.string.fragment_cashbacks_dialog_help_validated_message;
                    break;
                case REJECTED:
                    titleResId = R.string.fragment_cashbacks_dialog_help_rejected_title;
                    messageResId = R.string.fragment_cashbacks_dialog_help_rejected_message;
                    break;
            }

            showHelpDialog(titleResId, messageResId, cashback);
        }
    }

    /**
     * Used by both the help menu and row taps; cashback may be null and is only passed on to
     * openContactSupport. The neutral button just closes the dialog.
     */
    private void showHelpDialog(int titleResId, int messageResId, final Cashback cashback) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(titleResId);
        dialogBuilder.setMessage(messageResId);
        dialogBuilder.setNeutralButton(R.string.dialog_cancel, null);
        dialogBuilder.setPositiveButton(R.string.text_contact_support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openContactSupport(cashback);
            }
        });
        dialogBuilder.show();
    }

    /**
     * With a cashback, the subject is formatted with its id and status name, or "unknown" when the
     * status is null; without one, the generic subject is used.
     */
    private void openContactSupport(Cashback cashback) {
        EmailHelper.sendEmail(getContext(),
                getString(R.string.app_selreto_feedback_email_address),
                cashback != null
                        ? getString(R.string.fragment_cashbacks_help_email_subject_with_cashback, cashback.id, cashback.status != null ? cashback.status.toString() : "unknown")
                        : getString(R.string.fragment_cashbacks_help_email_subject),
                getString(R.string.fragment_cashbacks_help_email_text));
    }

    /**
     * Balance card that totals the validated cashbacks and shows an explanation naming the app.
     */
    private static class CashbackBalanceItem extends AdapterItem {

        private final TextView balanceView;
        private final TextView explanationView;

        public CashbackBalanceItem(Context context, ViewGroup parent) {
            super(context, R.layout.item_cashback_balance, parent);

            balanceView = (TextView) findViewById(R.id.balance);
            explanationView = (TextView) findViewById(R.id.explanation);
        }

        public void update(List<Cashback> cashbacks) {
            // Only VALIDATED cashbacks that have an amount count, summed in a long. Example:
            // validated 500 and 250 plus a pending 100 give 750, which MonetaryValueHelper turns
            // into display text.
            long balance = 0;
            for (Cashback cashback : cashbacks) {
                if (cashback.status == Cashback.Status.VALIDATED && cashback.amount != null) {
                    balance += cashback.amount.value;
                }
            }

            Resources resources = getContext().getResources();
            balanceView.setText(resources.getString(R.string.fragment_cashbacks_item_balance,
                    MonetaryValueHelper.convertToString(balance, resources)));
            explanationView.setText(resources.getString(R.string.fragment_cashbacks_item_balance_explanation,
                    resources.getString(R.string.app_name_full)));
        }

    }

    private static class CashbackItem extends AdapterItem {

        private final AsyncImageView imageView;
        private final TextView publisherView;
        private final TextView shortDescriptionView;
        private final TextView statusView;

        public CashbackItem(Context context, ViewGroup parent) {
            super(context, R.layout.item_cashback, parent);

            imageView = (AsyncImageView) findViewById(R.id.image);
            publisherView = (TextView) findViewById(R.id.publisher);
            shortDescriptionView = (TextView) findViewById(R.id.short_description);
            statusView = (TextView) findViewById(R.id.status);
        }

        public void update(Cashback cashback) {
            Resources res = getContext().getResources();

            // With a null status, the text stays null and the color 0, so the status line is
            // blank.
            String status = null;
            int statusColor = 0;
            if (cashback.status != null) {

                switch (cashback.status) {
                    case PENDING:
                        status = res.getString(R.string.fragment_cashbacks_item_cashback_status_pending);
                        statusColor = ContextCompat.getColor(getContext(), R.color.cashback_status_pending);
                        break;
                    case VALIDATED:
                        // A validated cashback without an amount shows as 0, followed by the date
                        // taken from updatedAt.
                        long cashbackAmount = 0;
                        if (cashback.amount != null) {
                            cashbackAmount = cashback.amount.value;
                        }
                        status = res.getString(R.string.fragment_cashbacks_item_cashback_status_validated,
                                MonetaryValueHelper.convertToString(cashbackAmount, res),
                                Selreto.get(getContext()).getDateManager().format(cashback.updatedAt));
                        statusColor = ContextCompat.getColor(getContext(), R.color.cashback_status_validated);
                        break;
                    case REJECTED:
                        // Rejected rows show the comment from the cashback as their status text
                        // instead of a fixed string.
                        status = cashback.comment;
                        statusColor = ContextCompat.getColor(getContext(), R.color.cashback_status_rejected);
                        break;
                }

            }

            // With no offer picture the image view is set to GONE, so the text takes its space
            // instead of an empty box.
            String imageUrl = null;
            // cashback.offer and its publisher are used without null checks, so every cashback is
            // expected to carry an offer with a publisher.
            if (cashback.offer.imagePicture != null) {
                imageUrl = cashback.offer.imagePicture.url.toString();
            }
            imageView.setVisibility(imageUrl != null ? View.VISIBLE : View.GONE);
            imageView.setImageAsync(imageUrl);
            publisherView.setText(cashback.offer.publisher.getName());
            shortDescriptionView.setText(cashback.offer.shortDescription);
            statusView.setText(status);
            statusView.setTextColor(statusColor);
        }

        /**
         * Clears the image request when the row goes to the recycler, before it is bound to
         * another cashback.
         */
        @Override
        public void onViewMovedToScrapHeap() {
            super.onViewMovedToScrapHeap();
            imageView.setImageAsync(null);
        }

    }

    /**
     * Balance row first, then one row per cashback; the balance row exists only when at least one
     * cashback is loaded. Example: 3 cashbacks give 1 + 3 = 4 rows, none gives 0.
     */
    private class CashbacksAdapter extends SectionListAdapter {

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case 0:
                    return !cashbacks.isEmpty() ? 1 : 0;
                case 1:
                    return cashbacks.size();
                default:
                    return 0;
            }
        }

        @Override
        public View getView(int section, int row, View convertView, ViewGroup parent) {
            // Sections other than 0 and 1 have no rows, so the null view would only go with a
            // section that holds no rows.
            View view = null;

            switch (section) {
                case 0:
                    view = getViewBalance(convertView, parent);
                    break;
                case 1:
                    view = getViewCashback(row, convertView, parent);
                    break;
            }

            return view;
        }

        /**
         * Rebound with the whole list on every call, so the total follows each refresh.
         */
        private View getViewBalance(View convertView, ViewGroup parent) {
            CashbackBalanceItem item;
            if (convertView == null) {
                item = new CashbackBalanceItem(getContext(), parent);
                convertView = item.getView();
            } else {
                item = AdapterItem.getItem(convertView);
            }

            item.update(cashbacks);

            return convertView;
        }

        private View getViewCashback(int index, View convertView, ViewGroup parent) {
            CashbackItem item;
            if (convertView == null) {
                item = new CashbackItem(getContext(), parent);
                convertView = item.getView();
            } else {
                item = AdapterItem.getItem(convertView);
            }

            item.update(cashbacks.get(index));

            return convertView;
        }

        /**
         * Taps on the balance row go to the base adapter; only cashback rows open a status dialog,
         * using the row as an index into cashbacks.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            switch (section) {
                case 1:
                    onCashbackClick(cashbacks.get(row));
                    break;
                default:
                    super.onItemClick(parent, view, section, row, id);
            }
        }

    }

}

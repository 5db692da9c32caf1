/*
 * Lets the user pick cashback rewards for one retailer by scanning product barcodes, then hands
 * the picked reward ids and codes back to the hosting activity. Each resume reloads the retailer's
 * basket rewards and runs one step: the tutorial first, then the server lookup of a pending
 * scanned code, then the scanner while nothing is picked yet. A successful lookup adds the reward
 * id and its code to a map, and the reward list is then split into picked and unpicked groups
 * shown in a four-section list. The tutorial flag, the picked map and any pending code are saved
 * and restored across recreation.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selreto.activity.BarcodeScannerActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.api.model.cwallet.Reward;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;
import com.selreto.util.TutorialManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CWalletCashbackRewardsFragment extends SelretoListFragment {
    private Retailer retailer;
    private boolean tutorialShowed;
    private List<Reward> rewards;
    /**
     * Keys are reward ids resolved from scans and values are the scanned codes that matched them.
     * Membership here decides which rewards update() treats as picked, and the whole map is
     * returned on validation.
     */
    private Map<Long, String> selectedRewardIdsWithCodes;
    private CWalletCashbackRewardsAdapter adapter;
    /**
     * Both lists are rebuilt from rewards by update() after every fetch and every new pick, and
     * the adapter reads them directly.
     */
    private List<Reward> selectedRewards;
    private List<Reward> unselectedRewards;
    /**
     * Scanner result still waiting to be resolved on the server. It is set by onScanProductResult
     * and cleared once a lookup answer arrives. While it is non-null, run() starts the lookup
     * instead of the scanner.
     */
    private String scannedCode;

    /**
     * Stores the retailer as JSON under the "retailer" key that onCreate reads back. A fragment
     * created without these arguments throws in onCreate.
     */
    public static Bundle createArguments(Context context, Retailer retailer) {
        Bundle result = new Bundle();
        result.putString("retailer", Selreto.get(context).getMoshi().adapter(Retailer.class).toJson(retailer));
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or unparseable retailer crashes the screen with a RuntimeException rather than
        // leaving retailer null for the API calls.
        String json = getArguments().getString("retailer");
        if (json == null) {
            throw new RuntimeException("Retailer is null");
        }
        try {
            this.retailer = getSelreto().getMoshi().adapter(Retailer.class).fromJson(json);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.tutorialShowed = false;
        this.rewards = new ArrayList<Reward>();
        this.selectedRewardIdsWithCodes = new HashMap<Long, String>();
        this.selectedRewards = new ArrayList<Reward>();
        this.unselectedRewards = new ArrayList<Reward>();
        this.scannedCode = null;

        if (savedInstanceState != null) {
            this.tutorialShowed = savedInstanceState.getBoolean("tutorial_showed");
            // The saved map is copied into the new field so the fragment keeps its own map. The
            // cast holds because onSaveInstanceState always stores a HashMap.
            HashMap<Long, String> selectedRewardIdsWithCodes = (HashMap<Long, String>) savedInstanceState.getSerializable("selected_reward_ids");
            if (selectedRewardIdsWithCodes != null) {
                this.selectedRewardIdsWithCodes.putAll(selectedRewardIdsWithCodes);
            }
            this.scannedCode = savedInstanceState.getString("scanned_code");
        } else {
            // The screen view is sent only on first creation, not when the fragment is restored
            // from saved state.
            getSelreto().getAnalyticsHelper().sendScreenView(this.getActivity(), "C-wallet - Scan barcode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cwallet_cashback_rewards, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();

        ListView listView = getListView();
        // Transparent dividers with a fixed height act as vertical gaps between rows. Padding with
        // clipToPadding off lets the rows scroll under the padded border.
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        int screenBorder = resources.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(screenBorder, screenBorder, screenBorder, screenBorder);
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDrawSelectorOnTop(true);

        this.adapter = new CWalletCashbackRewardsAdapter();
        setListAdapter(this.adapter);

        view.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanProduct();
            }
        });

        view.findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValidateClick();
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 0 and 1 match the ones passed by showTutorial and scanProduct. Results for any
        // other request code go to the base class.
        switch (requestCode) {
            case 0:
                onShowTutorialResult(resultCode);
                break;
            case 1:
                onScanProductResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Activity results are delivered before onResume, so run() already sees what
     * onShowTutorialResult or onScanProductResult set. For example, after the scanner returns a
     * code, this resume starts the lookup. The reward fetch is started on every resume,
     * independently of run().
     */
    @Override
    public void onResume() {
        super.onResume();

        refresh();
        run();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("tutorial_showed", this.tutorialShowed);
        // Saved as a HashMap copy, which is the type the cast in onCreate expects.
        outState.putSerializable("selected_reward_ids", new HashMap<Long, String>(this.selectedRewardIdsWithCodes));
        outState.putString("scanned_code", this.scannedCode);
    }

    /**
     * Fetches cwallet/basket/rewards for this retailer and accepts only status 200. The refresh
     * indicator is turned off before the result is handled, whether it is an error or a success.
     */
    private void refresh() {
        setRefreshing(true);

        Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        callBuilder.url().addPathSegment("cwallet").addPathSegment("basket").addPathSegment("rewards").addQueryParameter("retailer", Long.toString(this.retailer.id));
        callBuilder
            .tag(this)
            .expectedStatusCode(200)
            .build().execute(new Api.Callback<Reward.ListResult>() {
            @Override
            protected void onResult(Api.Result<Reward.ListResult> result) {
                setRefreshing(false);
                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<Reward.ListResult> result) {
        // When the helper reports that it handled an error, the previous reward lists stay on
        // screen unchanged.
        if (CWalletApiErrorHelper.handle(getContext(), result)) {
            return;
        }

        this.rewards.clear();
        this.rewards.addAll(result.data.rewards);
        update();
    }

    /**
     * Only ACTIVATED and PENDING_SUBMISSION rewards are shown, and each is picked when its id is
     * in the map. For example, rewards 5 (ACTIVATED), 7 (PENDING_SUBMISSION) and 9 (other status)
     * with the map {7} give picked [7], unpicked [5], and 9 hidden. A mapped id missing from the
     * latest fetch stays in the map but shows in neither group.
     */
    private void update() {
        this.selectedRewards.clear();
        this.unselectedRewards.clear();

        for (Reward reward : this.rewards) {
            Reward.Status status = reward.status;
            if (status == Reward.Status.ACTIVATED || status == Reward.Status.PENDING_SUBMISSION) {
                if (this.selectedRewardIdsWithCodes.containsKey(reward.id)) {
                    this.selectedRewards.add(reward);
                } else {
                    this.unselectedRewards.add(reward);
                }
            }
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * The isFinishing check stops a new screen from opening after a cancelled tutorial or scan has
     * called finish(). Steps run in order: tutorial, pending lookup, then the automatic scan only
     * while nothing is picked. Once a reward is picked, further scans start only from the scan
     * button.
     */
    private void run() {
        if (!getActivity().isFinishing()) {
            if (!this.tutorialShowed) {
                showTutorial();
            } else if (this.scannedCode != null) {
                findRewardIdByCode();
            } else if (this.selectedRewardIdsWithCodes.isEmpty()) {
                scanProduct();
            }
        }
    }

    private void showTutorial() {
        TutorialManager.Tutorial tutorial = new TutorialManager.Tutorial();
        tutorial.buttonResId = R.string.tutorial_cwallet_cashback_rewards_button;
        tutorial.pages = new ArrayList<TutorialManager.Page>();
        TutorialManager.Page page = new TutorialManager.Page();
        page.titleResId = R.string.tutorial_cwallet_cashback_rewards_title;
        page.imageResId = R.drawable.img_tutorial_cwallet_cashback_rewards;
        page.messageResId = R.string.tutorial_cwallet_cashback_rewards_message;
        tutorial.pages.add(page);
        // Request code 0 routes the answer to onShowTutorialResult.
        getSelreto().getTutorialManager().showForResult(this, tutorial, 0);
    }

    private void onShowTutorialResult(int resultCode) {
        // Cancelling the tutorial closes the whole screen. Any other result marks it shown, so the
        // next run() moves on.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else {
            this.tutorialShowed = true;
        }
    }

    private void scanProduct() {
        Intent intent = new Intent(getContext(), BarcodeScannerActivity.class);
        // Request code 1 routes the answer to onScanProductResult.
        startActivityForResult(intent, 1);
    }

    private void onScanProductResult(int resultCode, Intent data) {
        // Backing out of the scanner closes the screen only when nothing is picked yet. Otherwise
        // the user returns to the list with the current picks.
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            if (this.selectedRewardIdsWithCodes.isEmpty()) {
                getActivity().finish();
            }
        } else {
            this.scannedCode = data.getStringExtra("data");
        }
    }

    private void findRewardIdByCode() {
        // The indeterminate dialog blocks the screen until the lookup answers and is dismissed in
        // the callback before the result is handled.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
        Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        callBuilder.url().addPathSegment("cwallet").addPathSegment("basket").addPathSegment("rewardIdByCode")
                .addQueryParameter("retailer", Long.toString(this.retailer.id))
                .addQueryParameter("code", this.scannedCode);
        callBuilder
            .tag(this)
            .expectedStatusCode(HttpURLConnection.HTTP_OK)
            .build().execute(new Api.Callback<ApiResult>() {
            @Override
            protected void onResult(Api.Result<ApiResult> result) {
                progressDialog.dismiss();
                onApiResultFindRewardIdByCode(result);
            }
        });
    }

    private void onApiResultFindRewardIdByCode(Api.Result<ApiResult> result) {
        // On a handled error scannedCode stays set, so the next run() repeats the lookup for the
        // same code.
        if (CWalletApiErrorHelper.handle(getContext(), result)) {
            return;
        }

        // The pending code is cleared before branching, so each answer is used once whatever its
        // value.
        String code = this.scannedCode;
        this.scannedCode = null;

        // 0: product not in the basket, -1: code not found
        long rewardId = result.data.rewardId;
        if (rewardId == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.fragment_cwallet_cashback_rewards_error_not_in_basket);
            builder.setPositiveButton(R.string.dialog_ok, null);
            builder.show();
            getSelreto().getAnalyticsHelper().sendEvent("C-wallet - Scan barcode", "Barcode", "Scan", "Not in basket");
        } else if (rewardId == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.fragment_cwallet_cashback_rewards_error_not_found);
            builder.setPositiveButton(R.string.dialog_ok, null);
            builder.show();
            getSelreto().getAnalyticsHelper().sendEvent("C-wallet - Scan barcode", "Barcode", "Scan", "Nok");
        } else if (selectedRewardIdsWithCodes.containsKey(rewardId)) {
            Toast.makeText(getContext(), R.string.fragment_cwallet_cashback_rewards_error_already_scanned, Toast.LENGTH_LONG).show();
        } else {
            // Storing the pick and calling update() moves the reward from the unpicked group to
            // the picked group.
            this.selectedRewardIdsWithCodes.put(rewardId, code);
            update();
            Toast.makeText(getContext(), R.string.fragment_cwallet_cashback_rewards_product_scanned, Toast.LENGTH_LONG).show();
            getSelreto().getAnalyticsHelper().sendEvent("C-wallet - Scan barcode", "Barcode", "Scan", "Ok");
        }
    }

    /**
     * Does nothing while nothing is picked. The id and brand lists come from the visible picked
     * rewards, while reward_ids copies the whole map. Rewards without an offer title add no brand,
     * so brands can be shorter than offerids and does not line up with it by index.
     */
    private void onValidateClick() {
        if (!this.selectedRewardIdsWithCodes.isEmpty()) {
            Intent data = new Intent();
            List<String> submittedRewardIds = new ArrayList<String>();
            List<String> submittedRewardBrands = new ArrayList<String>();
            for (Reward reward : this.selectedRewards) {
                submittedRewardIds.add(Long.toString(reward.id));

                String brandName = (reward.offer != null && reward.offer.title != null) ? reward.offer.title : "";
                if (brandName.length() > 0) {
                    submittedRewardBrands.add(brandName);
                }
            }
            // The lists and map are wrapped as ArrayList and HashMap, so the extras go through the
            // Serializable overload of putExtra.
            data.putExtra("brands", new ArrayList<String>(submittedRewardBrands));
            data.putExtra("offerids", new ArrayList<String>(submittedRewardIds));
            data.putExtra("reward_ids", new HashMap<Long, String>(this.selectedRewardIdsWithCodes));
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Body of the rewardIdByCode answer. Zero and -1 are the special values handled in
     * onApiResultFindRewardIdByCode.
     */
    private static class ApiResult {
        public long rewardId;
    }

    /**
     * Section 0 is the picked header, 1 the picked rewards, 2 the unpicked header, and 3 the
     * unpicked rewards. A header appears only when its group is non-empty. For example, 2 picked
     * and 0 unpicked give row counts 1, 2, 0 and 0.
     */
    private class CWalletCashbackRewardsAdapter extends SectionListAdapter {
        @Override
        public int getSectionCount() {
            return 4;
        }

        @Override
        public int getRowCount(int section) {
            int count;
            switch (section) {
                case 0:
                    count = selectedRewards.isEmpty() ? 0 : 1;
                    break;
                case 1:
                    count = selectedRewards.size();
                    break;
                case 2:
                    count = unselectedRewards.isEmpty() ? 0 : 1;
                    break;
                case 3:
                    count = unselectedRewards.size();
                    break;
                default:
                    count = 0;
                    break;
            }
            return count;
        }

        /**
         * Header rows cannot be clicked, and every reward row can.
         */
        @Override
        public boolean isEnabled(int section, int row) {
            switch (section) {
                case 0:
                case 2:
                    return false;
                default:
                    return true;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 0 marks header rows and type 1 marks reward rows. Recycled views are only handed
         * back for the same type, which keeps the AdapterItem.getItem casts below matched to the
         * right item class.
         */
        @Override
        public int getItemViewType(int section, int row) {
            switch (section) {
                case 0:
                case 2:
                    return 0;
                case 1:
                case 3:
                    return 1;
                default:
                    return -1;
            }
        }

        @Override
        public View getView(int section, int row, View contentView, ViewGroup parent) {
            // For any other type, contentView is returned unchanged.
            switch (getItemViewType(section, row)) {
                case 0:
                    contentView = getViewHeader(section, contentView, parent);
                    break;
                case 1:
                    contentView = getViewReward(section, row, contentView, parent);
                    break;
            }

            return contentView;
        }

        /**
         * A new HeaderItem is built only when there is no view to recycle. Otherwise the item
         * already attached to the view is reused. Section 0 uses the picked group and any other
         * section uses the unpicked group.
         */
        private View getViewHeader(int section, View contentView, ViewGroup parent) {
            HeaderItem item;
            if (contentView == null) {
                item = new HeaderItem(getContext(), parent);
                contentView = item.getView();
            } else {
                item = AdapterItem.getItem(contentView);
            }

            Resources resources = getResources();

            final int titleResId;
            final List<Reward> rewards;
            if (section == 0) {
                titleResId = R.string.item_cwallet_cashback_rewards_header_selected;
                rewards = selectedRewards;
            } else {
                titleResId = R.string.item_cwallet_cashback_rewards_header_unselected;
                rewards = unselectedRewards;
            }

            int count = rewards.size();

            item.update(resources.getString(titleResId), count);

            return contentView;
        }

        private View getViewReward(int section, int row, View contentView, ViewGroup parent) {
            RewardItem item;
            if (contentView == null) {
                item = new RewardItem(getContext(), parent);
                contentView = item.getView();
            } else {
                item = AdapterItem.getItem(contentView);
            }

            final List<Reward> rewards;
            if (section == 1) {
                rewards = selectedRewards;
            } else {
                rewards = unselectedRewards;
            }

            // Row is an index into the chosen group list, not into the whole adapter.
            Reward reward = rewards.get(row);

            item.update(reward);

            return contentView;
        }
    }

    private class HeaderItem extends AdapterItem {
        private final TextView titleView;
        private final TextView countView;

        public HeaderItem(Context context, ViewGroup parent) {
            super(context, R.layout.item_cwallet_cashback_rewards_header, parent);

            this.titleView = (TextView) findViewById(R.id.title);
            this.countView = (TextView) findViewById(R.id.count);
        }

        public void update(String title, int count) {
            this.titleView.setText(title);
            // The count both selects the plural form and is formatted into the text, so a count of
            // 1 uses the singular string.
            this.countView.setText(getContext().getResources().getQuantityString(R.plurals.item_cwallet_cashback_rewards_header_count, count, count));
        }
    }

    private class RewardItem extends AdapterItem {
        private final AsyncImageView pictureView;
        private final TextView titleView;
        private final TextView amountView;

        public RewardItem(Context context, ViewGroup parent) {
            super(context, R.layout.item_cwallet_cashback_reward, parent);

            this.pictureView = (AsyncImageView) findViewById(R.id.picture);
            this.titleView = (TextView) findViewById(R.id.title);
            this.amountView = (TextView) findViewById(R.id.amount);
        }

        public void update(Reward reward) {
            Resources resources = getContext().getResources();

            // When there is no offer or no picture URL, null is passed as the image.
            String pictureUrl = (reward.offer != null && reward.offer.pictureUrl != null) ? reward.offer.pictureUrl.toString() : null;
            this.pictureView.setImageAsync(pictureUrl);

            this.titleView.setText(reward.offer != null ? reward.offer.title : null);
            // The reward amount is formatted with the negative monetary value string.
            this.amountView.setText(resources.getString(R.string.negative_monetary_value_format, reward.amount));
        }

        @Override
        public void onViewMovedToScrapHeap() {
            super.onViewMovedToScrapHeap();

            this.pictureView.setImageAsync(null);
        }
    }
}

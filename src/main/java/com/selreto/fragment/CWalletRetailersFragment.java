/*
 * Lists C-wallet retailers in a grid and opens a retailer's offers when a cell is tapped.
 * Retailers are reloaded from the API on each resume and on swipe-to-refresh. The result is copied
 * into one shared list that the inner adapter reads by row index. The action bar wallet item opens
 * the wallet screen only after CWalletAccountLinkHelper reports a linked account. On a fresh
 * start, not a state restore, a four-page tutorial is handed to TutorialManager.showOnce.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.selreto.activity.CWalletOffersActivity;
import com.selreto.activity.CWalletWalletActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoGridFragment;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.AsyncImageView;
import com.selreto.util.CWalletAccountLinkHelper;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;
import com.selreto.util.TutorialManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CWalletRetailersFragment extends SelretoGridFragment {

    /**
     * Gates the wallet menu action: the wallet activity is started only from this helper's linked
     * callback.
     */
    private CWalletAccountLinkHelper accountLinkHelper;
    /**
     * Created once in onCreate and refilled in place by onApiResult, because the adapter and
     * onRetailerClick read this same instance by row index.
     */
    private List<Retailer> retailers;
    private CWalletRetailersAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        retailers = new ArrayList<>();

        accountLinkHelper = new CWalletAccountLinkHelper(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridView gridView = getGridView();

        Resources resources = getResources();
        // The column count comes from a resource integer, so it can differ per configuration.
        gridView.setNumColumns(resources.getInteger(R.integer.item_cwallet_retailer_grid_horizontal_count));
        int padding = resources.getDimensionPixelSize(R.dimen.screen_border);
        gridView.setPadding(padding, padding, padding, padding);
        // With clipping off, cells scroll through the padded border while the first and last rows
        // still rest inset by the padding.
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_horizontal));
        gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        gridView.setDrawSelectorOnTop(true);

        adapter = new CWalletRetailersAdapter();
        setGridAdapter(adapter);

        getEmptyLoadingView().setEmptyMessage(R.string.fragment_cwallet_retailers_empty);

        // The adapter is also the click listener, so grid positions arrive as section and row and
        // are routed to onRetailerClick.
        gridView.setOnItemClickListener(adapter);

        setHasOptionsMenu(true);

        // A non-null saved state means the view is being rebuilt, for example after rotation, so
        // the tutorial is only requested on a fresh creation.
        if (savedInstanceState == null) {
            showTutorial();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_cwallet_retailers, menu);

        MenuItem walletItem = menu.findItem(R.id.wallet);
        // Recolours the wallet icon after inflation so it matches the action bar.
        ActionBarIconColorHelper.setColor(walletItem, getContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.wallet) {
            openWallet();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void openWallet() {
        // If the account is not linked, nothing here starts an activity; whatever happens then is
        // left to the helper.
        accountLinkHelper.check(new CWalletAccountLinkHelper.Callback() {
            @Override
            public void onCWalletAccountLinked() {
                startActivity(new Intent(getContext(), CWalletWalletActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Selreto selreto = getSelreto();
        selreto.getAnalyticsHelper().sendScreenView(getActivity(), "C-wallet – Retailers");

        // Reloading on every resume means returning from the offers or wallet screen shows current
        // retailer data.
        refresh();
    }

    private void refresh() {
        // The indicator is switched on before the request and switched off in the callback before
        // the result is inspected, so it stops on success and on error alike.
        setRefreshing(true);

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();

        builder.url().addPathSegment("cwallet").addPathSegment("retailers");

        // The call is tagged with this fragment and expects HTTP 200; the callback receives a
        // Retailer.ListResult.
        builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<Retailer.ListResult>() {
            @Override
            protected void onResult(Api.Result<Retailer.ListResult> result) {
                setRefreshing(false);

                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<Retailer.ListResult> result) {
        // When the helper returns true, the previous retailers stay on screen unchanged.
        boolean handled = CWalletApiErrorHelper.handle(getContext(), result);

        if (!handled) {
            // Clearing and refilling keeps the same list object that the adapter reads, then
            // notifyDataSetChanged redraws the grid.
            retailers.clear();
            retailers.addAll(result.data.retailers);
            adapter.notifyDataSetChanged();
        }
    }

    private void onRetailerClick(int index) {
        // There is one section, so the row index equals the index in retailers.
        Retailer retailer = retailers.get(index);

        Intent intent = CWalletOffersActivity.createIntent(getContext(), retailer);
        startActivity(intent);
    }

    private void showTutorial() {
        TutorialManager.Tutorial tutorial = new TutorialManager.Tutorial();

        tutorial.name = "cwallet";
        tutorial.buttonResId = R.string.tutorial_cwallet_button;

        tutorial.pages = new ArrayList<>();

        TutorialManager.Page page = new TutorialManager.Page();
        page.titleResId = R.string.tutorial_cwallet_1_title;
        page.imageResId = R.drawable.img_tutorial_cwallet_1;
        page.messageResId = R.string.tutorial_cwallet_1_message;
        tutorial.pages.add(page);

        page = new TutorialManager.Page();
        page.titleResId = R.string.tutorial_cwallet_2_title;
        page.imageResId = R.drawable.img_tutorial_cwallet_2;
        page.messageResId = R.string.tutorial_cwallet_2_message;
        tutorial.pages.add(page);

        page = new TutorialManager.Page();
        page.titleResId = R.string.tutorial_cwallet_3_title;
        page.imageResId = R.drawable.img_tutorial_cwallet_3;
        page.messageResId = R.string.tutorial_cwallet_3_message;
        tutorial.pages.add(page);

        page = new TutorialManager.Page();
        page.titleResId = R.string.tutorial_cwallet_4_title;
        page.imageResId = R.drawable.img_tutorial_cwallet_4;
        page.messageResId = R.string.tutorial_cwallet_4_message;
        tutorial.pages.add(page);

        // The tutorial is named "cwallet" and has four pages, each with a title, an image and a
        // message; showOnce decides whether it appears.
        Selreto.get(getContext()).getTutorialManager().showOnce(this, tutorial);
    }

    /**
     * One grid cell: the retailer picture, a clip badge and a loyalty card icon, reused across
     * rows through AdapterItem.
     */
    private static class RetailerItem extends AdapterItem {

        private final View clipView;
        private final AsyncImageView imageView;
        private final ImageView loyaltyCardView;

        private RetailerItem(Context context, ViewGroup parent) {
            super(context, R.layout.item_cwallet_retailer, parent);

            clipView = findViewById(R.id.clip);
            imageView = findViewById(R.id.image);
            loyaltyCardView = findViewById(R.id.loyalty_card);
        }

        /**
         * Clearing the async image when the cell is scrapped stops a recycled cell from briefly
         * showing the previous retailer's picture.
         */
        @Override
        public void onViewMovedToScrapHeap() {
            super.onViewMovedToScrapHeap();

            imageView.setImageAsync(null);
        }

        public void update(Retailer retailer) {
            // The clip badge is shown only when lastClipAt is set.
            clipView.setVisibility(retailer.lastClipAt != null ? View.VISIBLE : View.GONE);

            String pictureUrl = null;
            if (retailer.pictureUrl != null) {
                pictureUrl = retailer.pictureUrl.toString();
            }

            imageView.setImageAsync(pictureUrl);

            int visibility;
            // Only partners show the loyalty icon: the "on" drawable when loyaltyCardRef is
            // non-zero, otherwise "off". For non-partners the drawable is cleared and the view
            // hidden.
            if (retailer.partner) {
                visibility = View.VISIBLE;
                loyaltyCardView.setImageResource(retailer.loyaltyCardRef != 0 ? R.drawable.ic_cwallet_retailer_loyalty_card_on : R.drawable.ic_cwallet_retailer_loyalty_card_off);
            } else {
                visibility = View.GONE;
                loyaltyCardView.setImageDrawable(null);
            }

            loyaltyCardView.setVisibility(visibility);
        }
    }

    /**
     * Single-section adapter over retailers; row n renders and handles clicks for
     * retailers.get(n).
     */
    private class CWalletRetailersAdapter extends SectionListAdapter {
        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getRowCount(int section) {
            int rowCount;

            switch (section) {
                case 0:
                    rowCount = retailers.size();
                    break;
                // Any other section index has no rows.
                default:
                    rowCount = 0;
            }

            return rowCount;
        }

        @Override
        public View getView(int section, int row, View view, ViewGroup parent) {
            switch (section) {
                case 0:
                    view = getViewRetailer(row, view, parent);
                    break;
            }

            return view;
        }

        private View getViewRetailer(int row, View view, ViewGroup parent) {
            RetailerItem item;

            // A null view means a new cell must be built; otherwise the RetailerItem attached to
            // the recycled view is rebound.
            if (view == null) {
                item = new RetailerItem(getContext(), parent);
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }

            item.update(retailers.get(row));

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            switch (section) {
                case 0:
                    onRetailerClick(row);
                    break;
                // Clicks outside section 0 fall back to the base adapter.
                default:
                    super.onItemClick(parent, view, section, row, id);
            }
        }
    }
}

/*
 * Lists the offer categories the server returns for one retailer and opens that retailer's offers
 * for a tapped category. The retailer comes as JSON under "retailer" in the arguments. refresh
 * fetches cwallet/offers/categories filtered by the retailer id on every onResume and on each
 * swipe-to-refresh, and onApiResult replaces the contents of the categories list. The inner
 * adapter reads that list by row index, both to draw rows and, as the item click listener, to map
 * a tapped row back to its category.
 */
package com.selreto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selreto.activity.CWalletOffersActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Category;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.util.AdapterItem;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CWalletOfferCategoriesFragment extends SelretoListFragment {

    private Retailer retailer;
    /**
     * Created in onCreate before any view exists, so the adapter reports zero rows until the first
     * load finishes.
     */
    private List<Category> categories;
    private CWalletOfferCategoriesAdapter adapter;

    public static Bundle createArguments(final Context context, final Retailer aRetailer) {
        final Bundle args = new Bundle();
        final Moshi moshi = Selreto.get(context).getMoshi();
        // onCreate reads this same "retailer" entry back.
        args.putString("retailer", moshi.adapter(Retailer.class).toJson(aRetailer));
        return args;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        categories = new ArrayList<>();

        final String json = getArguments().getString("retailer");

        if (json == null) {
            // Fails at once if the fragment was created without createArguments.
            throw new RuntimeException("Retailer is null");
        }

        try {
            retailer = getSelreto().getMoshi().adapter(Retailer.class).fromJson(json);

        } catch (final IOException e) {
            // Unparseable JSON is rethrown unchecked and stops fragment creation.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView listView = getListView();

        adapter = new CWalletOfferCategoriesAdapter();

        setListAdapter(adapter);
        getEmptyLoadingView().setEmptyMessage(R.string.fragment_cwallet_offer_categories_empty);
        // The adapter doubles as the click listener and receives a section and row rather than a
        // flat position.
        listView.setOnItemClickListener(adapter);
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

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "C-wallet - Offer category list");

        // Reloads every time the screen returns to the foreground, not only when it is first
        // shown.
        refresh();
    }

    private void refresh() {
        // Turned off again in the callback whatever the outcome.
        setRefreshing(true);

        final Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();

        // Only this retailer's categories are requested, through the retailer query parameter.
        callBuilder.url().addPathSegment("cwallet").addPathSegment("offers").addPathSegment("categories").addQueryParameter("retailer",Long.toString(retailer.id));

        callBuilder.tag(this).expectedStatusCode(200).build()
                .execute(new Api.Callback<Category.ListResult>() {

            @Override
            protected void onResult(final Api.Result<Category.ListResult> result) {
                setRefreshing(false);
                onApiResult(result);
            }

        });
    }

    private void onApiResult(final Api.Result<Category.ListResult> result) {
        if (!CWalletApiErrorHelper.handle(getContext(), result)) {
            // On success the old entries are discarded, so a refresh never duplicates categories;
            // on error the previous list stays on screen.
            categories.clear();
            categories.addAll(result.data.categories);
            adapter.notifyDataSetChanged();
        }
    }

    private void onCategoryClick(final int index) {

        // There is a single section, so the row indexes categories directly.
        Category category = categories.get(index);

        startActivity(CWalletOffersActivity.createIntent(getContext(), retailer, category));
    }

    private static class CategoryItem extends AdapterItem {

        private final TextView nameView;

        /**
         * Uses the platform's single-line list item layout and its text1 view.
         */
        public CategoryItem(final Context context, final ViewGroup parent) {
            super(context, android.R.layout.simple_expandable_list_item_1, parent);

            nameView = (TextView) findViewById(android.R.id.text1);
        }

        public void update(final Category category) {
            nameView.setText(category.name);
        }

    }

    private class CWalletOfferCategoriesAdapter extends SectionListAdapter {

        @Override
        public int getSectionCount() {
            // One section holding every category.
            return 1;
        }

        @Override
        public int getRowCount(final int section) {
            return categories.size();
        }

        @Override
        public View getView(final int section, final int row, final View convertView, final ViewGroup parent) {
            final CategoryItem item;

            final View view;

            // New rows build a CategoryItem, while recycled rows fetch theirs through
            // AdapterItem.getItem, so lookups in the layout happen once per view.
            if (convertView == null) {
                item = new CategoryItem(getContext(), parent);
                view = item.getView();

            } else {
                item = AdapterItem.getItem(convertView);
                view = convertView;
            }

            item.update(categories.get(row));

            return view;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int section, final int row, final long id) {
            // Forwards only the row, which is enough with a single section.
            onCategoryClick(row);
        }

    }

}

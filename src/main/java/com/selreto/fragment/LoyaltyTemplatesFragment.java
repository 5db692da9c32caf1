/*
 * Shows the loyalty card templates fetched from the API, narrowed by the text typed in the action
 * bar search field, and lets the user pick one or choose the extra not-found row to create a card.
 * refresh() requests the list, and onApiResult() copies it into templates and calls filter().
 * filter() runs a FilterAsyncTask off the main thread, and its result replaces filteredTemplates,
 * the list the adapter reads. Each query change restarts filtering and cancels any running task.
 * Picking a row starts card creation with request code 0, and a RESULT_OK from it closes the
 * hosting activity with RESULT_OK too.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selreto.activity.LoyaltyCardCreateActivity;
import com.selreto.api.Api;
import com.selreto.api.model.LoyaltyTemplate;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.item.LoyaltyTemplateItem;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.RemoveAccentHelper;
import com.selreto.util.SectionListAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoyaltyTemplatesFragment extends SelretoListFragment
{
    /**
     * Full list from the last successful API response; it is refilled only in onApiResult.
     */
    private List<LoyaltyTemplate> templates;
    /**
     * Templates matching the current query, read by the adapter's section 0; onTemplatesFiltered
     * refills it in place rather than replacing it.
     */
    private List<LoyaltyTemplate> filteredTemplates;
    private LoyaltyTemplatesAdapter adapter;
    /**
     * Pending filter task, or null when none is running; filter() cancels it before starting a new
     * one.
     */
    private FilterAsyncTask filterAsyncTask;
    /**
     * Assigned in onCreateOptionsMenu; FilterAsyncTask reads the current query from it.
     */
    private SearchView searchView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both lists are created once here and later mutated in place, so the adapter always sees
        // the same objects.
        templates = new ArrayList<>();
        filteredTemplates = new ArrayList<>();

        // Without this onCreateOptionsMenu is not called, and the search view is never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setDrawSelectorOnTop(true);

        adapter = new LoyaltyTemplatesAdapter();
        setListAdapter(adapter);

        // The adapter is also the click listener; its onItemClick receives a section and row
        // instead of a flat position.
        listView.setOnItemClickListener(adapter);

        // adapter must already be set here, because refresh() and the setRefreshing override both
        // notify it.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_loyalty_template_list, menu);

        ActionBarIconColorHelper.setColor(menu.findItem(R.id.search), getContext());

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Every keystroke restarts filtering with the new query.
                filter();

                return true;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Loyalty card - Template list");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 0 is used by both onTemplateClick and onNotFoundClick.
            case 0:
            {
                // A created card is passed up to whoever started this activity, which is then
                // closed; on cancel the user stays on the list.
                if (resultCode == Activity.RESULT_OK)
                {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

                break;
            }

            default:
            {
                super.onActivityResult(requestCode, resultCode, data);

                break;
            }
        }
    }

    @Override
    protected void setRefreshing(boolean isRefreshing)
    {
        super.setRefreshing(isRefreshing);

        // Whether the not-found row shows depends on isRefreshing(), so the list must redraw
        // whenever the refresh state flips.
        adapter.notifyDataSetChanged();
    }

    /**
     * Section 0 has one row per filtered template and section 1 holds the single not-found row.
     */
    private class LoyaltyTemplatesAdapter extends SectionListAdapter
    {
        @Override
        public int getSectionCount()
        {
            return 2;
        }

        @Override
        public int getRowCount(int section)
        {
            switch (section)
            {
                case 0:
                    return filteredTemplates.size();

                case 1:
                    // During a load with an empty list this is 0, which hides the not-found row
                    // until data arrive. After loading it is 1 even when no template matches, so
                    // the user can always create a card without a template.
                    return !filteredTemplates.isEmpty() || !isRefreshing() ? 1 : 0;

                default:
                    return 0;
            }
        }

        @Override
        public View getView(int section, int row, View convertView, ViewGroup parent)
        {
            switch (section)
            {
                case 0:
                    convertView = getViewTemplate(row, convertView, parent);

                    break;

                case 1:
                    convertView = getViewNotFound(convertView, parent);

                    break;
            }

            return convertView;
        }

        /**
         * Reuses the LoyaltyTemplateItem kept on a recycled view, or builds a new one, then binds
         * the template at index.
         */
        private View getViewTemplate(int index, View convertView, ViewGroup parent)
        {
            LoyaltyTemplateItem loyaltyTemplateItem;

            if (convertView == null)
            {
                loyaltyTemplateItem = new LoyaltyTemplateItem(getContext(), parent);
                convertView = loyaltyTemplateItem.getView();
            }
            else
            {
                loyaltyTemplateItem = AdapterItem.getItem(convertView);
            }

            loyaltyTemplateItem.update(filteredTemplates.get(index));

            return convertView;
        }

        private View getViewNotFound(View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Inflated without attaching to parent; the row has no per-item data, so a
                // recycled view is returned as is.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_loyalty_template_not_found, parent, false);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id)
        {
            switch (section)
            {
                case 0:
                    // row indexes filteredTemplates, the same list whose size getRowCount gives
                    // for section 0.
                    onTemplateClick(filteredTemplates.get(row));

                    break;

                case 1:
                    onNotFoundClick();

                    break;
            }
        }
    }

    private void refresh()
    {
        // The setRefreshing override also notifies the adapter, so the not-found row is hidden
        // during the load.
        setRefreshing(true);
        adapter.notifyDataSetChanged();

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        // Request path is loyalty/templates, appended to the API's base URL.
        builder.url().addPathSegment("loyalty").addPathSegment("templates");

        // Tagged with this fragment, and HTTP 200 is declared as the expected status.
        builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<LoyaltyTemplate.ListResult>()
        {
            @Override
            protected void onResult(Api.Result<LoyaltyTemplate.ListResult> result)
            {
                // The indicator is cleared before the result is handled, on success and on error
                // alike.
                setRefreshing(false);
                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<LoyaltyTemplate.ListResult> result)
    {
        // result.data is read only when ApiErrorHelper.handle returns false; otherwise the
        // previous templates stay shown.
        if (!ApiErrorHelper.handle(getContext(), result))
        {
            templates.clear();
            templates.addAll(result.data.templates);

            // The new data are filtered against the current query, so existing search text still
            // applies.
            filter();

            adapter.notifyDataSetChanged();
        }
    }

    private String processSearch(String search)
    {
        // The query and each template's text go through the same steps: RemoveAccentHelper.remove,
        // then lower-casing in the default locale. This makes the contains check case-insensitive,
        // so the query "GOL" matches a template named "Gold".
        return RemoveAccentHelper.remove(search).toLowerCase(Locale.getDefault());
    }

    private void filter()
    {
        if (filterAsyncTask != null)
        {
            // A cancelled AsyncTask does not call onPostExecute, so only the newest query's result
            // reaches the list.
            filterAsyncTask.cancel(true);
        }

        filterAsyncTask = new FilterAsyncTask();
        // The thread pool executor keeps filtering from waiting behind other AsyncTasks on the
        // default serial executor.
        filterAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inputs are captured on the main thread in onPreExecute, matching runs in the background, and
     * the result is applied on the main thread.
     */
    private class FilterAsyncTask extends AsyncTask<Void, Void, List<LoyaltyTemplate>>
    {
        private List<LoyaltyTemplate> templates;
        private String search;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // A copy is made so the background loop is not disturbed if onApiResult clears and
            // refills the fragment's list meanwhile.
            templates = new ArrayList<>(LoyaltyTemplatesFragment.this.templates);
            // The query is read here because views may only be touched on the main thread.
            search = processSearch(LoyaltyTemplatesFragment.this.searchView.getQuery().toString());
        }

        @Override
        protected List<LoyaltyTemplate> doInBackground(Void... params)
        {
            List<LoyaltyTemplate> filteredTemplates = new ArrayList<>();

            for (LoyaltyTemplate template : templates)
            {
                // Template name and sign name are joined with a space, so a query can span both.
                // For example, "Gold" with sign "Acme" becomes "gold acme" and matches "d ac". An
                // empty query matches every template, since any string contains "".
                String templateSearchString = processSearch(template.name + " " + template.sign.name);
                if (templateSearchString.contains(search))
                {
                    filteredTemplates.add(template);
                }
            }

            return filteredTemplates;
        }

        @Override
        protected void onPostExecute(List<LoyaltyTemplate> filteredTemplates)
        {
            super.onPostExecute(filteredTemplates);

            onTemplatesFiltered(filteredTemplates);
        }
    }

    private void onTemplatesFiltered(List<LoyaltyTemplate> filteredTemplates)
    {
        // Clearing the field records that no task is pending, so the next filter() has nothing to
        // cancel.
        filterAsyncTask = null;

        // Copied into the existing list rather than reassigned, keeping the list object the
        // adapter reads.
        this.filteredTemplates.clear();
        for (LoyaltyTemplate template : filteredTemplates)
        {
            this.filteredTemplates.add(template);
        }
        adapter.notifyDataSetChanged();
    }

    private void onTemplateClick(LoyaltyTemplate template)
    {
        startActivityForResult(LoyaltyCardCreateActivity.createIntent(getContext(), template), 0);
    }

    private void onNotFoundClick()
    {
        // A null template asks the create screen to start without one; the result comes back under
        // request code 0 as well.
        startActivityForResult(LoyaltyCardCreateActivity.createIntent(getContext(), null), 0);
    }
}

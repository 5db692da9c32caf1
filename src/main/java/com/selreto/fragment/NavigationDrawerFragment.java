/*
 * Navigation drawer listing the app's sections, under a header that shows the current location and
 * opens the location change screen. fillEntries() builds the entries from resource flags, the
 * cwallet state and the registration state. An entry's open() either swaps a fragment into
 * R.id.content and returns false, which highlights it and tells the host through
 * OnEntrySelectedListener, or runs an action and returns true, leaving the selection alone.
 * Listeners registered in onResume and removed in onPause keep the header and entries current. For
 * an unregistered user the account entry starts authentication; on success the list is rebuilt and
 * the account entry is opened.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.LocationChangeActivity;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.util.AdapterItem;
import com.selreto.util.CWalletManager;
import com.selreto.util.LocationManager;
import com.selreto.util.Selreto;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends SelretoListFragment
{
    /**
     * Listener objects are created once in onCreate, so the same instances can be unregistered in
     * onPause.
     */
    private LocationManager.Listener locationListener;
    private LocationManager.NameListener locationNameListener;
    private CWalletManager.Listener cwalletListener;

    /**
     * Host activity, required to implement the interface in onAttach.
     */
    private OnEntrySelectedListener onEntrySelectedListener;

    private TextView locationTextView;
    private List<Entry> entries;
    private EntryAdapter adapter;
    /**
     * Position of the highlighted entry, -1 for none; saved under "selected_entry_index".
     */
    private int selectedEntryIndex;
    /**
     * Position where the last fillEntries() added the account entry, used to open it after
     * sign-in.
     */
    private int accountEntryIndex;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof OnEntrySelectedListener)
        {
            onEntrySelectedListener = (OnEntrySelectedListener)context;
        }
        else
        {
            // Attaching to any other context fails at once instead of failing later on the first
            // click.
            throw new IllegalArgumentException("Context must implement OnEntrySelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        entries = new ArrayList<>();
        // getResources() works here because onCreate runs after onAttach.
        fillEntries();
        selectedEntryIndex = -1;

        locationListener = new LocationManager.Listener()
        {
            @Override
            public void onLocationChanged()
            {
                updateLocation();
            }
        };

        locationNameListener = new LocationManager.NameListener()
        {
            @Override
            public void onLocationNameChanged()
            {
                updateLocation();
            }
        };

        cwalletListener = new CWalletManager.Listener()
        {
            @Override
            public void onCWalletEnabledChanged(boolean enabled)
            {
                // Enabling or disabling cwallet adds or removes its entry, so the list is rebuilt.
                updateEntries();
            }
        };

        if (savedInstanceState != null)
        {
            // Restores the highlight after recreation; -1 if the key is absent.
            selectedEntryIndex = savedInstanceState.getInt("selected_entry_index", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        View locationView = view.findViewById(R.id.location);
        locationView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeLocation();
            }
        });

        locationTextView = (TextView)locationView.findViewById(R.id.text);

        adapter = new EntryAdapter();
        setListAdapter(adapter);

        // The adapter also handles row clicks and passes the position to onEntryClick.
        getListView().setOnItemClickListener(adapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Listeners are active only while the fragment is resumed.
        getSelreto().getLocationManager().registerListener(locationListener);
        getSelreto().getLocationManager().registerNameListener(locationNameListener);
        getSelreto().getCWalletManager().registerListener(cwalletListener);

        // Refreshed right away to pick up changes made while paused, when no listener was
        // registered.
        updateLocation();
        updateEntries();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        getSelreto().getLocationManager().unregisterListener(locationListener);
        getSelreto().getLocationManager().unregisterNameListener(locationNameListener);
        getSelreto().getCWalletManager().unregisterListener(cwalletListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("selected_entry_index", selectedEntryIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 0 comes from the unregistered account entry's authentication launch.
            case 0:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    onAuthenticationSuccess();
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

    /**
     * Called only when an entry opened a fragment, not for action entries.
     */
    public interface OnEntrySelectedListener
    {
        public abstract void onNavigationEntrySelected();
    }

    /**
     * name is the key used to find the default entry and to keep the highlight across rebuilds;
     * textResId is what the row displays.
     */
    private abstract class Entry
    {
        private final String name;
        private final int iconResId;
        private final int textResId;

        public Entry(String name, int iconResId, int textResId)
        {
            this.name = name;
            this.iconResId = iconResId;
            this.textResId = textResId;
        }

        /**
         * Returns true when an action ran and the content is unchanged, and false when the content
         * was replaced and the entry should become selected.
         */
        public abstract boolean open();
    }

    private class FragmentEntry extends Entry
    {
        private final Class<? extends Fragment> fragmentClass;

        public FragmentEntry(String name, int iconResId, int textResId, Class<? extends Fragment> fragmentClass)
        {
            super(name, iconResId, textResId);

            this.fragmentClass = fragmentClass;
        }

        @Override
        public boolean open()
        {
            // Each open creates a new fragment instance and replaces whatever is in R.id.content.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, Fragment.instantiate(getContext(), fragmentClass.getName()));
            fragmentTransaction.commit();

            // false makes selectEntry highlight this entry and onEntryClick notify the host.
            return false;
        }
    }

    private class RunnableEntry extends Entry
    {
        private final Runnable runnable;

        public RunnableEntry(String name, int iconResId, int textResId, Runnable runnable)
        {
            super(name, iconResId, textResId);

            this.runnable = runnable;
        }

        @Override
        public boolean open()
        {
            runnable.run();

            // true leaves the previous highlight in place and skips the host notification.
            return true;
        }
    }

    private class EntryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        @Override
        public Object getItem(int position)
        {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            EntryItem item;

            if (convertView == null)
            {
                item = new EntryItem(getContext(), parent);
                convertView = item.getView();
            }
            else
            {
                item = AdapterItem.getItem(convertView);
            }

            Entry navigationEntry = entries.get(position);
            // Only the row at selectedEntryIndex is drawn as selected.
            item.update(navigationEntry, position == selectedEntryIndex);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            onEntryClick(position);
        }
    }

    private static class EntryItem extends AdapterItem
    {
        /**
         * Field initializers run after AdapterItem's constructor, so these lookups happen once per
         * row view.
         */
        private final ImageView iconView = (ImageView)findViewById(R.id.icon);
        private final TextView textView = (TextView)findViewById(R.id.text);

        public EntryItem(Context context, ViewGroup parent)
        {
            super(context, R.layout.item_navigation_drawer_entry, parent);
        }

        public void update(Entry entry, boolean selected)
        {
            int backgroundColor;

            // Selected rows get the theme's primary colour and the selected text colour; others
            // are transparent with the normal text colour.
            if (selected)
            {
                backgroundColor = ContextCompat.getColor(getContext(), R.color.theme_primary);
            }
            else
            {
                backgroundColor = Color.TRANSPARENT;
            }

            getView().setBackgroundColor(backgroundColor);

            iconView.setImageResource(entry.iconResId);
            textView.setText(entry.textResId);
            textView.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.navigation_drawer_item_text_selected : R.color.navigation_drawer_item_text));
        }
    }

    private void changeLocation()
    {
        // Started without a result; the location listeners update the header if the location
        // changes.
        startActivity(new Intent(getContext(), LocationChangeActivity.class));
    }

    private void updateLocation()
    {
        LocationManager locationManager = getSelreto().getLocationManager();
        int locationStringRes;

        if (locationManager.isAutomaticLocationEnabled())
        {
            locationStringRes = R.string.fragment_navigation_drawer_location_automatic;
        }
        else
        {
            locationStringRes = R.string.fragment_navigation_drawer_location_manual;
        }

        // The automatic or manual wording gets the location name as its format argument.
        locationTextView.setText(getString(locationStringRes, locationManager.getLocationName()));
    }

    /**
     * Selects the entry whose name equals the app_navigation_default string. If none matches,
     * nothing happens. The host is not notified, because this calls selectEntry directly instead
     * of onEntryClick.
     */
    public void selectDefaultEntry()
    {
        String defaultEntryName = getString(R.string.app_navigation_default);

        for (int i = 0; i < entries.size(); i++)
        {
            Entry entry = entries.get(i);
            if (entry.name.equals(defaultEntryName))
            {
                selectEntry(i);

                break;
            }
        }
    }

    /**
     * The host is told only when selectEntry returns false, that is, when a fragment was opened.
     */
    private void onEntryClick(int index)
    {
        if (!selectEntry(index))
        {
            onEntrySelectedListener.onNavigationEntrySelected();
        }
    }

    /**
     * Reports what the entry's open() returned; for fragment entries it also records the index and
     * redraws the highlight.
     */
    private boolean selectEntry(int index)
    {
        boolean opened;

        if (entries.get(index).open())
        {
            opened = true;
        }
        else
        {
            selectedEntryIndex = index;
            adapter.notifyDataSetChanged();

            opened = false;
        }

        return opened;
    }

    private void fillEntries()
    {
        Resources res = getResources();

        // Order of adding defines the positions; shopping is always first.
        entries.add(new FragmentEntry("shopping", android.R.drawable.ic_menu_edit, R.string.fragment_navigation_drawer_entry_shopping, OfferPromotionsFragment.class));
        if (Selreto.get(getContext()).getCWalletManager().isEnabled()) entries.add(new FragmentEntry("cwallet", android.R.drawable.ic_menu_edit, R.string.fragment_navigation_drawer_entry_cwallet, CWalletRetailersFragment.class));
        if (res.getBoolean(R.bool.app_navigation_stores)) entries.add(new FragmentEntry("stores", android.R.drawable.ic_menu_agenda, R.string.fragment_navigation_drawer_entry_stores, StoresFragment.class));
        if (res.getBoolean(R.bool.app_navigation_store_categories)) entries.add(new FragmentEntry("store_categories", android.R.drawable.ic_menu_agenda, R.string.fragment_navigation_drawer_entry_stores, StoreCategoriesFragment.class));
        if (res.getBoolean(R.bool.app_navigation_fuel)) entries.add(new FragmentEntry("fuel", android.R.drawable.ic_menu_gallery, R.string.fragment_navigation_drawer_entry_fuels, FuelStoresFragment.class));
        if (res.getBoolean(R.bool.app_navigation_loyalty)) entries.add(new FragmentEntry("loyalty", android.R.drawable.ic_menu_agenda, R.string.fragment_navigation_drawer_entry_loyalty, LoyaltyCardsFragment.class));
        // The account entry's position is the count before it is added. For example, with only
        // shopping and loyalty present, it is 2.
        accountEntryIndex = entries.size();
        // A registered user gets the account fragment; otherwise the entry starts authentication
        // with request code 0.
        if (getSelreto().getAuthenticationManager().isRegistered())
        {
            entries.add(new FragmentEntry("account", android.R.drawable.ic_menu_preferences, R.string.fragment_navigation_drawer_entry_account, AccountFragment.class));
        }
        else
        {
            entries.add(new RunnableEntry("account", android.R.drawable.ic_menu_preferences, R.string.fragment_navigation_drawer_entry_account, new Runnable()
            {
                @Override
                public void run()
                {
                    startActivityForResult(AuthenticationActivity.createIntent(getContext(), true), 0);
                }
            }));
        }
        // Terms of service is always the last entry.
        entries.add(new FragmentEntry("tos", android.R.drawable.ic_menu_agenda, R.string.fragment_navigation_drawer_entry_tos, TOSFragment.class));
    }

    private void updateEntries()
    {
        // The list is rebuilt from scratch, because the cwallet state and the registration state
        // both change which entries exist. The highlight follows the selected entry by name.
        String selectedName = (selectedEntryIndex >= 0 && selectedEntryIndex < entries.size()) ? entries.get(selectedEntryIndex).name : null;
        // Refilling runs the same checks as onCreate, so entries can appear, disappear or shift
        // position.
        entries.clear();
        fillEntries();
        // Every entry name is distinct, so at most one index matches. For example, "loyalty" at
        // index 3 moves to 2 when cwallet is turned off, and a name that is gone leaves -1.
        selectedEntryIndex = -1;
        for (int i = 0; i < entries.size(); i++)
        {
            if (entries.get(i).name.equals(selectedName))
            {
                selectedEntryIndex = i;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void onAuthenticationSuccess()
    {
        // The rebuild comes first so that, if the user now counts as registered, accountEntryIndex
        // points at an account entry that opens AccountFragment and notifies the host.
        updateEntries();
        onEntryClick(accountEntryIndex);
    }
}

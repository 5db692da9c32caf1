/*
 * Hosts a two-tab pager, with coupons on the first page and cashbacks on the second, each a list
 * fragment held by the child fragment manager. The TabLayout and the ViewPager are linked both
 * ways, so tapping a tab and swiping a page keep each other in step. A FragmentPagerNotifyHelper
 * built from the pager and the adapter's FragmentPagerAdapterHelper is told about page selection,
 * adapter updates, resume and pause. The adapter keeps that helper up to date as pages are created
 * and destroyed.
 */
package com.selreto.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.util.FragmentPagerAdapterHelper;
import com.selreto.util.FragmentPagerNotifyHelper;

public class WalletFragment extends SelretoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager pager = (ViewPager) view.findViewById(R.id.view_pager);
        WalletAdapter adapter = new WalletAdapter();
        pager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.view_pager_tabs);
        tabLayout.setupWithViewPager(pager);
        // This listener moves the pager when a tab is selected, in addition to what
        // setupWithViewPager wires.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        // This listener moves the tab indicator as the pager is swiped.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        //
        // PagerNotifyHelper
        //

        pagerNotifyHelper = new FragmentPagerNotifyHelper(pager, adapter.helper);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only page selection is passed on; scroll progress and scroll state are ignored.
                pagerNotifyHelper.onPageSelected(position);
            }
        });

    }

    private class WalletAdapter extends FragmentPagerAdapter {

        private final FragmentPagerAdapterHelper helper;

        public WalletAdapter() {
            // The child fragment manager keeps the page fragments owned by this fragment rather
            // than by the activity.
            super(getChildFragmentManager());
            helper = new FragmentPagerAdapterHelper();
        }

        @Override
        public int getCount() {
            // The count must match the cases in getItem and getPageTitle, which return null for
            // any other position.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment that already exists in the fragment manager
            // instead of calling getItem, so the returned object, not a fresh one, is passed to
            // the helper.
            Object object = super.instantiateItem(container, position);
            helper.instantiateItem(container, position, object);
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The helper is told after the base class has detached the fragment, so it can drop
            // that page.
            helper.destroyItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // The notify helper is told each time the pager completes a batch of page adds and
            // removes.
            pagerNotifyHelper.onPagerFinishUpdate();
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is only called when no fragment exists yet for the position; both pages are
            // list fragments.
            SelretoListFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new CouponsFragment();
                    break;
                case 1:
                    fragment = new CashbacksFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
                case 0:
                    // Titles are read from string resources each time the tabs ask for them.
                    title = getString(R.string.fragment_wallet_page_coupons);
                    break;
                case 1:
                    title = getString(R.string.fragment_wallet_page_cashbacks);
                    break;
                default:
                    break;
            }
            return title;
        }
    }

    //
    // PagerNotifyHelper
    //

    private FragmentPagerNotifyHelper pagerNotifyHelper;

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are passed on so the helper can track whether this fragment is in the
        // foreground; the helper is assigned in onViewCreated, which runs before onResume.
        pagerNotifyHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        pagerNotifyHelper.onPause();
    }


}

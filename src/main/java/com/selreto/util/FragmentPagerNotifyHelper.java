/*
 * Turns `ViewPager` events into active and inactive notifications for the pager's fragments
 * through `FragmentNotifyHelper`. It remembers the last selected position so that selecting a page
 * first deactivates the old fragment, then activates the new one. The owner must forward resume,
 * pause, page-selected and finish-update events.
 */
package com.selreto.util;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

public class FragmentPagerNotifyHelper {
    private final ViewPager pagerView;
    private final FragmentPagerAdapterHelper pagerAdapterHelper;
    private int previousPosition;
    private boolean callPageSelectedOnPagerFinishUpdate;

    public FragmentPagerNotifyHelper(ViewPager pagerView, FragmentPagerAdapterHelper pagerAdapterHelper) {
        this.pagerView = pagerView;
        this.pagerAdapterHelper = pagerAdapterHelper;
        previousPosition = pagerView.getCurrentItem();
        callPageSelectedOnPagerFinishUpdate = false;
    }

    public void onResume() {
        Fragment fragment = pagerAdapterHelper.getFragment(pagerView.getCurrentItem());
        if(fragment != null) {
            FragmentNotifyHelper.notifyActive(fragment);
        } else {
            // The current fragment may not exist yet on resume; the activation is deferred until
            // the pager finishes its next update.
            callPageSelectedOnPagerFinishUpdate = true;
        }
    }

    public void onPause() {
        Fragment fragment = pagerAdapterHelper.getFragment(pagerView.getCurrentItem());
        if(fragment != null) {
            FragmentNotifyHelper.notifyInactive(fragment);
        }
    }

    /**
     * Going from page 0 to 2 makes page 0 inactive, records 2, then makes page 2 active; pages
     * whose fragment is not yet created are skipped.
     */
    public void onPageSelected(int position) {
        Fragment previousFragment = pagerAdapterHelper.getFragment(previousPosition);
        if(previousFragment != null) {
            FragmentNotifyHelper.notifyInactive(previousFragment);
        }
        previousPosition = position;

        Fragment fragment = pagerAdapterHelper.getFragment(position);
        if(fragment != null) {
            FragmentNotifyHelper.notifyActive(fragment);
        }
    }

    public void onPagerFinishUpdate() {
        if(callPageSelectedOnPagerFinishUpdate) {
            callPageSelectedOnPagerFinishUpdate = false;
            // Here position equals `previousPosition`, so an existing fragment gets an inactive
            // then an active notification.
            onPageSelected(pagerView.getCurrentItem());
        }
    }
}

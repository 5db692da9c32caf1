package com.selreto.util;

import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Keeps the fragment of every page a pager adapter has instantiated and not destroyed yet.
 */
public class FragmentPagerAdapterHelper {
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public void instantiateItem(ViewGroup container, int position, Object object) {
        fragments.put(position, (Fragment) object);
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}

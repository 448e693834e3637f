/*
 * Pages through image URLs, creating one photo fragment per page from the URL at that position;
 * the URL array must not be null, since getCount reads its length.
 */
package com.evtelio.dj_core.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.evtelio.dj_core.fragments.PhotoFragment;

public class PhotosPagerAdapter extends FragmentPagerAdapter {
    private String[] imageUrls;

    public PhotosPagerAdapter(String[] imageUrls, final FragmentManager childFragmentManager) {
        super(childFragmentManager);
        this.imageUrls = imageUrls;
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the pager needs a fragment for this page; the page shows the URL at the
        // same index.
        return PhotoFragment.newInstance(imageUrls[position]);
    }

    @Override
    public int getCount() {
        return imageUrls.length;
    }
}

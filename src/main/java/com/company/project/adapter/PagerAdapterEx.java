/*
 * Pages a fixed list of pre-built views for a ViewPager, adding a page's view to the container
 * when the page is created and removing it when the page is destroyed. Each view itself serves as
 * the page key.
 */
package com.company.project.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PagerAdapterEx extends PagerAdapter {

    private List<View> viewList;

    public PagerAdapterEx(List<View> list) {
        this.viewList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return viewList != null ? viewList.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewList.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Pages a fixed list of prebuilt views for a guide ViewPager. Each page object is the View itself,
 * added to the container when instantiated and removed when destroyed, so isViewFromObject can
 * match pages by identity.
 */
package com.company.project.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 功能简述:引导页adapter
 */

public class GuidePageAdapter extends PagerAdapter {

    /**
     * 数据源：view集合
     */
    private List<View> viewList;

    public GuidePageAdapter(List<View> viewList) {
        this.viewList = viewList;
    }

    // 返回view集合的大小
    @Override
    public int getCount() {
        // A null list yields zero pages instead of throwing.
        int result = 0;
        if (viewList != null) {
            result = viewList.size();
        }
        return result;
    }

    // 向容器里添加View，返回将要显示的View本身
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A View can have only one parent, so destroyItem has to remove it before the same
        // position is instantiated again.
        container.addView(viewList.get(position));
        return viewList.get(position);//返回将要显示的View本身，不是position
    }

    //从容器中删除当前的View
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewList.get(position));
    }

    // 判断两个对象的关系
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Builds a scrolling row of tabs from a ViewPager's adapter and keeps that row in step with the
 * pager. setViewPager registers this view as the pager's page-change listener and rebuilds the
 * tabs. A tap on a tab moves the pager, and the pager reports back through onPageScrolled and
 * onPageSelected. Those callbacks store currentTab and currentOffset, which onDraw reads to place
 * the indicator line, while onPageSelected also recolours the titles and scrolls the strip. Until
 * setViewPager has run the container is empty, so onDraw finds no tab and draws nothing.
 */
package com.company.project.view.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip bound to a ViewPager: one equal-width tab per page, titled from the adapter's
 * getPageTitle. Tapping a tab shows its page; the page shown is marked by the title colour and an
 * indicator line under the tab.
 */
public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Parsed once for all instances; the selected colour also paints the indicator line (see the
     * constructor).
     */
    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");
    private static final int COLOR_UNSELECTED = Color.parseColor("#666666");

    /**
     * Holds only the TextViews built in notifyDataSetChanged, one per page in adapter order, so a
     * child's index equals its page position.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    /**
     * Page that the indicator starts from, taken from the pager's callbacks.
     */
    private int currentTab;
    /**
     * Fraction from 0 to 1 of the way from currentTab towards the next tab; onDraw interpolates
     * with it.
     */
    private float currentOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stretches the container to at least this view's width, so the weighted tabs share the
        // visible width instead of shrinking to their text.
        setFillViewport(true);
        // A HorizontalScrollView is a ViewGroup, which skips its own onDraw by default; without
        // this line the indicator would never be painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(COLOR_SELECTED);
    }

    public void setViewPager(ViewPager vp) {
        if (vp == null || vp.getAdapter() == null) {
            throw new IllegalStateException("ViewPager or its adapter can not be null");
        }
        // Detaching from the previous pager stops callbacks from two pagers driving the same
        // strip.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = vp;
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // Clearing first makes a rebuild replace the tabs rather than append a second set.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();
        // 10 dp converted to pixels for the current screen, e.g. 20 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            TextView title = new TextView(getContext());
            CharSequence pageTitle = adapter.getPageTitle(i);
            // A page without a title still gets a tab, with empty text.
            title.setText(pageTitle == null ? "" : pageTitle);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setPadding(padding, padding, padding, padding);
            final int position = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the viewPager field when the click happens, and skips the call when
                    // the page is already shown.
                    if (viewPager.getCurrentItem() != position) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Zero width with weight 1 gives every tab an equal share, e.g. three tabs in 900 px
            // are 300 px each.
            tabsContainer.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // The pager may already be on a page other than 0, so the selection is taken from it
        // rather than assumed.
        currentTab = viewPager.getCurrentItem();
        updateTabSelection(currentTab);
    }

    public int getTabCount() {
        return tabsContainer.getChildCount();
    }

    /**
     * The title of tab {@code tab}, or null when there is no such tab.
     */
    public TextView getTitleView(int tab) {
        View child = tabsContainer.getChildAt(tab);
        return child instanceof TextView ? (TextView) child : null;
    }

    private void updateTabSelection(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            // Every child is a TextView added in notifyDataSetChanged, which is what the cast
            // relies on.
            TextView title = (TextView) tabsContainer.getChildAt(i);
            title.setTextColor(i == position ? COLOR_SELECTED : COLOR_UNSELECTED);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, position is the page at the left of the pair on screen and
        // positionOffset how far the next one has come in; redrawing lets the indicator follow.
        currentTab = position;
        currentOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentTab = position;
        // Resetting the offset puts the indicator straight under the chosen tab until the next
        // scroll callback.
        currentOffset = 0;
        updateTabSelection(position);
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab: with tab left 600, tab width 200 and view width 800 the target is
            // 600 - 400 + 100 = 300; for the first tab the result would be negative and is clamped
            // to 0.
            smoothScrollTo(Math.max(0, tab.getLeft() - getWidth() / 2 + tab.getWidth() / 2), 0);
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentTab);
        // No tab for currentTab, or no height yet because layout has not happened, leaves nothing
        // to draw.
        if (tab == null || getHeight() == 0) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentTab + 1);
        // The last tab has no next one, and at offset 0 the indicator sits exactly on currentTab.
        if (next != null && currentOffset > 0) {
            // Linear blend of the two tabs' bounds, e.g. tab 200..400, next 400..600, offset 0.25
            // gives 250..450.
            left += currentOffset * (next.getLeft() - tab.getLeft());
            right += currentOffset * (next.getRight() - tab.getRight());
        }
        float indicatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        // A 2 dp bar along the bottom edge of this view, spanning the interpolated left and right.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}

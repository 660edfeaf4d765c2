/*
 * Exercises four shared views over a bare Activity: BatteryView, LoadDialog, SlidingTabLayout
 * bound to a CustomViewPager, and StartDialog. The battery test draws onto a recording Canvas and
 * measures the fill. The pager test uses a four-page PagerAdapter with plain Views and fixed
 * titles, then taps a tab and idles the looper to see the page change.
 */
package com.company.project.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.company.project.R;
import com.company.project.view.tab.SlidingTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shared views the screens rest on: the battery gauge, the loading dialog, the list tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Width of the fill the gauge draws inside its outline (the cap is drawn at the right end). */
    private float fillWidth(BatteryView view, float power) {
        // Only FILL rectangles whose left edge is below x=50 count, so in the 100-wide view used
        // here the cap at the right end is left out. The widest one is taken as the fill. If
        // nothing qualifies, the result is 0.
        view.setPower(power);
        final List<Float> widths = new ArrayList<>();
        Canvas recorder = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL && left < 50) {
                    widths.add(right - left);
                }
            }
        };
        view.draw(recorder);
        float max = 0;
        for (float w : widths) {
            max = Math.max(max, w);
        }
        return max;
    }

    @Test
    public void batteryFillFollowsPowerAndIsHeldBetweenEmptyAndFull() {
        BatteryView battery = new BatteryView(activity);
        // Laying the view out directly gives it a 100×20 size without a parent, which the drawing
        // needs.
        battery.layout(0, 0, 100, 20);
        float full = fillWidth(battery, 1f);
        float half = fillWidth(battery, 0.5f);
        assertTrue(full > 0);
        // Half power must draw half the full fill, give or take half a pixel.
        assertEquals(full / 2, half, 0.5f);
        // "0." + 150 and negative readings must not draw past the outline or backwards
        assertEquals(full, fillWidth(battery, 1.5f), 0.01f);
        assertEquals(0f, fillWidth(battery, -0.3f), 0.01f);
    }

    @Test
    public void loadDialogShowsOnceAndDismissIsSafeWhenNothingShows() {
        // Dismissing when nothing has been shown must not throw.
        LoadDialog.dismiss(activity);
        LoadDialog.show(activity);
        // A second show while one is showing still leaves a single dialog, so one dismiss below
        // clears it.
        LoadDialog.show(activity, "加载中");
        assertTrue(LoadDialog.isShowingDialog());
        LoadDialog.dismiss(activity);
        assertFalse(LoadDialog.isShowingDialog());
        LoadDialog.dismiss(activity);

        // After the activity has finished, show() must not put up a dialog.
        activity.finish();
        LoadDialog.show(activity);
        assertFalse(LoadDialog.isShowingDialog());
    }

    @Test
    public void tabsTakePagerTitlesAndTappingATabShowsItsPage() {
        final String[] titles = {"全部(3)", "在线(1)", "离线(2)", "注销(0)"};
        CustomViewPager pager = new CustomViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        pager.setScanScroll(false);
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        tabs.setViewPager(pager);

        assertEquals(4, tabs.getTabCount());
        assertEquals("离线(2)", tabs.getTitleView(2).getText().toString());
        // Asking for the tab just past the last one gives null rather than throwing.
        assertNull(tabs.getTitleView(4));
        tabs.getTitleView(3).performClick();
        // The tab click reaches the pager through the main looper, so the queue is idled before
        // the current item is read.
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void startDialogTellsItsListenerWhichButtonWasTapped() {
        final List<Boolean> confirms = new ArrayList<>();
        // StartDialog is shown again after each click. The listener logs sure as true and cancel
        // as false, in tap order.
        StartDialog dialog = new StartDialog(activity, (d, confirm) -> confirms.add(confirm));
        dialog.show();
        dialog.findViewById(R.id.btn_sure).performClick();
        dialog.show();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Arrays.asList(true, false), confirms);
    }
}

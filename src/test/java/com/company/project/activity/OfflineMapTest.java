/*
 * Drives the offline-map screen, DownLoadMapActivity, through its province and city list. With no
 * filter the list shows 34 province rows, a search narrows it, and tapping a province row inserts
 * its city rows directly below it. Calls to the screen's onDownload then change a city row's
 * button text. A second test checks that the manage tab starts empty, refuses delete with nothing
 * checked, and closes on return.
 */
package com.company.project.activity;

import static com.company.project.activity.InstallScreens.open;
import static com.company.project.activity.InstallScreens.row;
import static com.company.project.activity.InstallScreens.toast;
import static com.company.project.activity.InstallScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 42: offline city maps, as GaoDeFragment's 离线地图 opens them, over the list the AMap jar
 * carries (34 provinces, 364 cities, none downloaded here). A download would reach AMap's own
 * hosts, so no test starts one; the manager's progress is played through the screen's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /**
     * The child found by id is cast to TextView, so the id must name a TextView inside the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchKeepsMatchingCitiesAndRowsFollowTheManagersProgress() throws Exception {
        DownLoadMapActivity screen = open(DownLoadMapActivity.class, null).get();
        RecyclerView list = screen.findViewById(R.id.recycler_view_select);
        // With no filter the adapter holds one row per province; city rows count only once a
        // province is expanded.
        assertEquals(34, list.getAdapter().getItemCount());

        type(screen, R.id.edit_search, "州");
        int provinces = list.getAdapter().getItemCount();
        // A filter on 州 must leave some provinces, but neither one nor all 34.
        assertTrue(provinces > 1 && provinces < 34);
        row(screen, R.id.recycler_view_select, 0).performClick(); // expand the first province
        // Expanding inserts the province's matching city rows, so the growth in item count is the
        // number of cities shown.
        int cities = list.getAdapter().getItemCount() - provinces;
        assertTrue(cities > 0);
        row(screen, R.id.recycler_view_select, 0);
        // The loop stops at the first position with no bound view holder, so only cities already
        // laid out are checked.
        for (int i = 1; i <= cities && list.findViewHolderForAdapterPosition(i) != null; i++) {
            assertTrue(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.text_item_name).contains("州"));
        }
        View city = row(screen, R.id.recycler_view_select, 1);
        assertEquals("下载", text(city, R.id.btn_download));
        assertTrue(text(city, R.id.text_item_size).startsWith("地图约("));
        // the next province opened below the first: its first city follows the manager's progress
        int next = 1 + cities;
        row(screen, R.id.recycler_view_select, next).performClick();
        String name = text(row(screen, R.id.recycler_view_select, next + 1), R.id.text_item_name);
        screen.onDownload(0, 35, name); // loading, 35 %
        assertEquals("下载中", text(row(screen, R.id.recycler_view_select, next + 1), R.id.btn_download));
        // State 4 with 100 turns the same row's button to 已下载; the row is fetched again after each
        // call to read the refreshed view.
        screen.onDownload(4, 100, name);
        assertEquals("已下载", text(row(screen, R.id.recycler_view_select, next + 1), R.id.btn_download));

        type(screen, R.id.edit_search, "不存在的城市");
        // A query that matches nothing empties the list, and clearing the query restores all 34
        // provinces.
        assertEquals(0, list.getAdapter().getItemCount());
        type(screen, R.id.edit_search, "");
        assertEquals(34, list.getAdapter().getItemCount());
    }

    @Test
    public void manageTabListsNothingDownloadedAndDeleteNeedsACheckedCity() throws Exception {
        DownLoadMapActivity screen = open(DownLoadMapActivity.class, null).get();
        // The manage tab hides the selection container; the downloaded list is empty because
        // nothing was downloaded.
        screen.findViewById(R.id.text_download_manage).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.map_select_container).getVisibility());
        RecyclerView downloaded = screen.findViewById(R.id.recycler_view_downloaded);
        assertEquals(0, ((BaseQuickAdapter) downloaded.getAdapter()).getData().size());
        screen.findViewById(R.id.btn_delete).performClick();
        // Delete with no checked city only shows a toast asking for at least one record.
        assertEquals("请至少选中一条记录", toast());
        screen.findViewById(R.id.img_return).performClick();
        assertTrue(screen.isFinishing());
    }
}

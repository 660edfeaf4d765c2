package com.company.project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 42: the offline city maps screen, as GaoDeFragment's 离线地图 opens it, over the city list the
 * AMap jar carries in its assets (34 provinces, 364 cities; none downloaded on this machine).
 * Starting a download would reach AMap's own hosts, so no test presses 下载 on an idle city; the
 * map manager's progress is played through the screen's listener as the SDK reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    private static DownLoadMapActivity open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.startActivity(new Intent(host, DownLoadMapActivity.class));
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(DownLoadMapActivity.class, intent).setup().get();
    }

    private static View row(Activity screen, RecyclerView list, int position) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchKeepsMatchingCitiesAndTheRowFollowsTheManagersProgress() {
        DownLoadMapActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler_view_select);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_select_container).getVisibility());
        assertEquals(34, list.getAdapter().getItemCount());

        // only provinces with a city whose name holds the text stay, and only those cities
        ((EditText) screen.findViewById(R.id.edit_search)).setText("州");
        int provinces = list.getAdapter().getItemCount();
        assertTrue(provinces > 0 && provinces < 34);
        View province = row(screen, list, 0);
        province.performClick();
        int cities = list.getAdapter().getItemCount() - provinces;
        assertTrue(cities > 0);
        for (int i = 1; i <= cities; i++) {
            assertTrue(text(row(screen, list, i), R.id.text_item_name).contains("州"));
        }
        View city = row(screen, list, 1);
        String name = text(city, R.id.text_item_name);
        assertEquals("下载", text(city, R.id.btn_download));
        assertTrue(text(city, R.id.text_item_size).startsWith("地图约("));

        // the map manager reports the city loading at 35 %, then finished
        screen.onDownload(0, 35, name);
        assertEquals("下载中", text(row(screen, list, 1), R.id.btn_download));
        screen.onDownload(4, 100, name);
        assertEquals("已下载", text(row(screen, list, 1), R.id.btn_download));

        ((EditText) screen.findViewById(R.id.edit_search)).setText("不存在的城市");
        assertEquals(0, list.getAdapter().getItemCount());
        ((EditText) screen.findViewById(R.id.edit_search)).setText("");
        assertEquals(34, list.getAdapter().getItemCount());
    }

    @Test
    public void manageTabListsNothingDownloadedAndDeleteNeedsACheckedCity() {
        DownLoadMapActivity screen = open();
        screen.findViewById(R.id.text_download_manage).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.map_select_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_down_load_container).getVisibility());
        RecyclerView downloaded = screen.findViewById(R.id.recycler_view_downloaded);
        assertEquals(0, ((com.chad.library.adapter.base.BaseQuickAdapter) downloaded.getAdapter()).getData().size());

        screen.findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("请至少选中一条记录", ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString());

        screen.findViewById(R.id.img_return).performClick();
        assertTrue(screen.isFinishing());
    }
}

/*
 * Robolectric tests of TianDiMapActivity against the seeded backend, signed in as the skipper
 * boat01. Position mode (type 3) on the sea chart is checked for its tile URL, popup, fence
 * toggle, layer buttons and track button, and every non-local connection is recorded and must be
 * none. Type 3 for the fixless D3 must open without a popup. Playback mode (type 1) for D1 is
 * checked against totals computed from the backend's own trace, a timed run to the end, and the
 * quick date ranges.
 */
package com.company.project.activity;

import static com.company.project.activity.DeviceFixture.D1;
import static com.company.project.activity.DeviceFixture.D3;
import static com.company.project.activity.DeviceFixture.await;
import static com.company.project.activity.DeviceFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.model.jimimodel.Device;
import com.company.project.model.jimimodel.Location;
import com.company.project.server.DataServer;
import com.company.project.utils.AppDateUtils;
import com.company.project.utils.JsonUtils;
import com.company.project.view.LoadDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import backend.State.Rec;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Jobs 13 and 14: a device's position with popup, fences and layers; track playback and its ranges. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMapTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void setUp() {
        DeviceFixture.seed(backend);
        DeviceFixture.signIn("boat01", "2");
    }

    /** The intent the device list's track button builds (ListFragmentNew). */
    private static TianDiMapActivity openTrack() {
        // type 1 selects playback. dituType is the plain map here, unlike the sea-chart test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TianDiMapActivity.class).putExtra("deviceId", D1)
                .putExtra("title", "轨迹回放").putExtra("deviceType", "X31").putExtra("deviceName", "远洋1号")
                .putExtra("type", 1).putExtra("dituType", "普通");
        // setup() drives the activity through create, start and resume, so the initial request has
        // already been sent when this returns.
        return Robolectric.buildActivity(TianDiMapActivity.class, intent).setup().get();
    }

    @Test
    public void positionOnTheSeaChartShowsPopupFencesAndLayers_nothingLeavesThisMachine() {
        // every connection the screen and the map make is recorded: the sea-chart and terrain tiles must not be fetched
        ProxySelector previous = ProxySelector.getDefault();
        // Synchronized because the selector is called on whatever thread opens a connection,
        // including request workers.
        List<String> outside = Collections.synchronizedList(new ArrayList<>());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the loopback host is allowed. Any other URI is recorded, and the list must
                // be empty at the end. Delegating to previous leaves actual routing unchanged.
                if (!"127.0.0.1".equals(uri.getHost())) outside.add(uri.toString());
                return previous.select(uri);
            }

            // Failures are ignored; only the attempted URIs matter.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        // The %d slots take zoom, x and y in that order, as the tile URL assertion below shows.
        System.setProperty("haitu.url", backend.server().url() + "std/%d/%d/%d.png");
        // The finally restores the property and the default selector even when an assertion fails,
        // so later tests in the same JVM are unaffected.
        try {
            Device device = new Device();
            device.setDeviceId(D1);
            device.setDeviceName("远洋1号");
            device.setDeviceType("X31");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TianDiMapActivity.class).putExtra("type", 3)
                    .putExtra("stateText", "").putExtra("title", "远洋1号").putExtra("dituType", "海图")
                    .putExtra("deviceDatas", JsonUtils.beanToJson(device));
            // Lowered on the stored record before the activity is built, so the popup's battery
            // reads 5 / 100 = 0.05 power.
            for (Rec d : backend.server().state().devices) if (d.s("deviceId").equals(D1)) d.put("electricQty", 5);
            TianDiMapActivity map = Robolectric.buildActivity(TianDiMapActivity.class, intent).setup().get();
            // the sea chart's tiles come from the haitu.url setting, as the map tab's do
            TileOverlayOptions chart = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "haiTuOverlay"), "options");
            // getTileUrl takes x=1, y=2 and zoom=3 and yields "std/3/1/2.png", the zoom-first
            // order of the template.
            assertEquals(backend.server().url() + "std/3/1/2.png", ((UrlTileProvider) chart.getTileProvider()).getTileUrl(1, 2, 3).toString());
            // The popup only appears after the screen's asynchronous position request answers.
            await("popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
            View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            assertEquals("远洋1号", text(pop, R.id.text_device_name));
            assertEquals("行驶中", text(pop, R.id.text_device_state));
            // All three of D1's fixes (29.90, 29.91, 29.93) match this prefix.
            assertTrue(text(pop, R.id.text_device_weidu).startsWith("纬度：29.9"));
            assertEquals(0.05f, (float) ReflectionHelpers.getField(pop.findViewById(R.id.battery_view), "power"), 0.001f);

            // the global circle and the fleet's polygon, with their labels; unchecking removes them
            CheckBox fences = map.findViewById(R.id.cb_show_fence);
            // Fences load asynchronously. Two shapes are expected: one circle plus the seeded
            // polygon FX, and each shape gets a label marker, hence two fenceMarkers.
            fences.setChecked(true);
            await("fences", () -> map.circleList.size() + map.polygons.size() == 2);
            assertEquals(1, map.circleList.size());
            assertEquals(2, map.fenceMarkers.size());
            fences.setChecked(false);
            // Unchecking clears shapes and labels at once, with no wait.
            assertEquals(0, map.circleList.size() + map.polygons.size() + map.fenceMarkers.size());

            AMap aMap = ((MapView) map.findViewById(R.id.main_mapview)).getMap();
            map.findViewById(R.id.text_tuceng_weixing).performClick();
            assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
            // Terrain is chosen first, then the third layer button, which must set the map type
            // back to normal.
            map.findViewById(R.id.text_tuceng_dixing).performClick();
            map.findViewById(R.id.text_tuceng_google).performClick();
            assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());

            // the popup's track button opens playback of this device on the same chart
            pop.findViewById(R.id.btn_guiji).performClick();
            // The track button starts the next screen and finishes this one.
            Intent next = shadowOf(map).getNextStartedActivity();
            assertEquals(1, next.getIntExtra("type", 0));
            assertEquals(D1, next.getStringExtra("deviceId"));
            // dituType is carried over, so playback stays on the sea chart.
            assertEquals("海图", next.getStringExtra("dituType"));
            assertEquals("X31", next.getStringExtra("deviceType"));
            assertTrue(map.isFinishing());
        } finally {
            System.clearProperty("haitu.url");
            ProxySelector.setDefault(previous);
        }
        // Checked after the finally so a failure here still leaves the selector and property
        // restored.
        assertEquals(Collections.emptyList(), outside);
    }

    @Test
    public void aDeviceWithoutAnyFixOpensWithoutPopup() {
        // seed gives D3 no positions, so its query comes back with no fix.
        Device spare = new Device();
        spare.setDeviceId(D3);
        spare.setDeviceName("远洋3号");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TianDiMapActivity.class).putExtra("type", 3)
                .putExtra("stateText", "").putExtra("title", "远洋3号").putExtra("dituType", "普通")
                .putExtra("deviceDatas", JsonUtils.beanToJson(spare));
        Robolectric.buildActivity(TianDiMapActivity.class, intent).setup();
        // The loading dialog closing marks the answer as handled. Only after that does a missing
        // popup prove anything.
        await("answer", () -> !LoadDialog.isShowingDialog());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void trackPlaysBackWithDistanceAndAverageSpeed_quickRanges_emptyRangeSaysNoTrack() throws Exception {
        TianDiMapActivity map = openTrack();
        String today = LocalDate.now().toString();
        // The default range is all of today, 00:00 to 23:59.
        assertEquals(today + " 00:00", text(map, R.id.text_start_date));
        assertEquals(today + " 23:59", text(map, R.id.text_end_date));
        map.findViewById(R.id.btn_save).performClick();
        // The playback panel becomes visible once the trace has arrived.
        await("track", () -> map.findViewById(R.id.huifang_container).getVisibility() == View.VISIBLE);

        // the legs the backend sent (metres) are summed; an X31 shows nautical miles and knots
        double metres = 0, duration = 0;
        // The same trace the screen asks for is fetched synchronously, with seconds added to the
        // range ends, so the expected totals come from the server's own legs rather than fixed
        // numbers.
        for (Object o : DataServer.getInstance(map).getResultListSync("LocationService/api.Servlet?method=GetTrace&deviceId=" + D1
                + "&startTime=" + today + " 00:00:00&endTime=" + today + " 23:59:59", Location.class).getData()) {
            metres += ((Location) o).getDistance();
            duration += ((Location) o).getDuration();
        }
        // The fixes are 0.01 and 0.02 degrees of latitude apart, about 1.1 km and 2.2 km, so the
        // sum exceeds 3000 m.
        assertTrue(metres > 3000);
        // Metres divided by 1852 give nautical miles. Speed divides that by duration*24, so
        // duration counts days: 3336 m over 0.0041667 days (6 minutes) gives 1.80 nm / 0.1 h =
        // 18.01 knots. The float casts and default locale match the two-decimal formatting
        // expected on screen.
        assertEquals(String.format(Locale.getDefault(), "总里程：%.2f海里 平均时速：%.2f 节", (float) (metres / 1852),
                (float) (metres / 1852 / (duration * 24))), text(map, R.id.text_sure_device_info));
        // Before play, the info line shows the first fix: 00:01:00 at speed 10.
        assertEquals("当前时间：" + today + " 00:01:00 ，当前速度：10 节", text(map, R.id.text_juti_info));

        // one point per 200 ms tick to the end, then playback stops by itself
        map.findViewById(R.id.img_play).performClick();
        // Two seconds of looper time is ten 200 ms ticks, more than the three points need.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(3, ((SeekBar) map.findViewById(R.id.play_progress)).getProgress());
        assertEquals("当前时间：" + today + " 00:07:00 ，当前速度：12 节", text(map, R.id.text_juti_info));
        // The play icon coming back shows playback stopped on its own at the end.
        assertEquals(R.mipmap.icon_play, shadowOf(((android.widget.ImageView) map.findViewById(R.id.img_play)).getDrawable()).getCreatedFromResId());

        // quick ranges: whole days, Monday-first weeks, this week ending now
        TianDiMapActivity again = openTrack();
        // with(MONDAY) gives this ISO week's Monday: two days back on a Wednesday, six on a
        // Sunday, the same day on a Monday.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        again.findViewById(R.id.text_last_week).performClick();
        // Last week runs from the previous Monday 00:00 to the day before this Monday, 23:59.
        assertEquals(monday.minusWeeks(1) + " 00:00", text(again, R.id.text_start_date));
        assertEquals(monday.minusDays(1) + " 23:59", text(again, R.id.text_end_date));
        // Times are taken before and after the click, so a minute rolling over between them still
        // passes.
        String before = AppDateUtils.format(new Date(), "yyyy-MM-dd HH:mm");
        again.findViewById(R.id.text_current_week).performClick();
        String end = text(again, R.id.text_end_date);
        assertEquals(monday + " 00:00", text(again, R.id.text_start_date));
        assertTrue(end, end.equals(before) || end.equals(AppDateUtils.format(new Date(), "yyyy-MM-dd HH:mm")));
        again.findViewById(R.id.text_last_day).performClick();
        assertEquals(LocalDate.now().minusDays(1) + " 00:00", text(again, R.id.text_start_date));
        assertEquals(LocalDate.now().minusDays(1) + " 23:59", text(again, R.id.text_end_date));
        // Yesterday holds no seeded fixes (every fix is today), so the request returns nothing and
        // the screen toasts the no-track message.
        again.findViewById(R.id.btn_save).performClick();
        await("toast", () -> DeviceFixture.lastToast() != null);
        assertEquals("没有线路数据", DeviceFixture.lastToast());
    }
}

/*
 * Robolectric tests drive the catch report, catch lookup, in/out-port report and port statistics
 * screens against a backend rule whose in-memory state the tests seed and read directly. Each test
 * logs a seeded user in through the shared helpers, builds the activity, then polls with waitFor
 * until request results reach the views. It checks both the displayed text and the records the
 * backend stored. Before every test a GPS fix is granted and simulated, so screens that show a
 * position read "29.93,122.3".
 */
package com.company.project.activity;

import static com.company.project.activity.FisheryScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.*;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.company.project.BackendRule;
import com.company.project.R;

import backend.State.Rec;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Catch report and lookup, in/out-port report, port statistics (jobs 32, 33, 34, 36). */
@RunWith(RobolectricTestRunner.class)
public class FisheriesReportTest {
    /**
     * Each test gets its own backend; its state lists (catches, portLogs, users) are seeded before
     * a screen opens and inspected after it acts.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Linear search of the backend's port logs by id; an unknown id throws, so a wrong seed fails
     * at once instead of returning null into an assertion.
     */
    private Rec portLog(String id) {
        for (Rec r : backend.server().state().portLogs) if (r.s("id").equals(id)) return r;
        throw new IllegalArgumentException(id);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs before each test, so any activity built later already finds location permission
     * granted, GPS enabled and a last known fix.
     */
    @Before
    public void gpsFix() {
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted before the provider and fix are set, so the screen's location
        // request is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.93);
        fix.setLongitude(122.3);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Job 32: a row without a type is refused by its number; two rows go as "code,weight;code,weight". */
    @Test
    public void reportCatches() throws Exception {
        login(backend, "13800000001");
        CatchesReportActivity screen = Robolectric.buildActivity(CatchesReportActivity.class).setup().get();
        // The ship name comes from a request, so the test waits until it is non-empty before
        // comparing it.
        waitFor("my ship", () -> text(screen, R.id.tv_ship_name).length() > 0);
        assertEquals("浙岱渔03001", text(screen, R.id.tv_ship_name));
        assertEquals("29.93,122.3", text(screen, R.id.tv_position));
        // tapForDialog repeats the tap, because the area dialog only exists once its list has
        // loaded.
        tapForDialog(screen.findViewById(R.id.ll_area));
        pickInDialog("鱼山渔场");
        assertEquals("鱼山渔场", text(screen, R.id.tv_area));

        // Two taps add two empty rows; only row 0 gets a type below, so the 1-based message names
        // row 2.
        screen.findViewById(R.id.img_add).performClick();
        screen.findViewById(R.id.img_add).performClick();
        RecyclerView rows = screen.findViewById(R.id.rv_add);
        tapForDialog(row(rows, 0, R.id.tv_type));
        pickInDialog("带鱼");
        ((EditText) row(rows, 0, R.id.edit_weight)).setText("10.5");
        ((EditText) row(rows, 1, R.id.edit_weight)).setText("5");
        screen.findViewById(R.id.btn_report).performClick();
        assertEquals("请选择第2行的渔获类型！", lastToast());
        // The refused report never reached the backend.
        assertTrue(backend.server().state().catches.isEmpty());

        // A plain click is enough here, because the type list already loaded for the first row.
        row(rows, 1, R.id.tv_type).performClick();
        pickInDialog("小黄鱼");
        screen.findViewById(R.id.btn_report).performClick();
        waitForToast("申报成功");
        Rec report = backend.server().state().catches.get(0);
        // The chosen area is stored as jobRegions "2" and the fix as catchsPlace; "5" typed in row
        // 1 is stored as the number 5.0.
        assertEquals("浙岱渔03001|2|29.93,122.3", report.s("shipNo") + "|" + report.s("jobRegions") + "|" + report.s("catchsPlace"));
        assertEquals("[{typeCode=1, weight=10.5}, {typeCode=2, weight=5.0}]", report.get("items").toString());
        // A successful report clears the entry rows.
        assertEquals(0, rows.getAdapter().getItemCount());
        RecyclerView history = screen.findViewById(R.id.rv_list);
        waitFor("history row", () -> history.getAdapter().getItemCount() >= 1);
        assertEquals("浙岱渔03001", ((TextView) row(history, 0, R.id.tv_ship_name)).getText().toString());
    }

    /** Job 32: the history shows a page of reports; scrolling to its end adds the older ones. */
    @Test
    public void catchHistoryLoadsOlderReports() throws Exception {
        // Twelve reports for this user, one per day 1 to 12; the first page shows 10 of them, as
        // the wait below expects.
        for (int day = 1; day <= 12; day++) {
            Rec item = new Rec();
            item.put("typeCode", "1");
            item.put("weight", 20.0);
            Rec c = new Rec();
            c.put("userId", "13800000001");
            c.put("shipNo", "浙岱渔03001");
            c.put("catchsDate", String.format("2024-05-%02d 08:00:00", day));
            c.put("items", new ArrayList<>(List.of(item)));
            backend.server().state().catches.add(c);
        }
        login(backend, "13800000001");
        CatchesReportActivity screen = Robolectric.buildActivity(CatchesReportActivity.class).setup().get();
        RecyclerView history = screen.findViewById(R.id.rv_list);
        com.chad.library.adapter.base.BaseQuickAdapter<?, ?> shown = (com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) history.getAdapter();
        waitFor("first page", () -> shown.getData().size() == 10);
        // Scrolling to position 10 and laying out makes the history adapter load the next page,
        // bringing it to 12.
        history.scrollToPosition(10); // to the end
        layout(history.getRootView());
        waitFor("older reports", () -> shown.getData().size() == 12);
    }

    /** Job 33: the station sees its fishermen's catches of the dates shown (today), one summary row a ship. */
    @Test
    public void lookUpCatchesAsStation() throws Exception {
        // Three records dated today and one dated 2024-05-01; only today's are counted, so 03001
        // shows 2 reports and 03002 shows 1.
        String today = java.time.LocalDate.now() + " 08:00:00";
        for (String[] ship : new String[][]{{"浙岱渔03001", today}, {"浙岱渔03001", today}, {"浙岱渔03002", today}, {"浙岱渔03002", "2024-05-01 08:00:00"}}) {
            Rec item = new Rec();
            item.put("typeCode", "1");
            item.put("weight", 20.0);
            Rec c = new Rec();
            c.put("shipNo", ship[0]);
            c.put("catchsDate", ship[1]);
            c.put("items", new ArrayList<>(List.of(item)));
            backend.server().state().catches.add(c);
        }
        login(backend, "sjm");
        CatchesSearchActivity screen = Robolectric.buildActivity(CatchesSearchActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_list);
        // The wait also needs row 1 to be laid out, so the reads below don't hit a null row.
        waitFor("summary rows", () -> list.getAdapter().getItemCount() == 2 && row(list, 1, R.id.tv_ship_name) != null);
        assertEquals("浙岱渔03001", ((TextView) row(list, 0, R.id.tv_ship_name)).getText().toString());
        assertEquals("2", ((TextView) row(list, 0, R.id.tv_report_times)).getText().toString());
        assertEquals("浙岱渔03002", ((TextView) row(list, 1, R.id.tv_ship_name)).getText().toString());
        assertEquals("1", ((TextView) row(list, 1, R.id.tv_report_times)).getText().toString());
    }

    /** Job 34: today's departure goes with the chosen crew roles as an id csv; reopened and sent again, it keeps them. */
    @Test
    public void reportInOutPortAndReopen() throws Exception {
        login(backend, "13800000001");
        InAndOutActivity screen = Robolectric.buildActivity(InAndOutActivity.class).setup().get();
        waitFor("record", () -> text(screen, R.id.tv_ship_name).length() > 0);
        assertEquals("船名号：浙岱渔03001", text(screen, R.id.tv_ship_name));
        assertEquals("出港：沈家门港", text(screen, R.id.tv_inoutport_name));
        TextView crews = screen.findViewById(R.id.tv_equip_boater);
        tapForDialog(crews);
        // Both roles are tapped in one dialog, then its submit button closes it; they are stored
        // as the id csv "1,3".
        pickInDialog("船长", "大副").findViewById(R.id.btn_submit).performClick();
        assertEquals("船长、大副", crews.getText().toString());
        ((CheckBox) screen.findViewById(R.id.cb_certValid)).setChecked(true);
        screen.findViewById(R.id.text_right).performClick();
        waitForToast("保存成功");
        assertTrue(screen.isFinishing());
        // P1001 is the user's record for today; certValid follows the ticked box and crewsFlag is
        // "0".
        assertEquals("1,3|1|0", portLog("P1001").s("outCrews") + "|" + portLog("P1001").s("certValid") + "|" + portLog("P1001").s("crewsFlag"));

        // A new activity instance reads the record again, so the names and checkbox are rebuilt
        // from what was saved.
        InAndOutActivity again = Robolectric.buildActivity(InAndOutActivity.class).setup().get();
        waitFor("names", () -> text(again, R.id.tv_equip_boater).length() > 0);
        assertEquals("船长、大副", text(again, R.id.tv_equip_boater));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_certValid)).isChecked());
        again.findViewById(R.id.text_right).performClick();
        waitFor("second save", again::isFinishing);
        assertEquals("1,3|1", portLog("P1001").s("outCrews") + "|" + portLog("P1001").s("certValid"));
    }

    /** Job 34: with no port record today there is nothing to report and the screen closes. */
    @Test
    public void inOutPortWithoutRecordTodayCloses() throws Exception {
        // This user has no port record today, so the screen shows the toast and finishes by
        // itself.
        login(backend, "13800000003");
        InAndOutActivity screen = Robolectric.buildActivity(InAndOutActivity.class).setup().get();
        waitForToast("今日没有可报备的记录");
        assertTrue(screen.isFinishing());
    }

    /** Job 36: the station's port statistics for today, one row a ship and port. */
    @Test
    public void portStatisticsForToday() throws Exception {
        login(backend, "sjm");
        InAndOutSearchActivity screen = Robolectric.buildActivity(InAndOutSearchActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_list);
        // One row per ship and port; waiting for row 1 too makes sure both are bound before
        // reading row 0.
        waitFor("rows", () -> list.getAdapter().getItemCount() == 2 && row(list, 1, R.id.tv_ship_name) != null);
        TextView[] first = {(TextView) row(list, 0, R.id.tv_ship_name), (TextView) row(list, 0, R.id.tv_port_name),
                (TextView) row(list, 0, R.id.tv_in_times), (TextView) row(list, 0, R.id.tv_out_times)};
        StringBuilder shown = new StringBuilder();
        for (TextView t : first) shown.append(t.getText()).append('|');
        // The loop adds '|' after each of the four fields, hence the trailing bar.
        assertEquals("浙岱渔03001|沈家门港|0|1|", shown.toString());
    }
}

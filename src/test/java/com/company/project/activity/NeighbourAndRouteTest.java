/*
 * Tests the neighbour and route-book screens with a StandInTerminal connected through
 * TerminalSession, seeding rows into the Sugar database because both screens list what is stored.
 * Each test saves its unread flag as "0" and expects opening the screen to set it to "1". Frames
 * pushed by the terminal, followed by idle(), make a screen reload its list. The tests then check
 * the started chat and map intents and the deletion of checked rows after the confirm dialog.
 */
package com.company.project.activity;

import static com.company.project.activity.TerminalSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.clj.fastble.StandInTerminal;
import com.company.project.R;
import com.company.project.model.LocalConfig;
import com.company.project.model.LuShuItem;
import com.company.project.model.YouLinData;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 25 and 26: neighbours (友邻) and the route book (路书) the terminal hands over. */
@RunWith(RobolectricTestRunner.class)
public class NeighbourAndRouteTest {

    /**
     * TerminalSession is used statically and each test calls connect again, so the session is
     * forgotten after every test.
     */
    @After
    public void tearDown() {
        TerminalSession.forget();
    }

    /**
     * Saves a neighbour row with a fixed position; only the card number differs between rows.
     */
    private static YouLinData neighbour(String card) {
        YouLinData d = new YouLinData();
        d.setCardNum(card);
        d.setJindu("E122");
        d.setWeidu("N29");
        SugarRecord.save(d);
        return d;
    }

    /**
     * Saves a flag at "0" so the test can see the screen change it.
     */
    private static void flag(String name) {
        LocalConfig c = new LocalConfig();
        c.setName(name);
        c.setValue("0");
        SugarRecord.save(c);
    }

    /**
     * Takes the first row of that name and throws if there is none; each test saves its flag
     * before reading it.
     */
    private static String flagValue(String name) {
        return SugarRecord.find(LocalConfig.class, "NAME = ?", name).get(0).getValue();
    }

    /**
     * TerminalSession.layout runs before the list is returned, so the child views the tests reach
     * through getChildAt exist.
     */
    private static RecyclerView rows(android.app.Activity screen) {
        TerminalSession.layout(screen);
        return screen.findViewById(R.id.recycler_view);
    }

    @Test
    public void neighboursQueryReloadChatViewAndDelete() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        neighbour("100001"); // the terminal's own position
        neighbour("200002");
        flag("友邻是否已读");
        YouLingActivity screen = Robolectric.buildActivity(YouLingActivity.class).setup().get();
        assertEquals("1", flagValue("友邻是否已读"));
        // Two rows are stored but only one is listed: the 100001 row, the terminal's own position,
        // stays out of the list.
        assertEquals(1, rows(screen).getAdapter().getItemCount());

        // Clearing the recorded frames lets the next assertion see only what the search click
        // writes.
        terminal.clearWrittenFrames();
        screen.findViewById(R.id.search_container).performClick();
        idle();
        // The search click must write this exact query frame, compared byte for byte.
        assertArrayEquals(new byte[]{0x24, 0x41, 0x31, 0x05, 0x51}, terminal.getLastWrittenFrame());
        // storing the BE rows is blanked in the app; the screen reloads what is stored
        neighbour("300003");
        // The pushed frame only triggers a reload, so the newly saved 300003 row appears in the
        // list.
        terminal.push(StandInTerminal.frame('B', 'E', 2, 2, 0, 0, 3));
        idle();
        RecyclerView list = rows(screen);
        assertEquals(2, list.getAdapter().getItemCount());

        // The first listed row is card 200002; its message icon must open ChatActivity for that
        // card with mode 1.
        list.getChildAt(0).findViewById(R.id.img_message).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("200002", chat.getStringExtra("phoneNum"));
        assertEquals(1, chat.getIntExtra("mode", 0));

        // The map intent uses type 0 and carries the stored neighbours, own position included,
        // with 100001 written before 200002.
        screen.findViewById(R.id.look_container).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(0, map.getIntExtra("type", -1));
        String datas = map.getStringExtra("datas");
        assertTrue(datas, datas.indexOf("100001") < datas.indexOf("200002"));

        // Checking the second row and confirming removes one of the three stored rows, leaving two
        // in the table and one in the list.
        list.getChildAt(1).findViewById(R.id.item_check).performClick();
        screen.getHeadImgRight().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertEquals(2, SugarRecord.count(YouLinData.class));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void routeBookListsViewsReloadsAndDeletes() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        flag("路书是否已读");
        LuShuActivity screen = Robolectric.buildActivity(LuShuActivity.class).setup().get();
        assertEquals("1", flagValue("路书是否已读"));
        // With nothing stored, the view button shows a toast instead of opening the map.
        screen.findViewById(R.id.btn_search).performClick();
        assertEquals("没有路书信息无法查看", TerminalSession.lastToast());

        // storing the BC points is blanked in the app; on BC the screen reloads what is stored
        for (int i = 0; i < 2; i++) {
            // The points get longitudes E120 and E121 with sort 1 and 2; the assertion below
            // expects the second list child to show E121.
            LuShuItem p = new LuShuItem();
            p.setJingDu("E12" + i);
            p.setSort(i + 1);
            SugarRecord.save(p);
        }
        terminal.push(StandInTerminal.frame('B', 'C', 2, 1));
        idle();
        RecyclerView list = rows(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("E121", ((TextView) list.getChildAt(1).findViewById(R.id.text_jing_du)).getText().toString());

        screen.findViewById(R.id.btn_search).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        // Route points open the map with type 2, where neighbours used 0.
        assertEquals(2, map.getIntExtra("type", -1));
        assertTrue(map.getStringExtra("datas").contains("E121"));

        // Deleting the checked first point leaves one stored row and one list row.
        list.getChildAt(0).findViewById(R.id.item_check).performClick();
        screen.getHeadImgRight().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertEquals(1, SugarRecord.count(LuShuItem.class));
        assertEquals(1, list.getAdapter().getItemCount());
    }
}

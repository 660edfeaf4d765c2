/*
 * Tests the Bluetooth link to a terminal. TerminalSession.connect runs the scan-and-tap path in
 * BluetoothListActivity. The app then answers the terminal's greeting with an info query and a
 * status query, and StartBlueToothManager's BlueToothDeviceInfo holds the parsed fields. Other
 * tests push status ('B','0') and info ('B','F') frames built with StandInTerminal.frame and read
 * the results back through info(). tearDown clears the manager so the next test starts unlinked.
 */
package com.company.project.activity;

import static com.company.project.activity.TerminalSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.clj.fastble.StandInTerminal;
import com.company.project.R;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.BlueToothDeviceInfo;
import com.company.project.view.BatteryView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 21: find the terminal, connect, handshake, read its info and status; losing the link. */
@RunWith(RobolectricTestRunner.class)
public class TerminalLinkTest {

    @After
    public void tearDown() {
        TerminalSession.forget();
    }

    private static BlueToothDeviceInfo info() {
        // Reads the manager singleton's current info on each call, so every assert sees the latest
        // parse.
        return StartBlueToothManager.getInstance().getBlueToothDeviceInfo();
    }

    @Test
    public void connectHandshakeReadsInfoAndStatusThenLinkLoss() {
        // The card number and IMEI given here come back as the strings asserted below.
        StandInTerminal terminal = new StandInTerminal("X10-0001", 123456L, 860123456789012L);
        BluetoothListActivity list = TerminalSession.connect(terminal);

        // on the greeting the app asks for info ($AA) then status ($A0), each closed by its XOR
        List<byte[]> sent = terminal.getWrittenFrames();
        assertEquals(2, sent.size());
        // '$','A','A', length 5, then XOR 0x24^0x41^0x41^0x05 = 0x21; the status query is the same
        // with '0', giving 0x50.
        assertArrayEquals(new byte[]{0x24, 0x41, 0x41, 0x05, 0x21}, sent.get(0));
        assertArrayEquals(new byte[]{0x24, 0x41, 0x30, 0x05, 0x50}, sent.get(1));

        assertEquals("X10-0001", info().getDeviceName());
        assertEquals("1.2.0", info().getVersion());
        assertEquals("2.0.3", info().getSoftwareVersion());
        assertEquals("123456", info().getUserCardNum());
        assertEquals("860123456789012", info().getImei());
        // Six beam counts, one per nibble of three status bytes, as the padding test below shows.
        assertArrayEquals(new int[]{4, 3, 5, 2, 0, 1}, info().getWeixingNumArray());
        assertEquals(4, info().getGSM()); // raw 20 in steps of 5
        assertEquals(80, info().getShengYuDianLiang());
        assertEquals(1, info().getXinDao());
        assertEquals(0, info().getWorkMode());
        assertEquals(1, info().getWorkState());
        assertTrue(StartBlueToothManager.getInstance().mDeviceConnected);
        // The list screen finishes with result code 9 once the handshake completes.
        assertEquals(9, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());

        // Losing the link must clear mDeviceConnected and show the disconnect toast.
        terminal.dropLink();
        idle();
        assertFalse(StartBlueToothManager.getInstance().mDeviceConnected);
        assertEquals("蓝牙连接已断开", ShadowToast.getTextOfLatestToast());
    }

    /** A greeting is answered from a worker thread: the callback returns at once, the queries follow. */
    @Test
    public void aGreetingDoesNotHoldUpTheCallback() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        Robolectric.buildActivity(BluetoothListActivity.class).setup();
        idle();
        terminal.clearWrittenFrames();
        // Pushing the greeting and idling must return within 500 ms even though the queries follow
        // about a second later; waitFor then lets the worker thread write both.
        long start = System.currentTimeMillis();
        terminal.push(terminal.greetingFrame());
        idle();
        assertTrue(System.currentTimeMillis() - start < 500);
        AccountTest.waitFor(() -> terminal.getWrittenFrames().size() == 2);
    }

    /** The rules the status and info parse rests on: signal scale, beam nibbles, 3-byte card numbers. */
    @Test
    public void signalScaleBeamPaddingAndBfCardNumber() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        Robolectric.buildActivity(BluetoothListActivity.class).setup();
        idle();

        // Raw signal to bars: 17 in steps of 5 gives 3, 31 and 40 are capped at 5, and 99 reads as
        // 0.
        int[][] signalToBars = {{99, 0}, {17, 3}, {31, 5}, {40, 5}};
        for (int[] pair : signalToBars) {
            // Status fields: three beam bytes, signal, battery 55, channel 2, then two more bytes.
            terminal.push(StandInTerminal.frame('B', '0', 1, 0x00, 0x00, 0x12, pair[0], 55, 2, 1, 0));
            idle();
            assertEquals("raw " + pair[0], pair[1], info().getGSM());
        }
        // 0x00,0x00,0x12 splits high nibble first into 0,0,0,0,1,2; leading zero bytes give zeros
        // and are not dropped.
        assertArrayEquals(new int[]{0, 0, 0, 0, 1, 2}, info().getWeixingNumArray());
        assertEquals(55, info().getShengYuDianLiang());
        assertEquals(2, info().getXinDao());

        // Versions 3,1,4 and 3,0,9, then a three-byte card number 0x01,0x00,0x00 read most
        // significant byte first: 1*65536 = 65536.
        terminal.push(StandInTerminal.frame('B', 'F', 10, 3, 1, 4, 3, 0, 9, 0x01, 0x00, 0x00));
        idle();
        assertEquals("3.1.4", info().getVersion());
        assertEquals("3.0.9", info().getSoftwareVersion());
        assertEquals("65536", info().getUserCardNum());
    }

    /** The communication tab's battery gauge reads the terminal's percentage: 5 % is 0.05, not "0.5". */
    @Test
    public void communicationTabGaugeShowsAFivePercentBatteryAsFivePercent() throws Exception {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // rl_message switches MainActivity to the communication tab, which holds the battery
        // gauge.
        main.findViewById(R.id.rl_message).performClick();
        Robolectric.buildActivity(BluetoothListActivity.class).setup();
        idle();
        assertTrue(terminal.push(StandInTerminal.frame('B', '0', 1, 0x00, 0x00, 0x12, 20, 5, 2, 1, 0)));
        idle();
        assertEquals(5, info().getShengYuDianLiang());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the tab redraws its gauges every second
        // power is private and read by reflection; 5 % must be stored as the fraction 0.05.
        Field power = BatteryView.class.getDeclaredField("power");
        power.setAccessible(true);
        assertEquals(0.05f, power.getFloat(main.findViewById(R.id.battery_view)), 0.001f);
        main.cancelRequest(); // no backend here: drop the message-count request still under way
    }
}

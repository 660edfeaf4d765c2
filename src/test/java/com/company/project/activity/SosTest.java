/*
 * Covers the SOS screen with and without a terminal. With a terminal linked through
 * TerminalSession, a long press on the SOS image writes an $A5 frame carrying the chosen emergency
 * type and person count, and writes nothing for a count above 100 or an empty one. Without a link,
 * a device picked in SelectDeviceDialog is handed to the screen, and each long press toggles an
 * SOS on the BackendRule server while the image switches between quxiao and kaiqi. setUp enables
 * GPS and grants fine location before each test, and tearDown drops the terminal link.
 */
package com.company.project.activity;

import static com.company.project.activity.TerminalSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.StandInTerminal;
import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.Device;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.view.SelectDeviceDialog;
import com.company.project.view.SignalView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.State;

/** Job 31: SOS through the terminal ($A5) or, without one, through the backend for a chosen device. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    @After
    public void tearDown() {
        TerminalSession.forget();
    }

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void setUp() {
        // GPS is enabled and fine location granted for every test, so each screen opens with a
        // provider on and the permission held.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static int shownImage(SosActivity screen) {
        // Reports the resource id the SOS image's current drawable was created from, so it can be
        // compared with R.mipmap ids.
        return shadowOf(((ImageView) screen.findViewById(R.id.img_sos)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void terminalSosSendsTypeAndPersonsAndRefusesMoreThan100() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        SosActivity screen = Robolectric.buildActivity(SosActivity.class).setup().get();
        idle();
        // Lays the screen out at 480x1600; RecyclerView binds no view holders before layout, so
        // findViewHolderForAdapterPosition would return null.
        TerminalSession.layout(screen);
        // The card number comes from the terminal info read during the handshake.
        assertEquals("123456", ((TextView) screen.findViewById(R.id.text_card_num)).getText().toString());
        // signal bars come from the terminal's signal (4), not its channel (1)
        assertEquals(4, ((SignalView) screen.findViewById(R.id.signal_xin_hao)).getSignalIntensity());

        RecyclerView types = screen.findViewById(R.id.rv_emergency_type);
        // Six emergency types are listed, and the one at position 1 is picked.
        assertEquals(6, types.getAdapter().getItemCount());
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        EditText persons = screen.findViewById(R.id.edit_person_num);

        persons.setText("101");
        // Frames from the handshake are cleared, so the check below sees only what the long press
        // writes.
        terminal.clearWrittenFrames();
        screen.findViewById(R.id.img_sos).performLongClick();
        idle();
        assertEquals("人数设置不能大于100", TerminalSession.lastToast());
        // A count over 100 is refused with a toast before any frame is written.
        assertTrue(terminal.getWrittenFrames().isEmpty());

        persons.setText("3");
        screen.findViewById(R.id.img_sos).performLongClick();
        idle();
        // '$','A','5', total length 7, type 2 for the row at position 1, persons 3, then the XOR
        // of all earlier bytes: 0x24^0x41^0x35^7^2^3 = 0x56.
        assertArrayEquals(new byte[]{'$', 'A', '5', 7, 2, 3, 0x56}, terminal.getLastWrittenFrame());
    }

    @Test
    public void aFivePercentBatteryShowsAsFiveAndAClearedPersonCountCrashesNothing() {
        StandInTerminal terminal = new StandInTerminal("X10-0001") {
            @Override
            public byte[] statusFrame() {
                // Status fields: three beam bytes, signal 20, battery 5, channel 1, then two zero
                // bytes.
                return frame('B', '0', 1, 0x43, 0x52, 0x01, 20, 5, 1, 0, 0); // battery 5 %, no SOS under way
            }
        };
        TerminalSession.connect(terminal);
        SosActivity screen = Robolectric.buildActivity(SosActivity.class).setup().get();
        // The old and new SOS screens are checked the same way.
        SosActivityOld old = Robolectric.buildActivity(SosActivityOld.class).setup().get();
        for (Activity a : new Activity[]{screen, old}) {
            // The gauge's private power field must hold the fraction 0.05 for 5 %.
            assertEquals(0.05f, (float) ReflectionHelpers.getField(a.findViewById(R.id.battery_view), "power"), 0.001f);
            EditText persons = a.findViewById(R.id.edit_person_num);
            persons.setText("");
            // With the count cleared, plus then minus must leave the field empty without throwing.
            a.findViewById(R.id.jia_container).performClick();
            a.findViewById(R.id.jian_container).performClick();
            assertEquals("", persons.getText().toString());
        }
        terminal.clearWrittenFrames();
        screen.findViewById(R.id.img_sos).performLongClick();
        idle();
        // A long press with an empty person count writes no frame.
        assertTrue(terminal.getWrittenFrames().isEmpty());
    }

    private static void await(SosActivity screen, int image) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, idling the main looper each time, so an image change
        // has about five seconds to appear; the final assert fails if it never does.
        for (int i = 0; i < 500 && shownImage(screen) != image; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(image, shownImage(screen));
    }

    private static State.Rec activeSos(State state, String deviceId) {
        // Returns the first record for the device whose state is "0", or null when there is none.
        for (State.Rec s : state.soses) {
            if (s.s("deviceId").equals(deviceId) && s.s("state").equals("0")) return s;
        }
        return null;
    }

    @Test
    public void withoutTerminalPickedDeviceSosGoesThroughBackend() throws Exception {
        // Bluetooth state is reset with the terminal in range but never connected, so the screen
        // runs without a link.
        TerminalSession.reset(new StandInTerminal("X10-0001"));
        JiMiUser user = new JiMiUser();
        user.setUserId("13800000001");
        user.setUserType("2");
        // The current user is cleared and then replaced before any screen reads it.
        JiMiUserManager.getInstance().setCurrentUserNull();
        JiMiUserManager.getInstance().setCurrentUseUserId(null);
        JiMiUserManager.getInstance().setCurrentUser(user);
        JiMiUserManager.getInstance().getCurrentUser();
        Device boat = new Device();
        boat.setDeviceId("861234050000011");
        boat.setDeviceName("浙岱渔03001");
        boat.setDeviceType("X31");
        Device other = new Device();
        other.setDeviceId("861234050000029");
        other.setDeviceName("浙岱渔03002");

        final List<Device> picked = new ArrayList<>();
        SelectDeviceDialog.OnCloseListener listener = new SelectDeviceDialog.OnCloseListener() {
            @Override
            public void noDevice(SelectDeviceDialog dialog) {
            }

            @Override
            public void onSelect(SelectDeviceDialog dialog, Device bean) {
                picked.add(bean);
            }
        };
        SosActivity host = Robolectric.buildActivity(SosActivity.class).get();
        // The dialog lists other first and boat second, so position 1 is the boat.
        SelectDeviceDialog two = new SelectDeviceDialog(host, Arrays.asList(other, boat), listener);
        two.show();
        assertTrue(two.isShowing());
        RecyclerView rows = two.findViewById(R.id.rv_list);
        // Measured and laid out so that view holders are bound and position 1 can be clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertSame(boat, picked.get(0));

        // an SOS already raised for the boat: the screen shows it from GetSOSes
        new URL(backend.server().url() + "LocationService/api.Servlet?method=AddSos&deviceId=861234050000011").openStream().close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SosActivity.class);
        // The picked device reaches the screen through the DEVICE extra.
        intent.putExtra("DEVICE", picked.get(0));
        SosActivity screen = Robolectric.buildActivity(SosActivity.class, intent).setup().get();
        // quxiao shown means the screen found the SOS already raised.
        await(screen, R.mipmap.quxiao);
        State state = backend.server().state();

        screen.findViewById(R.id.img_sos).performLongClick();
        // The first long press cancels: the image turns to kaiqi, and the device is left with no
        // state-0 record.
        await(screen, R.mipmap.kaiqi);
        assertNull(activeSos(state, "861234050000011"));

        screen.findViewById(R.id.img_sos).performLongClick();
        await(screen, R.mipmap.quxiao);
        // The second long press raises a new SOS, recorded under the device name from the DEVICE
        // extra.
        assertEquals("浙岱渔03001", activeSos(state, "861234050000011").s("deviceName"));
    }
}

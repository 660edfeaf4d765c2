/*
 * Exercises settings screens on a link made by TerminalSession.connect. WeatherActivity shows the
 * stored LocalWeather and sets the unread LocalConfig to "1". The device state screens show
 * version, card number and IMEI from BlueToothDeviceInfo, and DeviceStateActivity turns sensor
 * events into a heading. WorkFrequencyActivity and OtherSettingActivity write $A3 and $AG/$AH/$AF
 * frames, each ending in the XOR of the bytes before it, and skip or clamp empty, too-large or
 * unlinked input. tearDown clears the manager after each test.
 */
package com.company.project.activity;

import static com.company.project.activity.TerminalSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.clj.fastble.StandInTerminal;
import com.company.project.R;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.BlueToothDeviceInfo;
import com.company.project.model.LocalConfig;
import com.company.project.model.LocalWeather;
import com.kyleduo.switchbutton.SwitchButton;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

/** Jobs 27-30 on a live link: weather, device status and compass, reporting frequencies, other settings. */
@RunWith(RobolectricTestRunner.class)
public class TerminalSettingsTest {

    @After
    public void tearDown() {
        TerminalSession.forget();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void weatherShowsStoredReportAndMarksItRead() throws InterruptedException {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        terminal.clearWrittenFrames();
        LocalWeather weather = new LocalWeather();
        weather.setSendDate("2024-5-6 7:8:9");
        weather.setZuidiwendu("-3");
        weather.setFengli("2-5");
        // The weather is saved before the screen opens, and its fields are checked right after
        // setup.
        SugarRecord.save(weather);
        LocalConfig unread = new LocalConfig();
        unread.setName("天气是否未读");
        // "0" marks the weather unread; the screen must turn it to "1".
        unread.setValue("0");
        SugarRecord.save(unread);

        WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        assertEquals("2024-5-6 7:8:9", text(screen, R.id.text_date));
        assertEquals("-3", text(screen, R.id.text_min));
        assertEquals("2-5", text(screen, R.id.text_fengli));
        // the read mark is written on a worker thread
        for (int i = 0; i < 200 && !"1".equals(SugarRecord.find(LocalConfig.class, "NAME = ?", "天气是否未读").get(0).getValue()); i++) {
            Thread.sleep(10);
        }
        // The loop above polls up to 200 times, 10 ms apart, about two seconds in all, before this
        // final check.
        assertEquals("1", SugarRecord.find(LocalConfig.class, "NAME = ?", "天气是否未读").get(0).getValue());
        // the weather query command is blanked in the app: nothing reaches the terminal
        screen.findViewById(R.id.btn_search).performClick();
        idle();
        assertTrue(terminal.getWrittenFrames().isEmpty());
    }

    @Test
    public void deviceStateShowsTerminalInfoAndCompassHeading() {
        TerminalSession.connect(new StandInTerminal("X10-0001"));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before the screen opens and looked up again below to build the
        // events.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        DeviceStateActivity screen = Robolectric.buildActivity(DeviceStateActivity.class).setup().get();
        // These are the default terminal's values: software 2.0.3, card 123456, IMEI
        // 860123456789012.
        assertEquals("2.0.3", text(screen, R.id.text_device_version));
        assertEquals("123456", text(screen, R.id.text_beidou_kahao));
        assertEquals("860123456789012", text(screen, R.id.text_imei));
        // phone lying flat with magnetic north along its -x axis points east (90°), shown negated
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[]{-30f, 0f, -40f}).build());
        // Gravity lies along +z; with field (-30, 0, -40) only the horizontal part along -x sets
        // the heading, and 90° is shown as -90, within half a degree.
        assertEquals(-90f, Float.parseFloat(text(screen, R.id.text_du_shu)), 0.5f);
    }

    @Test
    public void frequenciesAreSentAsA3FrameAndHeldBetween0And100() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        WorkFrequencyActivity screen = Robolectric.buildActivity(WorkFrequencyActivity.class).setup().get();
        EditText dingwei = screen.findViewById(R.id.dingwei_edit_person_num);
        dingwei.setText("100");
        // Plus at 100 keeps 100 and minus at 0 keeps 0, so the value stays between 0 and 100.
        screen.findViewById(R.id.dingwei_jia_container).performClick();
        assertEquals("100", dingwei.getText().toString());
        dingwei.setText("0");
        screen.findViewById(R.id.dingwei_jian_container).performClick();
        assertEquals("0", dingwei.getText().toString());

        dingwei.setText("5");
        ((EditText) screen.findViewById(R.id.zuji_edit_person_num)).setText("10");
        ((EditText) screen.findViewById(R.id.jinji_edit_person_num)).setText("15");
        screen.findViewById(R.id.btn_setting).performClick();
        idle();
        // '$','A','3', length 8, values 5, 10, 15 for dingwei, zuji, jinji, then XOR
        // 0x24^0x41^0x33^8^5^10^15 = 0x5E.
        assertArrayEquals(new byte[]{'$', 'A', '3', 8, 5, 10, 15, 0x5E}, terminal.getLastWrittenFrame());
    }

    @Test
    public void frequencySettingWithAnEmptyOrTooLargeValueOrNoTerminalSendsNothing() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        WorkFrequencyActivity screen = Robolectric.buildActivity(WorkFrequencyActivity.class).setup().get();
        EditText dingwei = screen.findViewById(R.id.dingwei_edit_person_num);
        terminal.clearWrittenFrames();
        // Both "" and "200" are tried with plus and then send; neither may write a frame.
        for (String typed : new String[]{"", "200"}) {
            dingwei.setText(typed);
            screen.findViewById(R.id.dingwei_jia_container).performClick();
            screen.findViewById(R.id.btn_setting).performClick();
        }
        idle();
        assertTrue(terminal.getWrittenFrames().isEmpty());

        // reset drops the link without a handshake, so a screen opened now only shows the
        // link-required toast on send.
        TerminalSession.reset(terminal);
        WorkFrequencyActivity unlinked = Robolectric.buildActivity(WorkFrequencyActivity.class).setup().get();
        unlinked.findViewById(R.id.btn_setting).performClick();
        assertEquals("请链接设备后在进行操作", TerminalSession.lastToast());
    }

    @Test
    public void x10OtherSettingsSendModeChannelAndHeartbeat() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        OtherSettingActivity screen = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        // the terminal reported channel 1 (北斗) and work mode 0 (透传)
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.text_beidou)).getCurrentTextColor());
        // Options the terminal reported are shown with white text.
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.text_touchuan)).getCurrentTextColor());

        // Other options are chosen before sending, so the frames carry the new picks rather than
        // the reported ones.
        screen.findViewById(R.id.text_gongwang).performClick();
        screen.findViewById(R.id.text_zhengchang).performClick();
        ((EditText) screen.findViewById(R.id.edit_person_num)).setText("9");
        // 9 plus one is 10, the heartbeat value in the last frame.
        screen.findViewById(R.id.jia_container).performClick();
        terminal.clearWrittenFrames();
        screen.findViewById(R.id.btn_setting).performClick();
        idle();
        assertEquals(1, terminal.getWrittenFrames().size()); // the tap returns at once; the rest follow 0.5 s apart
        // One more second of looper time releases the two delayed frames, 0.5 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<byte[]> sent = terminal.getWrittenFrames();
        assertEquals(3, sent.size());
        // Each frame is '$','A', a letter, length 6, one value and an XOR: 'G' with 1 gives
        // 0x24^0x41^0x47^6^1 = 0x25, 'H' with 2 gives 0x29, and 'F' with 10 gives 0x2F.
        assertArrayEquals(new byte[]{'$', 'A', 'G', 6, 1, 0x25}, sent.get(0));
        assertArrayEquals(new byte[]{'$', 'A', 'H', 6, 2, 0x29}, sent.get(1));
        assertArrayEquals(new byte[]{'$', 'A', 'F', 6, 10, 0x2F}, sent.get(2));
    }

    @Test
    public void x10OtherSettingsWithAnEmptyOrTooLargeCount() {
        StandInTerminal terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        OtherSettingActivity screen = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        EditText count = screen.findViewById(R.id.edit_person_num);
        count.setText("");
        screen.findViewById(R.id.jia_container).performClick();
        // Plus and minus on an empty count must run without error before 200 is typed.
        screen.findViewById(R.id.jian_container).performClick();
        count.setText("200");
        terminal.clearWrittenFrames();
        screen.findViewById(R.id.btn_setting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, terminal.getWrittenFrames().size()); // mode and channel, no heartbeat
        // An out-of-range count leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void x12StatusAndOtherSettingsShowWhatTheTerminalReported() {
        // An X12 name with its own card and IMEI, so its status is parsed with the X12 layout.
        TerminalSession.connect(new StandInTerminal("X12-0002", 654321L, 860000000000001L));
        BlueToothDeviceInfo info = StartBlueToothManager.getInstance().getBlueToothDeviceInfo();
        assertEquals(0, info.getGSM()); // the X12 status layout has no signal byte
        assertEquals(80, info.getShengYuDianLiang());
        assertEquals(1013, info.getQiYa());
        ActivityController<DeviceStateTwoActivity> stateScreen = Robolectric.buildActivity(DeviceStateTwoActivity.class).setup();
        DeviceStateTwoActivity state = stateScreen.get();
        assertEquals("2.0.3", text(state, R.id.text_device_version));
        assertEquals("654321", text(state, R.id.text_beidou_kahao));
        // once closed, the screen is no longer called back by the terminal manager
        stateScreen.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(StartBlueToothManager.getInstance(), "receiveCallBackListener"));

        OtherSettingTwoActivity screen = Robolectric.buildActivity(OtherSettingTwoActivity.class).setup().get();
        // Options reported by the X12 are shown as the checked radio button and the switch states.
        assertEquals(R.id.radio_zhibei, ((RadioGroup) screen.findViewById(R.id.radio_rg)).getCheckedRadioButtonId());
        assertTrue(((SwitchButton) screen.findViewById(R.id.switch_item_feng_ming)).isChecked());
        assertFalse(((SwitchButton) screen.findViewById(R.id.switch_item_bao_shan)).isChecked());
    }
}

/*
 * Robolectric tests of MainActivity and the fragments behind its tabs: the map at index 0, the
 * device list at 1, the workbench at 2 and the Mine page at 3. Accounts are registered, devices
 * bound and logins done with synchronous calls to the backend's api servlet, and the Login reply
 * is stored in JiMiUserManager. Alarms are raised and cleared by editing the backend state under
 * its lock and then sending the UPDATE_MESSAGE_INFO broadcast that makes the app poll again.
 * StartApp.step lets queued work run and reports whether the given condition came true; with a
 * condition that is never true it just spends its steps.
 */
package com.company.project.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.StartApp;
import com.company.project.fragment.GaoDeFragment;
import com.company.project.fragment.ListFragment;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.LocalConfig;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.server.DataServer;
import com.company.project.server.broadcast.BroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity and its tabs: the login gate, the fleet map (job 8), the device list (job 9). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A field rule, so each test has its own backend; its state is read and changed directly
     * during the tests.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The application context, used for the synchronous DataServer calls.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** As a fresh process: nobody logged in, no terminal linked (both singletons outlive a test). */
    @Before
    public void freshStart() {
        JiMiUserManager.getInstance().signOut();
        // Without a linked terminal, the device-only workbench tiles answer with the "link a
        // device" toast that everyTileAndRowOpensItsScreen expects.
        StartBlueToothManager.getInstance().mCurrentBleDevice = null;
        StartBlueToothManager.getInstance().mDeviceConnected = false;
    }

    /**
     * Storage and location are granted up front so the map does not stop at a permission request.
     * The 20 steps let the startup work run before the caller looks at the screen.
     */
    private MainActivity openMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.step(20, () -> false);
        return main;
    }

    /**
     * The query is appended as it is, so it must be the method name followed by its &-joined
     * parameters; type tells the reply which data class to parse.
     */
    private ResultJson call(String query, Class<?> type) throws Exception {
        return DataServer.getInstance(app).getResultSync("LocationService/api.Servlet?method=" + query, type);
    }

    /** Logs in as LoginActivity does: the Login reply is kept as the session. */
    private void logIn(String userId) throws Exception {
        // The Login reply's data is the user object that becomes the session.
        JiMiUser user = (JiMiUser) call("Login&userId=" + userId + "&userPwd=123456&registrationId=", JiMiUser.class).getData();
        user.setPassword("123456");
        // Signing out first drops whatever session an earlier login in the same test left behind.
        JiMiUserManager.getInstance().signOut();
        JiMiUserManager.getInstance().setCurrentUser(user);
    }

    /** A new end user who bound three devices: one moving, two stationary. */
    private void userWithThreeDevices() throws Exception {
        // Code 0 means success; the phone number is the user id used for binding and login.
        assertEquals(0, call("RegisterUser&phoneNo=13900009999&userName=赵船长&userPwd=123456&identityCardNo=&registrationId=", Object.class).getCode());
        // Pairs of device id and extra code, bound one by one to the new user.
        String[][] devices = {{"861234050000078", "SN0078"}, {"861234050000052", "SN0052"}, {"861234050000060", "SN0060"}};
        for (String[] d : devices) {
            assertEquals(0, call("BindDevice&userId=13900009999&deviceId=" + d[0] + "&extraCode=" + d[1], Object.class).getCode());
        }
        logIn("13900009999");
    }

    @Test
    public void listAndMineTabsNeedALogin() {
        MainActivity main = openMain();
        // Without a login, the list tab shows the login dialog and its fragment is never added.
        main.findViewById(R.id.rl_find_list).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertEquals("您还没有登陆,是否前往登陆?", ((TextView) login.findViewById(R.id.text_content)).getText().toString());
        assertFalse(main.getFragments().get(1).isAdded());
        login.dismiss();
        // The same dialog object is shown again for the Mine tab, so the old reference is checked
        // once more.
        main.findViewById(R.id.rl_me).performClick();
        assertTrue(login.isShowing());
        assertFalse(main.getFragments().get(3).isAdded());

        // The workbench opens without a login; its login-only tiles ask too.
        main.findViewById(R.id.rl_message).performClick();
        // Lets the tab switch run before the workbench's visibility is checked.
        StartApp.step(5, () -> false);
        assertTrue(main.getFragments().get(2).isVisible());
        login.dismiss();
        main.findViewById(R.id.container_fish).performClick();
        assertTrue(login.isShowing());

        // Confirming the dialog starts LoginActivity and finishes the main screen.
        login.findViewById(R.id.btn_sure).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void fleetMapShowsTheDevicesByStateAndFlickersOnAlarm() throws Exception {
        userWithThreeDevices();
        // A saved LocalConfig named 震动 with value "1" switches vibration on, which the 3000 ms
        // check below depends on.
        LocalConfig shock = new LocalConfig();
        shock.setName("震动");
        shock.setValue("1");
        shock.save();
        MainActivity main = openMain();
        GaoDeFragment map = (GaoDeFragment) main.getFragments().get(0);
        // The markers appear once the device list has been fetched; the wait ends as soon as there
        // are three.
        assertTrue(StartApp.step(300, () -> map.getMarkers().size() == 3));
        Map<String, String> states = new HashMap<>();
        // Each marker's title is the device name and its snippet is the state text, collected into
        // a map by name.
        for (Marker marker : map.getMarkers()) {
            states.put(marker.getTitle(), marker.getSnippet());
        }
        assertEquals("行驶中", states.get("BD-X31-0078"));
        assertEquals("静止", states.get("BD-X31-0052"));
        assertEquals("静止", states.get("BD-X12-0060"));
        assertEquals("赵船长", ((TextView) main.findViewById(R.id.text_account_name)).getText().toString());
        View alarm = main.findViewById(R.id.text_alarm);
        assertFalse(alarm.isShown());

        // Tapping a marker opens the device popup; back closes it before the exit dialog.
        map.onMarkerClick(map.getMarkers().get(0));
        assertTrue(map.getPopWindows().isShowing());
        main.onBackPressed();
        assertFalse(map.getPopWindows().isShowing());

        // A device raises an alarm; the next message poll blinks the map and vibrates (震动 on).
        raiseAlarm();
        // The broadcast makes the app poll messages now, without waiting for its timer.
        BroadcastManager.getInstance(main).sendBroadcast("com.company.project.UPDATE_MESSAGE_INFO");
        assertTrue(StartApp.step(200, alarm::isShown));
        assertNotNull(alarm.getAnimation());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // One alarm poll vibrates for 3000 ms.
        assertEquals(3000, shadowOf(vibrator).getMilliseconds());

        // The lock is the one raiseAlarm takes, so the list is not changed while the server reads
        // it.
        synchronized (backend.server().state()) {
            backend.server().state().alarms.removeIf(a -> a.s("deviceId").equals("861234050000078"));
        }
        // After the alarm is removed, the next poll hides the banner and removes its animation.
        BroadcastManager.getInstance(main).sendBroadcast("com.company.project.UPDATE_MESSAGE_INFO");
        assertTrue(StartApp.step(200, () -> !alarm.isShown()));
        assertNull(alarm.getAnimation());
    }

    /** Device 861234050000078 raises a speeding alarm on the backend. */
    private void raiseAlarm() {
        // The server reads this list while serving requests, so the record is added under the
        // state's lock.
        synchronized (backend.server().state()) {
            State.Rec alarmRec = new State.Rec();
            alarmRec.put("alarmId", "A9");
            alarmRec.put("deviceId", "861234050000078");
            alarmRec.put("alarmName", "超速报警");
            alarmRec.put("alarmTime", "2025-01-01 08:00:00");
            backend.server().state().alarms.add(alarmRec);
        }
    }

    /** First run: once the map's permissions are granted, it shows the user's devices. */
    @Test
    public void grantingThePermissionsShowsTheDevices() throws Exception {
        userWithThreeDevices();
        // No permissions are granted before setup; allowPermissions answers the map's request,
        // after which the devices load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.allowPermissions(main);
        GaoDeFragment map = (GaoDeFragment) main.getFragments().get(0);
        assertTrue(StartApp.step(300, () -> map.getMarkers().size() == 3));
    }

    /** Alarms that clear in the pause between two plays of the alarm sound end sound and vibration. */
    @Test
    public void alarmSoundStopsWhenTheAlarmsClearBetweenPlays() throws Exception {
        userWithThreeDevices();
        // Both sound and vibration are switched on, so the test can check that both stop.
        for (String setting : new String[]{"震动", "声音"}) {
            LocalConfig on = new LocalConfig();
            on.setName(setting);
            on.setValue("1");
            on.save();
        }
        // Every player reports a 2000 ms sound, so it stops playing after one play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // a 2 s sound
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded; the last one created is taken to be the
        // alarm sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = openMain();
        View alarm = main.findViewById(R.id.text_alarm);
        raiseAlarm();
        BroadcastManager.getInstance(main).sendBroadcast("com.company.project.UPDATE_MESSAGE_INFO");
        FisheryScreens.waitFor("alarm", alarm::isShown);
        MediaPlayer sound = players.get(players.size() - 1);
        assertTrue(sound.isPlaying());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // played once; the replay is due 5 s after
        assertFalse(sound.isPlaying());

        synchronized (backend.server().state()) {
            // Clearing every alarm while the sound is paused between plays means the next poll
            // finds none.
            backend.server().state().alarms.clear();
        }
        BroadcastManager.getInstance(main).sendBroadcast("com.company.project.UPDATE_MESSAGE_INFO");
        FisheryScreens.waitFor("alarms cleared", () -> !alarm.isShown());
        // Five seconds is long enough to pass the point where the replay would start, so a sound
        // or vibration still running would show up here.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(sound.isPlaying());
        assertFalse(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void anAccountWithoutDevicesIsTold() throws Exception {
        // A new account with nothing bound gets the "no devices" toast and an empty map.
        assertEquals(0, call("RegisterUser&phoneNo=13900008888&userName=新用户&userPwd=123456&identityCardNo=&registrationId=", Object.class).getCode());
        logIn("13900008888");
        MainActivity main = openMain();
        assertTrue(StartApp.step(200, () -> "该账户下没有设备".equals(StartUpActivityTest.toastText())));
        assertEquals(0, ((GaoDeFragment) main.getFragments().get(0)).getMarkers().size());
    }

    @Test
    public void sosStopsWaitingWhenTheDeviceListCannotBeFetched() throws Exception {
        assertEquals(0, call("RegisterUser&phoneNo=13900007777&userName=新用户&userPwd=123456&identityCardNo=&registrationId=", Object.class).getCode());
        logIn("13900007777");
        // Port 1 on localhost refuses connections, so the device list fetch fails at once.
        System.setProperty("api.url", "http://127.0.0.1:1/"); // no network
        MainActivity main = openMain();
        main.findViewById(R.id.rl_message).performClick();
        // SOS is clicked on every step until the toast stops being the "fetching device list,
        // please wait" text, proving the wait ends when the fetch fails.
        assertTrue(StartApp.step(200, () -> {
            View sos = main.findViewById(R.id.container_sos);
            return sos != null && sos.performClick() && !"获取设备列表，请稍后...".equals(StartUpActivityTest.toastText());
        }));
    }

    @Test
    public void deviceListCountsByStatusAndSearches() throws Exception {
        // The sjm account's data gives four devices: two online, one offline and one deregistered.
        logIn("sjm");
        MainActivity main = openMain();
        main.findViewById(R.id.rl_find_list).performClick();
        ListFragment list = (ListFragment) main.getFragments().get(1);
        assertTrue(StartApp.step(200, () -> texts(list.getView()).contains("全部（4）")));
        assertTrue(texts(list.getView()).containsAll(List.of("在线（2）", "离线（1）", "注销（1）")));
        // The rows exist only after a layout, so every step lays out the activity before reading
        // the texts.
        assertTrue(StartApp.step(200, () -> {
            layOut(main);
            return texts(list.getView()).contains("设备号：861234050000037");
        }));
        List<String> shown = texts(list.getView());
        assertTrue(shown.containsAll(List.of("沈家门一组", "沈家门二组", "船名号：浙岱渔03001", "船名号：浙岱渔03004")));

        // A search narrows the counts and the lists one second after the last keystroke.
        ((TextView) main.findViewById(R.id.edit_list_search)).setText("03002");
        // The counts and rows change only after the one-second quiet period following the last
        // keystroke.
        assertTrue(StartApp.step(200, () -> texts(list.getView()).contains("全部（1）")));
        assertTrue(texts(list.getView()).containsAll(List.of("在线（1）", "离线（0）", "注销（0）")));
        assertTrue(StartApp.step(200, () -> {
            layOut(main);
            List<String> now = texts(list.getView());
            return now.contains("船名号：浙岱渔03002") && !now.contains("船名号：浙岱渔03001");
        }));
    }

    @Test
    public void everyTileAndRowOpensItsScreen() throws Exception {
        // The Bluetooth permissions let the "not connected" tile open the Bluetooth list and not a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        logIn("13800000001");
        MainActivity main = openMain();
        main.findViewById(R.id.rl_message).performClick();
        StartApp.step(5, () -> false);
        // Each case is a view id and either the activity class its click must start or the exact
        // toast it must show.
        Object[][] workbench = {{R.id.no_connect_container, BluetoothListActivity.class}, {R.id.container_weather, WeatherActivity.class},
                {R.id.container_youlin, YouLingActivity.class}, {R.id.container_lushu, LuShuActivity.class},
                {R.id.container_fish, CatchesReportActivity.class}, {R.id.container_port, InAndOutActivity.class},
                {R.id.container_notice, NoticeListActivity.class}, {R.id.container_policy, NoticeListActivity.class},
                {R.id.container_instrument, NoticeListActivity.class}, {R.id.container_message, "请链接设备后在进行操作"},
                {R.id.container_device_status, "请链接设备后在进行操作"}, {R.id.container_pinlv_setting, "请链接设备后在进行操作"},
                {R.id.container_other_setting, "请链接设备后在进行操作"}, {R.id.container_law_enforcement, "您不是执法用户，无权限操作！"}};
        checkOpens(main, workbench);

        // A law-enforcement user opens the search screens and the enforcement screen, and is
        // refused SOS.
        logIn("law01");
        main = openMain();
        main.findViewById(R.id.rl_message).performClick();
        StartApp.step(5, () -> false);
        checkOpens(main, new Object[][]{{R.id.container_fish, CatchesSearchActivity.class},
                {R.id.container_port, InAndOutSearchActivity.class}, {R.id.container_law_enforcement, MobileLawEnforcementActivity.class},
                {R.id.container_sos, "机构用户不可发送急救信息！"}});

        // The installer's Mine page includes the installation and disassembly rows.
        logIn("inst01");
        main = openMain();
        main.findViewById(R.id.rl_me).performClick();
        StartApp.step(5, () -> false);
        checkOpens(main, new Object[][]{{R.id.user_name_conainer, UserInfoActivity.class}, {R.id.feedback_container, FeedbackActivity.class},
                {R.id.shiyong_container, WebViewActivity.class}, {R.id.about_us_container, WebViewActivity.class},
                {R.id.notify_container, NotifyActivity.class}, {R.id.about_app, VersionActivity.class}, {R.id.version_app, VersionActivity.class},
                {R.id.device_installation, DeviceInstallationActivity.class}, {R.id.equipment_disassembly, EquipmentDisassemblyActivity.class},
                {R.id.shiyong_shuoming_container, UseInstructionsActivity.class}});

        // The map's own entries: device search and offline maps.
        main.findViewById(R.id.ll).performClick();
        // The map tab is opened again before its own search and offline-map entries are checked.
        StartApp.step(5, () -> false);
        checkOpens(main, new Object[][]{{R.id.text_search, ResultSearchActivity.class}, {R.id.text_offline_map, DownLoadMapActivity.class}});
    }

    /** Clicks each view and checks the screen it starts, or else the toast it shows. */
    private static void checkOpens(MainActivity main, Object[][] cases) {
        for (Object[] c : cases) {
            // Draining the queue of started intents makes the next one read belong to this click.
            while (shadowOf(main).getNextStartedActivity() != null) {
                // earlier starts are not this click's
            }
            View view = main.findViewById((Integer) c[0]);
            // The view must be on screen, and a failure names its resource entry.
            assertTrue(main.getResources().getResourceEntryName(view.getId()), view.isShown());
            // Resetting toasts means an earlier toast cannot pass as this click's.
            org.robolectric.shadows.ShadowToast.reset();
            view.performClick();
            // The click's work runs before its result is checked.
            StartApp.step(2, () -> false);
            if (c[1] instanceof Class) {
                android.content.Intent next = shadowOf(main).getNextStartedActivity();
                // Started intents without a component are skipped; when nothing with a component
                // follows, null is compared and the case fails.
                while (next != null && next.getComponent() == null) {
                    next = shadowOf(main).getNextStartedActivity();
                }
                assertEquals(((Class<?>) c[1]).getName(), next == null ? null : next.getComponent().getClassName());
            } else {
                assertEquals(c[1], StartUpActivityTest.toastText());
            }
        }
    }

    /**
     * Lays out the whole window at exactly 1080×1920 so list rows are created and can be read.
     */
    private static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /**
     * Depth-first walk that collects the text of every TextView, which includes EditText and
     * Button, in child order; other leaf views add nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

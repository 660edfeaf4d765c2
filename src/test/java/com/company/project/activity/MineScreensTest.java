/*
 * Drives the screens reached from MainActivity's Me tab under Robolectric, using BackendRule for
 * an HTTP backend whose recorded state the tests read. Each test opens a screen through the
 * InstallScreens helpers or Robolectric.buildActivity, clicks views, and uses await until
 * asynchronous work has reached the main looper. Feedback and the version check call the backend.
 * The push switches persist LocalConfig rows through SugarRecord. The instruction screens chain
 * intents from list rows to a web page, and the Me rows start each screen and clear the cache
 * directory. Tests that need a user set it on JiMiUserManager before opening a screen.
 */
package com.company.project.activity;

import static com.company.project.activity.InstallScreens.await;
import static com.company.project.activity.InstallScreens.open;
import static com.company.project.activity.InstallScreens.row;
import static com.company.project.activity.InstallScreens.text;
import static com.company.project.activity.InstallScreens.toast;
import static com.company.project.activity.InstallScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;

import com.company.project.BackendRule;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.LocalConfig;
import com.company.project.model.jimimodel.JiMiUser;
import com.kyleduo.switchbutton.SwitchButton;
import com.orm.SugarRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import backend.State.Rec;

/** Jobs 43-45: MineFragment's rows and the instructions, feedback, version and push-settings screens. */
@RunWith(RobolectricTestRunner.class)
public class MineScreensTest {

    /**
     * JUnit builds a new test instance, and so a new BackendRule, for every test method; server()
     * gives the backend whose state lists are asserted on.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void feedbackIsSentWithTheUsersNameAndPhoneButNotWhenEmpty() throws Exception {
        // The screen must read this current user when it sends, since the stored feedback has to
        // carry exactly this name and phone.
        JiMiUser user = new JiMiUser();
        user.setUserId("13800000002");
        user.setUserName("李大海");
        user.setPhoneNo("13800000002");
        JiMiUserManager.getInstance().setCurrentUser(user);
        FeedbackActivity screen = open(FeedbackActivity.class, null).get();
        assertEquals("意见反馈", text(screen, R.id.tv_title));
        // Sending before anything is typed must be refused with a toast; the single stored entry
        // checked below shows that this click never reached the backend.
        screen.findViewById(R.id.btn_sure).performClick();
        assertEquals("反馈意见不能为空", toast());

        type(screen, R.id.edit_content, "希望增加夜间地图");
        screen.findViewById(R.id.btn_sure).performClick();
        // Sending completes asynchronously, so waiting for the result dialog ensures the backend
        // has recorded the request before its state is read.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<Rec> sent = backend.server().state().feedback;
        assertEquals(1, sent.size());
        // Joining the three stored fields with spaces checks name, phone and content in one
        // comparison.
        assertEquals("李大海 13800000002 希望增加夜间地图",
                sent.get(0).s("userName") + " " + sent.get(0).s("phoneNo") + " " + sent.get(0).s("content"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("反馈成功！", ((TextView) done.findViewById(R.id.text_content)).getText().toString());
        // Confirming the result dialog must also finish the feedback screen.
        done.findViewById(R.id.btn_sure).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aboutShowsTheInstalledVersionAndTheCheckFindsNothingNewer() throws Exception {
        // The title passed to open selects the mode: under the about title the check line stays
        // hidden, and under the check title it is shown and reports that no newer version exists.
        VersionActivity about = open(VersionActivity.class, "关于App").get();
        assertEquals("关于App", text(about, R.id.tv_title));
        assertEquals("当前版本：V2.1.40", text(about, R.id.text_version));
        assertEquals(View.GONE, about.findViewById(R.id.text_version_check).getVisibility());
        VersionActivity check = open(VersionActivity.class, "版本检查").get();
        assertEquals(View.VISIBLE, check.findViewById(R.id.text_version_check).getVisibility());
        assertEquals("已是最新版本", text(check, R.id.text_version_check));
    }

    /**
     * Reads a LocalConfig value by name straight from the Sugar table and returns null when no row
     * exists; a second row with the same name fails the test, so the switches must update their
     * row rather than append one.
     */
    private static String config(String name) {
        List<LocalConfig> rows = SugarRecord.find(LocalConfig.class, "NAME = ?", name);
        assertTrue(rows.size() <= 1);
        return rows.isEmpty() ? null : rows.get(0).getValue();
    }

    @Test
    public void pushSwitchesWriteTheSoundAndVibrationRowsMainActivityReads() throws Exception {
        NotifyActivity screen = open(NotifyActivity.class, null).get();
        SwitchButton voice = screen.findViewById(R.id.switch_voice);
        SwitchButton shock = screen.findViewById(R.id.switch_shock);
        assertFalse(voice.isChecked()); // no rows: off, as MainActivity reads a missing row
        assertFalse(shock.isChecked());
        // The first click turns sound on and writes only its own row, so the vibration row is
        // still absent.
        voice.performClick();
        assertEquals("1", config("声音"));
        assertNull(config("震动"));
        // Turning vibration on and then sound off leaves sound's row at "0" instead of deleting
        // it, so later readers see an explicit off.
        shock.performClick();
        voice.performClick();
        assertEquals("0", config("声音"));
        assertEquals("1", config("震动"));

        // A second instance proves the switches are initialised from the stored rows, not from
        // anything kept in the first screen.
        NotifyActivity again = open(NotifyActivity.class, null).get();
        assertFalse(((SwitchButton) again.findViewById(R.id.switch_voice)).isChecked());
        assertTrue(((SwitchButton) again.findViewById(R.id.switch_shock)).isChecked());
    }

    /**
     * The list fills after the screen opens, so this waits until the adapter holds more than
     * position items before taking the row's first text view.
     */
    private static TextView item(Activity screen, int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() > position);
        return row(screen, R.id.recycler_view, position).findViewById(R.id.text_item_v1);
    }

    /**
     * A category row starts the function list with a code extra. A function row starts
     * WebViewActivity with a title and a backend URL, and the page fetched from that URL must name
     * the function.
     */
    @Test
    public void itemThenFunctionOpensItsPageFromTheStandIn() throws Exception {
        UseInstructionsActivity items = open(UseInstructionsActivity.class, null).get();
        assertTrue(item(items, 1).getText().toString().contains("北斗短信"));
        assertEquals(3, ((RecyclerView) items.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        ((android.view.View) item(items, 1).getParent()).performClick();

        // Robolectric records started activities instead of launching them, so the recorded intent
        // is passed into buildActivity to continue the chain.
        Intent open = shadowOf(items).getNextStartedActivity();
        assertEquals("02", open.getStringExtra("code"));
        UseInstucetionsTwoActivity functions = Robolectric.buildActivity(UseInstucetionsTwoActivity.class, open).setup().get();
        assertEquals("北斗短信", text(functions, R.id.tv_title));
        assertTrue(item(functions, 1).getText().toString().contains("发送短信"));
        ((android.view.View) item(functions, 1).getParent()).performClick();

        // The function row's page starts only after an asynchronous step; peek waits without
        // consuming the intent that the next line takes.
        await(() -> shadowOf(functions).peekNextStartedActivity() != null);
        Intent page = shadowOf(functions).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("发送短信", page.getStringExtra("title"));
        String url = page.getStringExtra(CommConstants.WEB_URL);
        assertTrue(url.startsWith(backend.server().url()));
        // Fetching the URL with a plain OkHttp client checks that the backend really serves the
        // page, not just that the URL was built.
        String html = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
        assertTrue(html, html.contains("发送短信"));
    }

    @Test
    public void mineRowsOpenTheseScreensAndClearTheCache() throws Exception {
        JiMiUser user = new JiMiUser();
        user.setUserId("inst01");
        user.setUserName("安装员刘工");
        user.setUserType("0"); // installer: the install and replace rows show
        JiMiUserManager.getInstance().setCurrentUser(user);
        // Permissions are granted before MainActivity is built, so its setup runs with them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After rl_me switches to the Me tab, the test waits for the cache row to exist before
        // touching the fragment's views.
        main.findViewById(R.id.rl_me).performClick();
        await(() -> main.findViewById(R.id.cache_container) != null);
        // date_entry stays hidden for this installer user.
        assertEquals(View.GONE, main.findViewById(R.id.date_entry).getVisibility());
        // rows and screens are parallel arrays: clicking rows[i] must start screens[i]. The
        // version row comes last because its intent is the one checked after the loop.
        int[] rows = {R.id.device_installation, R.id.equipment_disassembly, R.id.shiyong_shuoming_container,
                R.id.feedback_container, R.id.notify_container, R.id.version_app};
        Class<?>[] screens = {DeviceInstallationActivity.class, EquipmentDisassemblyActivity.class,
                UseInstructionsActivity.class, FeedbackActivity.class, NotifyActivity.class, VersionActivity.class};
        Intent started = null;
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // getNextStartedActivity consumes the intent, so each iteration sees only the one its
            // own click started.
            started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        assertEquals("版本检查", started.getStringExtra("title"));

        // A file inside a subdirectory of the cache checks that clearing removes directories as
        // well as files.
        File junk = new File(main.getCacheDir(), "tiles/0.png");
        junk.getParentFile().mkdirs();
        assertTrue(junk.createNewFile());
        main.findViewById(R.id.cache_container).performClick();
        // Nothing is deleted until the confirmation dialog's button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertFalse(junk.exists() || junk.getParentFile().exists());
        assertEquals("清除成功", toast());
    }
}

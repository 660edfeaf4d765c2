package com.company.project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.BackendRule;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import backend.State.Rec;

/**
 * Jobs 44 and 45: the feedback, version and push-settings screens MineFragment's rows open.
 */
@RunWith(RobolectricTestRunner.class)
public class MineScreensTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out; toast " + lastToast(), done.call());
    }

    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** Starts the screen the way MineFragment does: a plain intent, extras as given. */
    private static <T extends Activity> T open(Class<T> screen, String title) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(host, screen);
        if (title != null) intent.putExtra("title", title);
        host.startActivity(intent);
        return Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void feedbackIsSentWithTheUsersNameAndPhoneButNotWhenEmpty() throws Exception {
        JiMiUser user = new JiMiUser();
        user.setUserId("13800000002");
        user.setUserName("李大海");
        user.setPhoneNo("13800000002");
        JiMiUserManager.getInstance().setCurrentUser(user);
        FeedbackActivity screen = open(FeedbackActivity.class, null);
        assertEquals("意见反馈", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());

        screen.findViewById(R.id.btn_sure).performClick();
        assertEquals("反馈意见不能为空", lastToast());

        ((EditText) screen.findViewById(R.id.edit_content)).setText("希望增加夜间地图");
        screen.findViewById(R.id.btn_sure).performClick();
        final List<Rec> sent = backend.server().state().feedback;
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, sent.size());
        assertEquals("李大海", sent.get(0).s("userName"));
        assertEquals("13800000002", sent.get(0).s("phoneNo"));
        assertEquals("希望增加夜间地图", sent.get(0).s("content"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("反馈成功！", ((TextView) done.findViewById(R.id.text_content)).getText().toString());
        done.findViewById(R.id.btn_sure).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aboutShowsTheInstalledVersionAndTheCheckFindsNothingNewer() {
        VersionActivity about = open(VersionActivity.class, "关于App");
        assertEquals("关于App", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("当前版本：V2.1.40", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.text_version_check).getVisibility());

        VersionActivity check = open(VersionActivity.class, "版本检查");
        TextView result = check.findViewById(R.id.text_version_check);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("已是最新版本", result.getText().toString());
    }

    private static String config(String name) {
        List<LocalConfig> rows = SugarRecord.find(LocalConfig.class, "NAME = ?", name);
        assertTrue(rows.size() <= 1);
        return rows.isEmpty() ? null : rows.get(0).getValue();
    }

    @Test
    public void pushSwitchesWriteTheSoundAndVibrationRowsMainActivityReads() {
        NotifyActivity screen = open(NotifyActivity.class, null);
        SwitchButton voice = screen.findViewById(R.id.switch_voice);
        SwitchButton shock = screen.findViewById(R.id.switch_shock);
        // no rows yet: both off, as MainActivity treats a missing row
        assertFalse(voice.isChecked());
        assertFalse(shock.isChecked());

        voice.performClick();
        assertEquals("1", config("声音"));
        assertEquals(null, config("震动"));
        shock.performClick();
        voice.performClick();
        assertEquals("0", config("声音"));
        assertEquals("1", config("震动"));

        NotifyActivity again = open(NotifyActivity.class, null);
        assertFalse(((SwitchButton) again.findViewById(R.id.switch_voice)).isChecked());
        assertTrue(((SwitchButton) again.findViewById(R.id.switch_shock)).isChecked());
    }
}

/*
 * Checks the launch path. launchPastSplash starts the launcher activity through StartApp and steps
 * until the guide shows or another activity has been started. config() is the app's "config"
 * preferences, which hold the agreement flag isAgareeXieYi and the stored versionname. On a first
 * launch the guide and a terms dialog show, skip is refused until the terms are accepted, and
 * acceptance starts MainActivity and stores both values. A stored older version clears the flag
 * and brings the terms back, and refusing finishes the start screen.
 */
package com.company.project.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start path: splash, guide and terms (isFirst's version/agreement rule), then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Launches from the manifest's launcher and lets the 3 s splash run out. */
    private static Activity launchPastSplash() {
        Activity startUp = StartApp.launch();
        // Stops at whichever comes first: the guide becomes visible or a next activity has been
        // started.
        StartApp.step(70, () -> startUp.findViewById(R.id.rl_guide).isShown()
                || shadowOf(startUp).peekNextStartedActivity() != null);
        return startUp;
    }

    @Test
    public void firstLaunchNeedsTheTermsThenTheNextLaunchGoesStraightToMain() {
        Activity startUp = launchPastSplash();
        assertTrue(startUp.findViewById(R.id.rl_guide).isShown());
        // At this point the terms dialog is the latest dialog shown.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());

        // Skip before agreeing: refused, and the terms come back.
        terms.dismiss();
        // Dismissing the dialog by hand and then skipping shows the terms again instead of moving
        // on.
        startUp.findViewById(R.id.img_skip).performClick();
        assertEquals("请同意协议才可进入App", toastText());
        assertTrue(terms.isShowing());
        // getNextStartedActivity removes the intent it returns, so each later check sees only
        // newer starts.
        assertNull(shadowOf(startUp).getNextStartedActivity());

        // the agreements open from the terms and from the guide
        terms.findViewById(R.id.text_yin_si_xieyi).performClick();
        WebViewActivity policy = StartApp.next(startUp, WebViewActivity.class);
        assertEquals("隐私协议", ((TextView) policy.findViewById(R.id.tv_title)).getText().toString());
        startUp.findViewById(R.id.text_shiyong_xieyi).performClick();
        // The guide's link passes the page title as the "title" extra.
        assertEquals("使用协议", shadowOf(startUp).getNextStartedActivity().getStringExtra("title"));

        terms.findViewById(R.id.btn_sure).performClick();
        startUp.findViewById(R.id.img_skip).performClick();
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startUp.isFinishing());
        assertTrue(config().getBoolean("isAgareeXieYi", false));
        // Acceptance stores both the flag and the current version name; the second launch reads
        // them and goes straight to MainActivity.
        assertEquals("2.1.40", config().getString("versionname", ""));

        Activity second = launchPastSplash();
        assertFalse(second.findViewById(R.id.rl_guide).isShown());
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingTheTermsClosesTheApp() {
        Activity startUp = launchPastSplash();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(startUp.isFinishing());
        assertNull(shadowOf(startUp).getNextStartedActivity());
        assertFalse(config().getBoolean("isAgareeXieYi", false));
    }

    @Test
    public void aNewVersionAsksForTheTermsAgain() {
        // An older stored version with the flag set: the launch must clear the flag and store the
        // current version.
        config().edit().putString("versionname", "2.1.39").putBoolean("isAgareeXieYi", true).commit();
        Activity startUp = launchPastSplash();
        assertTrue(startUp.findViewById(R.id.rl_guide).isShown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(config().getBoolean("isAgareeXieYi", true));
        assertEquals("2.1.40", config().getString("versionname", ""));

        // The guide's last page swaps the dots for the start button.
        ((android.support.v4.view.ViewPager) startUp.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Index 2 is the guide's last page.
        assertTrue(startUp.findViewById(R.id.btn_start).isShown());
        assertFalse(startUp.findViewById(R.id.ll_dot).isShown());
    }

    /** The text of the last toast (NToast shows its own view), or "" before any. */
    static String toastText() {
        // With no toast yet, "" is returned, so callers compare text instead of reaching into a
        // null view.
        if (ShadowToast.getLatestToast() == null) {
            return "";
        }
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }
}

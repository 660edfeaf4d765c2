package com.company.project.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.SocketTimeoutException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The base screen every activity extends: its toolbar frame, title colour rule, back wiring and
 * the toasts it shows for failed requests.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A plain screen on the default (accent) toolbar; its requests fail the way request codes say. */
    public static class PlainScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView body = new TextView(this);
            // A fixed id lets the test find the content inside the base layout.
            body.setId(android.R.id.text1);
            body.setText("正文");
            setContentView(body);
            setTitle("设备详情");
        }

        @Override
        public Object doInBackground(int requestCode, String id) throws Exception {
            // Request codes pick the failure: 1 is a timeout, 2 a connection error, 3 any other
            // exception. Any other code returns null, the empty answer.
            switch (requestCode) {
                case 1: throw new SocketTimeoutException("timeout");
                case 2: throw new IOException("reset");
                case 3: throw new IllegalStateException("bad answer");
                default: return null;
            }
        }

        /**
         * 0 means no failure has arrived yet. The polling loop therefore relies on every failure
         * state being non-zero.
         */
        int lastFailure;

        @Override
        public void onFailure(int requestCode, int state, Object error) {
            // Calling super first keeps the base class's toast for the failure.
            super.onFailure(requestCode, state, error);
            lastFailure = state;
        }
    }

    /** A screen that asks for the white toolbar. */
    public static class WhiteScreen extends PlainScreen {
        @Override
        protected int getResId() {
            // A white toolbar background switches the title and return icon to their black
            // variants.
            return R.color.bg_title_white;
        }
    }

    private static int colorOf(Context c, int res) {
        return c.getResources().getColor(res);
    }

    @Test
    public void screenShowsToolbarTitleAndContent_titleColourFollowsToolbarBackground() {
        PlainScreen plain = Robolectric.buildActivity(PlainScreen.class).setup().get();
        View bar = plain.findViewById(R.id.base_toolbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.toolbar).getVisibility());
        // Without an override the toolbar background is the accent colour.
        assertEquals(colorOf(plain, R.color.colorAccent), ((ColorDrawable) bar.getBackground()).getColor());
        TextView title = plain.findViewById(R.id.tv_title);
        assertEquals("设备详情", title.getText().toString());
        assertEquals(colorOf(plain, R.color.toolbar_title_white), title.getCurrentTextColor());
        assertEquals(R.mipmap.btn_return_white, shadowOf(((ImageView) plain.findViewById(R.id.img_left)).getDrawable()).getCreatedFromResId());
        // the subclass's content sits in the ViewFlipper under the toolbar
        assertEquals("正文", ((TextView) plain.findViewById(android.R.id.text1)).getText().toString());

        WhiteScreen white = Robolectric.buildActivity(WhiteScreen.class).setup().get();
        TextView whiteTitle = white.findViewById(R.id.tv_title);
        assertEquals(colorOf(white, R.color.toolbar_title_black), whiteTitle.getCurrentTextColor());
        assertEquals(R.mipmap.btn_return_black, shadowOf(((ImageView) white.findViewById(R.id.img_left)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void headLeftButtonGoesBack() {
        PlainScreen screen = Robolectric.buildActivity(PlainScreen.class).setup().get();
        screen.findViewById(R.id.btn_left).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Runs request(code) through the app's AsyncTaskManager and returns the toast it ends with. */
    private static String toastAfterRequest(PlainScreen screen, int code) throws InterruptedException {
        screen.cancelRequest(); // drops answers still under way from earlier tests' screens
        // Reset so that a toast from the previous request is not read as this one's.
        ShadowToast.reset();
        screen.lastFailure = 0;
        screen.request(code);
        // the request runs on a worker thread; its failure is posted back to the main looper
        for (int i = 0; i < 250 && screen.lastFailure == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view. Null means no toast was shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void failedRequestsToastByFailureCode() throws Exception {
        PlainScreen screen = Robolectric.buildActivity(PlainScreen.class).setup().get();
        assertEquals(screen.getString(R.string.connect_overtime), toastAfterRequest(screen, 1));
        assertEquals(screen.getString(R.string.connect_fail), toastAfterRequest(screen, 2));
        // Any other exception gets this fixed text.
        assertEquals("请求失败", toastAfterRequest(screen, 3));
        // an empty answer (-400) fails quietly
        assertNull(toastAfterRequest(screen, 4));
    }

    @Test
    public void offlineFailureToastsNoNetworkOnceThenTheCodeToast() throws Exception {
        PlainScreen screen = Robolectric.buildActivity(PlainScreen.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the first failure shows the no-network text even for a
        // timeout.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(screen.getString(R.string.connect_fail), toastAfterRequest(screen, 1));
        // within 30 s the no-network toast is not repeated: the failure code speaks instead
        assertEquals(screen.getString(R.string.connect_overtime), toastAfterRequest(screen, 1));
    }
}

/*
 * Drives the account screens as a user would: each test starts real activities with Robolectric,
 * types into fields, clicks, and lets their requests reach the BackendServer that BackendRule
 * starts for the test. The static helpers at the end are the only way tests touch the UI: start
 * and next create activities, type and click act on views, and waitFor pumps the main looper until
 * a condition holds, since answers arrive from worker threads. Results are checked in three
 * places: the last toast, the Sugar database, and the backend's user records read through user().
 * firstRequest briefly points api.url at a recording server to check how a request is encoded.
 */
package com.company.project.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.AccountLevel;
import com.company.project.model.jimimodel.JiMiUser;
import com.orm.SugarRecord;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account jobs 1-7 against the backend stand-in: each screen starts with its caller's intent, is
 * typed into and clicked, and its requests run for real. The helpers are shared with BeiDouMessageTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A new rule instance per test gives each test its own server and api.url.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void logInKeepsTheSessionInSugarAndOpensThePolicyPage() {
        LoginActivity login = start(LoginActivity.class, null);
        // Clicked with empty fields, so the toast comes from the screen's own check, before any
        // request.
        click(login, R.id.btn_login);
        assertEquals("用户名不能为空", lastToast());
        logIn(login, "13800000001", "123456");
        assertEquals("", text(login, R.id.edit_username));
        // With the in-memory user cleared, the assertions check the user the manager returns next
        // and that exactly one row is stored.
        JiMiUserManager.getInstance().setCurrentUserNull();
        JiMiUser user = JiMiUserManager.getInstance().getCurrentUser();
        assertEquals("张海生", user.getUserName());
        assertEquals("123456", user.getPassword());
        assertEquals(1, SugarRecord.count(JiMiUser.class));

        click(login, R.id.text_yin_si_xieyi);
        WebViewActivity web = next(login, WebViewActivity.class);
        assertEquals("隐私协议", text(web, R.id.tv_title));
        assertEquals("http://www.shiptrack.example/LocationService/sysfiles/jmpolicy.htm",
                ((WebView) web.findViewById(R.id.web_view)).getUrl());
    }

    /** Addresses are logged by servers and proxies: passwords go in the request body. */
    @Test
    public void passwordsTravelInTheBodyNotTheAddress() throws Exception {
        // The three blocks run one after another; each gets a fresh recording server and returns
        // its first request as address | body.
        String seen = firstRequest(() -> {
            LoginActivity login = start(LoginActivity.class, null);
            type(login, R.id.edit_username, "13800000001");
            type(login, R.id.edit_password, "hai654321");
            click(login, R.id.btn_login);
        });
        // The user id may be in the address but the password must not; the body must end with it.
        assertTrue(seen, seen.startsWith("/LocationService/api.Servlet?method=Login&userId=13800000001&"));
        assertTrue(seen, seen.endsWith(" | userPwd=hai654321"));

        seen = firstRequest(() -> {
            // The registration screen receives phone and password as extras from the screen before
            // it.
            SignThreeActivity three = start(SignThreeActivity.class, new Intent().putExtra("mobile", "13911110003").putExtra("password", "hai654321"));
            type(three, R.id.edit_name, "孙三");
            click(three, R.id.ck_user_agreement);
            click(three, R.id.ck_privacy_agreement);
            click(three, R.id.btn_next);
        });
        assertTrue(seen, seen.startsWith("/LocationService/api.Servlet?method=RegisterUser&phoneNo=13911110003&"));
        assertTrue(seen, seen.endsWith(" | userPwd=hai654321"));

        seen = firstRequest(() -> {
            ForgetPasswordTwoActivity two = start(ForgetPasswordTwoActivity.class, new Intent().putExtra("mobile", "13800000002"));
            type(two, R.id.edit_password, "hai654321");
            type(two, R.id.edit_sure_password, "hai654321");
            click(two, R.id.btn_next);
        });
        // Here the address must end right after the phone number, followed straight by the
        // separator.
        assertTrue(seen, seen.startsWith("/LocationService/api.Servlet?method=ResetPassword&phoneNo=13800000002 | "));
        assertTrue(seen, seen.endsWith(" | userPwd=hai654321"));
    }

    /** Runs the steps against a server that records the first request ("address | body") and refuses it. */
    private static String firstRequest(Runnable steps) throws Exception {
        List<String> seen = new ArrayList<>();
        // Loopback, with port 0 so the system picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestURI() + " | " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A code of 1 with a message makes the app show that message as a toast; waiting for
            // it means the request went out and its answer came back.
            byte[] answer = "{\"code\":1,\"message\":\"拒绝\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        // Kept so the finally block can put back the rule's address for the rest of the test.
        String url = System.getProperty("api.url");
        try {
            System.setProperty("api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // Clears earlier toasts, so the wait below cannot be met by a toast from before the
            // steps.
            ShadowToast.reset();
            steps.run();
            waitFor(() -> "拒绝".equals(lastToast()));
            // Only the first request matters; the steps are expected to send one.
            return seen.get(0);
        } finally {
            System.setProperty("api.url", url);
            // Stops at once, without a grace period for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Both users go through the same screens; the first pass also tries a password mismatch and
     * missing agreements, which must each stop on their screen.
     */
    @Test
    public void registerTwoUsersThenLogInAsTheSecond() {
        String[] phones = {"13911110001", "13911110002"};
        String[] names = {"赵一", "钱二"};
        LoginActivity login = null;
        for (int i = 0; i < 2; i++) {
            login = start(LoginActivity.class, null);
            click(login, R.id.text_sign_account);
            // passPin takes a ForgetPasswordActivity, so SignActivity has to be a subclass of it
            // for this to compile; it returns the same screen for next().
            SignTwoActivity two = next(passPin(next(login, SignActivity.class), phones[i]), SignTwoActivity.class);
            assertEquals(phones[i], two.getIntent().getStringExtra("mobile"));
            if (i == 0) {
                type(two, R.id.edit_password, "pw-a");
                type(two, R.id.edit_sure_password, "pw-b");
                click(two, R.id.btn_next);
                assertEquals("密码不一致", lastToast());
                // peek returning null shows the refused click started no screen.
                assertNull(shadowOf(two).peekNextStartedActivity());
            }
            type(two, R.id.edit_password, "pw" + i);
            type(two, R.id.edit_sure_password, "pw" + i);
            click(two, R.id.btn_next);
            SignThreeActivity three = next(two, SignThreeActivity.class);
            type(three, R.id.edit_name, names[i]);
            if (i == 0) {
                click(three, R.id.btn_next);
                assertEquals("请同意协议才可注册", lastToast());
                assertNull(shadowOf(three).peekNextStartedActivity());
            }
            click(three, R.id.ck_user_agreement);
            click(three, R.id.ck_privacy_agreement);
            click(three, R.id.btn_next);
            next(three, LoginActivity.class);
            assertEquals("注册成功!", lastToast());
        }
        // The backend record of the first user holds the password from iteration 0.
        assertEquals("pw0", user("13911110001").s("userPwd"));
        // login is the LoginActivity started in the last iteration.
        logIn(login, "13911110002", "pw1");
        assertEquals("钱二", JiMiUserManager.getInstance().getCurrentUser().getUserName());
    }

    @Test
    public void resetAForgottenPasswordWithTheTextedPin() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.text_forget_password);
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.edit_mobile, "13800000002");
        click(forget, R.id.btn_next);
        assertEquals("验证码不能为空", lastToast());
        ForgetPasswordTwoActivity two = next(passPin(forget, "13800000002"), ForgetPasswordTwoActivity.class);
        // + and & would change the value if sent unescaped in a form-encoded body, so the stored
        // password has to match character for character.
        type(two, R.id.edit_password, "Sea+Wind&2024");
        type(two, R.id.edit_sure_password, "Sea+Wind&2024");
        click(two, R.id.btn_next);
        LoginActivity again = next(two, LoginActivity.class);
        assertEquals("重置密码成功，请重新登录", lastToast());
        assertEquals("Sea+Wind&2024", user("13800000002").s("userPwd"));
        logIn(again, "13800000002", "Sea+Wind&2024");
    }

    @Test
    public void editTwoProfileFields() {
        logIn(start(LoginActivity.class, null), "13800000001", "123456");
        UserInfoActivity info = start(UserInfoActivity.class, null);
        // The name field stays disabled until img_right switches the screen to edit mode.
        assertFalse(info.findViewById(R.id.edit_user_name).isEnabled());
        click(info, R.id.img_right);
        assertEquals(View.VISIBLE, info.findViewById(R.id.edit_container).getVisibility());
        type(info, R.id.edit_contact, "");
        click(info, R.id.btn_save);
        assertEquals("联系方式不能为空", lastToast());
        type(info, R.id.edit_contact, "13800000001");
        type(info, R.id.edit_user_name, "张海生船长");
        // Again contains &, checked below both on the backend and in Sugar.
        type(info, R.id.edit_contact_name, "张嫂&小李");
        click(info, R.id.btn_save);
        waitFor(() -> "修改成功".equals(lastToast()));
        // The screen's result code after a successful save is 22.
        assertEquals(22, shadowOf(info).getResultCode());
        assertEquals("张嫂&小李", user("13800000001").s("contacts"));
        // Sugar holds exactly the one, edited, user
        List<JiMiUser> stored = SugarRecord.listAll(JiMiUser.class);
        assertEquals(1, stored.size());
        assertEquals("张海生船长", stored.get(0).getUserName());
        assertEquals("张嫂&小李", stored.get(0).getContacts());
    }

    @Test
    public void changeThePasswordAndLogInWithTheNewOne() {
        logIn(start(LoginActivity.class, null), "13800000003", "123456");
        UserInfoActivity info = start(UserInfoActivity.class, null);
        click(info, R.id.btn_edit_password);
        EditPasswordActivity edit = next(info, EditPasswordActivity.class);
        type(edit, R.id.edit_old_password, "wrong");
        type(edit, R.id.edit_new_password, "n1");
        type(edit, R.id.edit_suer_password, "n2");
        click(edit, R.id.btn_next);
        // The mismatch is caught on the screen, so the toast is there right after click; the wrong
        // old password further down is only known from the answer, hence waitFor.
        assertEquals("新密码不一致", lastToast());
        type(edit, R.id.edit_suer_password, "n1");
        click(edit, R.id.btn_next);
        waitFor(() -> "原密码错误".equals(lastToast()));
        type(edit, R.id.edit_old_password, "123456");
        click(edit, R.id.btn_next);
        LoginActivity again = next(edit, LoginActivity.class);
        assertEquals("修改密码成功,请重新登录", lastToast());
        // After the change no user is stored, so logging in again is required.
        assertEquals(0, SugarRecord.count(JiMiUser.class));
        logIn(again, "13800000003", "n1");
    }

    @Test
    public void signOutAndDeregisterAnEndUser() {
        LoginActivity login = start(LoginActivity.class, null);
        logIn(login, "13800000001", "123456");
        UserInfoActivity info = start(UserInfoActivity.class, null);
        click(info, R.id.btn_sign_out);
        Intent toLogin = shadowOf(info).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The clear-task flag bit must be set on the intent back to the login screen.
        assertTrue((toLogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(info.isFinishing());
        assertEquals(0, SugarRecord.count(JiMiUser.class));

        // The same LoginActivity instance is reused for each login below.
        logIn(login, "admin", "123456");
        click(start(UserInfoActivity.class, null), R.id.btn_zhu_xiao);
        assertEquals("您的账户不能被注销", lastToast());

        logIn(login, "13800000003", "123456");
        UserInfoActivity endUser = start(UserInfoActivity.class, null);
        click(endUser, R.id.btn_zhu_xiao);
        // Deregistering asks for confirmation in a dialog first.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        next(endUser, LoginActivity.class);
        assertEquals("注销账户成功", lastToast());
        // The account is gone from the backend as well as from Sugar.
        assertNull(user("13800000003"));
        assertEquals(0, SugarRecord.count(JiMiUser.class));
    }

    @Test
    public void openASubAccountFromTheTree() {
        logIn(start(LoginActivity.class, null), "admin", "123456");
        SwithcAccountActivity switcher = start(SwithcAccountActivity.class, null);
        // More than one row means the children have loaded, not just the root.
        waitFor(() -> rows(switcher).size() > 1);
        List<String> rows = rows(switcher);
        // root, then the children by parentId, five spaces a level
        assertEquals("舟山市海洋渔业局", rows.get(0));
        assertEquals("     沈家门渔业站", rows.get(1));
        assertTrue(rows.contains("          沈家门渔业站客服"));
        assertEquals("     渔政执法一队", rows.get(rows.size() - 1));

        // The search text filters the tree; two rows remain, the second of which is the match
        // clicked below.
        type(switcher, R.id.edit_warn_search, "执法");
        waitFor(() -> rows(switcher).size() == 2);
        // row() lays the window out first so the row's view holder exists.
        row(switcher, 1).findViewById(R.id.btn_switch).performClick();
        assertEquals("law01", JiMiUserManager.getInstance().getCurrentUseUserId());
        // Choosing an account sets result code 2 and finishes the screen.
        assertEquals(2, shadowOf(switcher).getResultCode());
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void searchTextWithAnAmpersandFindsTheAccountNamedSo() {
        // The backend record is renamed before login, so the list loads the new name.
        user("law01").put("userName", "渔政 & 执法一队");
        logIn(start(LoginActivity.class, null), "admin", "123456");
        SwithcAccountActivity switcher = start(SwithcAccountActivity.class, null);
        waitFor(() -> rows(switcher).size() > 2);
        // The & must reach the filtering unchanged for the renamed account to match.
        type(switcher, R.id.edit_warn_search, "& 执法");
        waitFor(() -> rows(switcher).size() == 2);
        assertEquals("     渔政 & 执法一队", rows(switcher).get(1));
    }

    @Test
    public void aClientAccountsTreeHangsFromItsParent() {
        // For this account the tree starts at its parent, not at the top of the organisation.
        logIn(start(LoginActivity.class, null), "sjm_kf", "123456");
        SwithcAccountActivity switcher = start(SwithcAccountActivity.class, null);
        waitFor(() -> rows(switcher).size() > 1);
        assertEquals("沈家门渔业站", rows(switcher).get(0));
        assertTrue(rows(switcher).contains("     沈家门渔业站客服"));
    }

    private void logIn(LoginActivity login, String user, String password) {
        type(login, R.id.edit_username, user);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_login);
        // Waits for the start, then takes the intent off the queue, so a later next() on this
        // screen will not see it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** Asks for the PIN, types the one the backend texted and goes on. */
    private ForgetPasswordActivity passPin(ForgetPasswordActivity screen, String phone) {
        type(screen, R.id.edit_mobile, phone);
        click(screen, R.id.btn_code);
        // The disabled code button shows the PIN request was handled; the PIN typed is the one the
        // backend recorded last for that phone.
        waitFor(() -> !screen.findViewById(R.id.btn_code).isEnabled());
        type(screen, R.id.edit_code, backend.server().state().lastPin(phone));
        click(screen, R.id.btn_next);
        return screen;
    }

    private State.Rec user(String userId) {
        for (State.Rec u : backend.server().state().users) {
            // Linear scan of the backend's users; null when no record has that id.
            if (u.s("userId").equals(userId)) return u;
        }
        return null;
    }

    private static List<String> rows(SwithcAccountActivity screen) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data rather than drawn rows, so it works without layout; the
        // indentation is part of each userName.
        for (Object item : ((BaseQuickAdapter) list(screen).getAdapter()).getData()) {
            names.add(((AccountLevel) item).getUserName());
        }
        return names;
    }

    // ---- shared: the user's hands ----

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the given one started (waiting for it), started with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the class name first makes a wrong screen fail as a mismatch rather than as a
        // start error.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** The list on screen (of the tab shown, where there are tabs). */
    static RecyclerView list(Activity a) {
        ViewGroup tabs = a.findViewById(R.id.fragment_content);
        // Within fragment_content the first visible child's list is used; with no container or no
        // visible child, the activity-level list is taken.
        for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) return tabs.getChildAt(i).findViewById(R.id.recycler_view);
        }
        return a.findViewById(R.id.recycler_view);
    }

    static int count(Activity a) {
        return ((BaseQuickAdapter) list(a).getAdapter()).getData().size();
    }

    /** Robolectric lays nothing out by itself: lay the window out, then take the row. */
    static View row(Activity a, int position) {
        View decor = a.getWindow().getDecorView();
        // Measured exactly at 1080 by 1920; without a layout pass RecyclerView binds no holders
        // and findViewHolderForAdapterPosition returns null.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs posted work, so results of the click such as a toast or a
        // started intent are there on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Prefers the text of a custom toast view with tv_toast, otherwise the plain toast text
        // Robolectric recorded.
        TextView view = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.tv_toast);
        return view != null ? view.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Lets requests (worker thread, answer on the main thread) and posted work run until cond holds. */
    static void waitFor(BooleanSupplier cond) {
        // Ten seconds of wall-clock time, not of looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round delivers answers posted to the main looper before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The sleep gives worker threads time to finish their requests between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

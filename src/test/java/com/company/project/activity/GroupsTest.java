/*
 * Robolectric tests of the groups part of the list tab, run against the backend rule, with one
 * test per job from creating to dissolving a group. listTab logs in through a synchronous login
 * request, builds MainActivity, switches to the list tab and waits for its first row. The helpers
 * lay the whole window out before reading list rows, because a RecyclerView only hands out holders
 * for rows it has laid out. Each test checks the shown rows, toasts and dialogs against the groups
 * and members records kept in the backend state. The keyboard shadow reports an active input
 * method so the invite search reacts to the search action.
 */
package com.company.project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.StartApp;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.server.DataServer;
import com.company.project.view.LoadDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.State.Rec;

/**
 * Jobs 17-20, groups (跟帮) on the list tab (ListFragmentNew) of end users A (13800000001, creator of
 * the seeded 东海互助帮 with B joined) and B (13800000002), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GroupsTest.TypingImm.class)
public class GroupsTest {
    /**
     * User ids of end users A and B; A created the seeded group and B belongs to it.
     */
    private static final String A = "13800000001", B = "13800000002";

    /** Robolectric's keyboard is never active; a user typing into the search box has it active. */
    @Implements(InputMethodManager.class)
    public static class TypingImm extends ShadowInputMethodManager {
        @Implementation
        protected boolean isActive() {
            return true;
        }
    }

    /**
     * A fresh backend per test, so the edits of one job don't leak into the next.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Set by listTab; layout, row and the result hand-off in job 18 use it, so listTab must run
     * first in each test.
     */
    private MainActivity main;

    /** Logs in as LoginActivity does, opens the main screen and taps the list tab. */
    private View listTab(String userId) throws Exception {
        // Real login request to the backend with password 123456, read synchronously so the user
        // is ready before any screen starts.
        JiMiUser user = (JiMiUser) DataServer.getInstance(RuntimeEnvironment.getApplication()).getResultSync(
                "LocationService/api.Servlet?method=Login&userId=" + userId + "&userPwd=123456&registrationId=", JiMiUser.class).getData();
        // Signing out first clears a user an earlier test left in the singleton before the new one
        // is set.
        JiMiUserManager.getInstance().signOut();
        JiMiUserManager.getInstance().setCurrentUser(user);
        // Permissions are granted before MainActivity is built, so its startup checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_find_list).performClick();
        // Fragment index 1 is the list tab opened by the click above.
        android.support.v4.app.Fragment list = main.getFragments().get(1);
        await(() -> list.getView() != null && rowText(list.getView(), R.id.rv_device, 0, R.id.text_group_name) != null);
        return list.getView();
    }

    /**
     * StartApp.step returns whether the condition held within 600 steps; the failure message
     * carries the latest toast to show why.
     */
    private static void await(BooleanSupplier done) {
        assertTrue("timed out; toast " + lastToast(), StartApp.step(600, done));
    }

    /**
     * Toasts use a custom view, so the text is read from its tv_toast, and the result is null when
     * none has shown.
     */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    private int rows(View parent, int listId) {
        layout();
        return ((RecyclerView) parent.findViewById(listId)).getAdapter().getItemCount();
    }

    /**
     * A window 4000 pixels tall lets many rows, including expanded member lists, be laid out and
     * bound at once.
     */
    private void layout() {
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
    }

    /**
     * Throws if the row is not bound, so callers first wait with rowText, which tolerates that.
     */
    private View row(View parent, int listId, int position) {
        layout();
        return ((RecyclerView) parent.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view in a list row, null while the row or view is not there. */
    private String rowText(View parent, int listId, int position, int id) {
        layout();
        // A null holder or view gives null instead of throwing, which lets this run inside await
        // conditions.
        RecyclerView.ViewHolder h = ((RecyclerView) parent.findViewById(listId)).findViewHolderForAdapterPosition(position);
        View v = h == null ? null : h.itemView.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Confirms the latest OrdinaryDialog and returns what it asked. */
    private static String confirm() {
        // The question is read before the sure button dismisses the dialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        String question = text(ask.getWindow().getDecorView(), R.id.text_content);
        ask.findViewById(R.id.btn_sure).performClick();
        return question;
    }

    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * Null means B holds no membership in that group, which the removal and quit checks rely on.
     */
    private Rec member(String groupId, String userId) {
        for (Rec m : backend.server().state().members) {
            if (m.s("groupId").equals(groupId) && m.s("userId").equals(userId)) return m;
        }
        return null;
    }

    private Rec group(String groupId) {
        for (Rec g : backend.server().state().groups) if (g.s("groupId").equals(groupId)) return g;
        return null;
    }

    @Test
    public void job17ListsMyAndOthersGroupsAndAGroupOpensToItsMembers() throws Exception {
        // B sees its own group in rv_device and A's group in rv_other, without the owner's invite
        // and more buttons.
        View tab = listTab(B);
        assertEquals("沈家门一组", text(row(tab, R.id.rv_device, 0), R.id.text_group_name));
        await(() -> "东海互助帮".equals(rowText(tab, R.id.rv_other, 0, R.id.text_group_name)));
        assertEquals(1, rows(tab, R.id.rv_other));
        View g1 = row(tab, R.id.rv_other, 0);
        assertEquals("东海互助帮", text(g1, R.id.text_group_name));
        assertFalse(shown(g1, R.id.btn_invite_users) || shown(g1, R.id.rl_more));
        assertFalse(shown(g1, R.id.ll_expand));

        // The first tap expands the group and loads its three members, with B at index 1 marked as
        // self and offered quit; the second tap collapses it.
        g1.findViewById(R.id.ll_group_info).performClick();
        await(() -> rows(row(tab, R.id.rv_other, 0), R.id.rv_list) == 3);
        g1 = row(tab, R.id.rv_other, 0);
        assertTrue(shown(g1, R.id.ll_expand));
        View own = row(g1, R.id.rv_list, 1);
        assertEquals("船名号：浙岱渔03002", text(own, R.id.text_name));
        assertTrue(shown(own, R.id.tv_is_self) && shown(own, R.id.btn_quit));

        g1.findViewById(R.id.ll_group_info).performClick();
        assertFalse(shown(row(tab, R.id.rv_other, 0), R.id.ll_expand));
    }

    @Test
    public void job18CreatesAGroupWithMyShipFromThePlusMenu() throws Exception {
        View tab = listTab(A);
        await(() -> "东海互助帮".equals(rowText(tab, R.id.recycler_view, 0, R.id.text_group_name)));
        tab.findViewById(R.id.img_device_add).performClick();
        popup().findViewById(R.id.tv_add_bang).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The intent main started is used to build the add screen, since Robolectric doesn't
        // launch it.
        AddBangActivity screen = Robolectric.buildActivity(AddBangActivity.class, started).setup().get();
        await(() -> "浙岱渔03001".equals(text(screen.getWindow().getDecorView(), R.id.tv_select_ship)));
        // the ship picker's 取消 closes it, the ship stays
        screen.findViewById(R.id.tv_select_ship).performClick();
        Dialog ships = ShadowDialog.getLatestDialog();
        assertTrue(ships.isShowing());
        ships.findViewById(R.id.btn_cancel).performClick();
        assertFalse(ships.isShowing());

        // An empty name is refused on the screen before any request.
        screen.findViewById(R.id.btn_add).performClick();
        assertEquals("跟帮名称不能为空", lastToast());
        ((EditText) screen.findViewById(R.id.edit_bang_name)).setText("渔友&兄弟帮");
        screen.findViewById(R.id.btn_add).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("创建跟帮成功！", text(done.getWindow().getDecorView(), R.id.text_content));
        done.findViewById(R.id.btn_tip_sure).performClick();
        // Two steps let the success dialog's close finish the screen.
        StartApp.step(2, () -> false);
        assertTrue(screen.isFinishing());
        // The add screen's result is handed back to main by hand; the list then reloads and shows
        // the new group after the seeded one.
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), null);

        await(() -> "渔友&兄弟帮".equals(rowText(tab, R.id.recycler_view, 1, R.id.text_group_name)));
        Rec g = null;
        for (Rec r : backend.server().state().groups) if (r.s("groupName").equals("渔友&兄弟帮")) g = r;
        assertEquals(A, g.s("createGroupUser"));
        assertEquals("浙岱渔03001", member(g.s("groupId"), A).s("shipNo"));
    }

    @Test
    public void job19OwnerRenamesRemovesInvitesAndDissolves() throws Exception {
        View tab = listTab(A);
        await(() -> "东海互助帮".equals(rowText(tab, R.id.recycler_view, 0, R.id.text_group_name)));
        View g1 = row(tab, R.id.recycler_view, 0);
        // Only the creator's row offers invite and more, and the more menu below has no quit
        // entry.
        assertTrue(shown(g1, R.id.btn_invite_users) && shown(g1, R.id.rl_more));

        // rename: an empty name is refused
        g1.findViewById(R.id.rl_more).performClick();
        View menu = popup();
        assertFalse(shown(menu, R.id.tv_quit_bang));
        menu.findViewById(R.id.tv_edit_name).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.content);
        assertEquals("东海互助帮", name.getText().toString());
        name.setText("");
        edit.findViewById(R.id.submit).performClick();
        assertEquals("名称不可为空！", lastToast());
        name.setText("东海渔友帮");
        edit.findViewById(R.id.submit).performClick();
        await(() -> "修改成功！".equals(lastToast()));
        assertEquals("东海渔友帮", rowText(tab, R.id.recycler_view, 0, R.id.text_group_name));
        // G1 is the seeded group's id.
        assertEquals("东海渔友帮", group("G1").s("groupName"));

        // remove B from the opened group
        row(tab, R.id.recycler_view, 0).findViewById(R.id.ll_group_info).performClick();
        await(() -> "船名号：浙岱渔03002".equals(rowText(row(tab, R.id.recycler_view, 0), R.id.rv_list, 1, R.id.text_name)));
        View b = row(row(tab, R.id.recycler_view, 0), R.id.rv_list, 1);
        // The owner's own row at index 0 has no remove button.
        assertFalse(shown(row(row(tab, R.id.recycler_view, 0), R.id.rv_list, 0), R.id.tv_is_remove));
        b.findViewById(R.id.tv_is_remove).performClick();
        assertEquals("是否移除船号“浙岱渔03002”？", confirm());
        await(() -> "移除成功！".equals(lastToast()));
        // Three members become two, and 03003 moves up to index 1.
        assertEquals(2, rows(row(tab, R.id.recycler_view, 0), R.id.rv_list));
        assertEquals("船名号：浙岱渔03003", rowText(row(tab, R.id.recycler_view, 0), R.id.rv_list, 1, R.id.text_name));
        assertEquals(null, member("G1", B));

        // invite B again; once invited, no second invite is offered
        row(tab, R.id.recycler_view, 0).findViewById(R.id.btn_invite_users).performClick();
        // StartApp.next builds the activity main just started.
        InviteMembersActivity invite = StartApp.next(main, InviteMembersActivity.class);
        EditText search = invite.findViewById(R.id.edit_list_search);
        search.setText("浙岱渔03002");
        // The search runs on the IME search action, which relies on the TypingImm shadow reporting
        // an active keyboard.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View inviteList = invite.getWindow().getDecorView();
        await(() -> rowText(inviteList, R.id.rv_list, 0, R.id.text_name) != null);
        View ship = ((RecyclerView) invite.findViewById(R.id.rv_list)).findViewHolderForAdapterPosition(0).itemView;
        assertTrue(shown(ship, R.id.btn_invitation));
        ship.findViewById(R.id.btn_invitation).performClick();
        assertEquals("您确认邀请用户“李大海”、船名号“浙岱渔03002”加入跟帮吗?", confirm());
        await(() -> "邀请成功".equals(lastToast()));
        assertEquals("已邀请", rowText(inviteList, R.id.rv_list, 0, R.id.tv_member_state));
        assertFalse(shown(((RecyclerView) invite.findViewById(R.id.rv_list)).findViewHolderForAdapterPosition(0).itemView, R.id.btn_invitation));
        // An invite puts B back as a member in state "0" instead of joining it at once.
        assertEquals("0", member("G1", B).s("groupMemberState"));

        // dissolve
        row(tab, R.id.recycler_view, 0).findViewById(R.id.rl_more).performClick();
        popup().findViewById(R.id.tv_delete_bang).performClick();
        assertEquals("是否解散跟帮“东海渔友帮”？", confirm());
        await(() -> "解散跟帮成功".equals(lastToast()));
        // Dissolving sets groupState to "0", and the group disappears from the owner's list.
        assertEquals("0", group("G1").s("groupState"));
        assertEquals(null, rowText(tab, R.id.recycler_view, 0, R.id.text_group_name));
    }

    @Test
    public void job20MemberAcceptsAnInviteAndLeaves() throws Exception {
        // Seeds A's pending invite directly in the backend instead of running job 19.
        member("G1", B).put("groupMemberState", "0"); // A's invite (job 19)
        View tab = listTab(B);
        await(() -> "东海互助帮".equals(rowText(tab, R.id.rv_other, 0, R.id.text_group_name)));
        row(tab, R.id.rv_other, 0).findViewById(R.id.ll_group_info).performClick();
        await(() -> rowText(row(tab, R.id.rv_other, 0), R.id.rv_list, 1, R.id.text_name) != null);
        View own = row(row(tab, R.id.rv_other, 0), R.id.rv_list, 1);
        assertTrue(shown(own, R.id.btn_agree) && shown(own, R.id.btn_refuse));
        // Nothing listens on port 1, so the first agree request fails; the loading dialog must
        // still be dismissed.
        System.setProperty("api.url", "http://127.0.0.1:1/"); // the network drops for one try
        own.findViewById(R.id.btn_agree).performClick();
        confirm();
        await(() -> "同意加入跟帮失败！".equals(lastToast()));
        assertFalse(LoadDialog.isShowingDialog());
        // Points requests back at the backend so the second try succeeds.
        System.setProperty("api.url", backend.server().url());
        own.findViewById(R.id.btn_agree).performClick();
        assertEquals("是否同意加入跟帮“东海互助帮”？", confirm());
        await(() -> "已加入跟帮！".equals(lastToast()));
        // Accepting turns state "0" into "1".
        assertEquals("1", member("G1", B).s("groupMemberState"));

        own = row(row(tab, R.id.rv_other, 0), R.id.rv_list, 1);
        assertFalse(shown(own, R.id.btn_agree));
        own.findViewById(R.id.btn_quit).performClick();
        assertEquals("是否退出跟帮“东海互助帮”？", confirm());
        await(() -> "已退出跟帮！".equals(lastToast()));
        // Leaving deletes the membership, and the group then leaves B's list of others' groups.
        assertEquals(null, member("G1", B));
        await(() -> rowText(tab, R.id.rv_other, 0, R.id.text_group_name) == null);
    }
}

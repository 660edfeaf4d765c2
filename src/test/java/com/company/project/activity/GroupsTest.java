package com.company.project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.JiMiUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.State.Rec;

/** Jobs 17-20: groups (跟帮) of end users A (13800000001) and B (13800000002) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GroupsTest.TypingImm.class)
public class GroupsTest {
    /** Robolectric's keyboard is never active; a user typing into the search box has it active. */
    @Implements(InputMethodManager.class)
    public static class TypingImm extends ShadowInputMethodManager {
        @Implementation
        protected boolean isActive() {
            return true;
        }
    }

    private static final String A = "13800000001", B = "13800000002";

    @Rule
    public BackendRule backend = new BackendRule();

    private static void signIn(String userId) {
        JiMiUser user = new JiMiUser();
        user.setUserId(userId);
        user.setPhoneNo(userId);
        user.setUserType("2");
        JiMiUserManager.getInstance().removeUsers();
        JiMiUserManager.getInstance().setCurrentUser(user);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out; toast " + lastToast(), done.call());
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Rec group(String name) {
        for (Rec g : backend.server().state().groups) if (g.s("groupName").equals(name)) return g;
        return null;
    }

    private Rec member(String groupId, String userId) {
        for (Rec m : backend.server().state().members) {
            if (m.s("groupId").equals(groupId) && m.s("userId").equals(userId)) return m;
        }
        return null;
    }

    @Test
    public void createGroupWithMyShip() throws Exception {
        signIn(A);
        AddBangActivity screen = Robolectric.buildActivity(AddBangActivity.class).setup().get();
        await(() -> "浙岱渔03001".equals(text(screen, R.id.tv_select_ship)));

        screen.findViewById(R.id.btn_add).performClick();
        assertEquals("跟帮名称不能为空", lastToast());

        ((EditText) screen.findViewById(R.id.edit_bang_name)).setText("东海新帮");
        screen.findViewById(R.id.btn_add).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("创建跟帮成功！", ((TextView) done.findViewById(R.id.text_content)).getText().toString());
        Rec g = group("东海新帮");
        assertEquals(A, g.s("createGroupUser"));
        assertEquals("1", member(g.s("groupId"), A).s("groupMemberState"));

        done.findViewById(R.id.btn_tip_sure).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(27, shadowOf(screen).getResultCode());
    }

    @Test
    public void inviteSearchedShip() throws Exception {
        signIn(A);
        backend.server().state().members.removeIf(m -> m.s("userId").equals(B));
        Intent intent = new Intent().putExtra("groupId", "G1");
        InviteMembersActivity screen = Robolectric.buildActivity(InviteMembersActivity.class, intent).setup().get();
        EditText search = screen.findViewById(R.id.edit_list_search);
        search.setText("浙岱渔0300");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView rv = screen.findViewById(R.id.rv_list);
        await(() -> rv.getAdapter().getItemCount() == 3);
        layout(screen);
        View a = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("已加入", ((TextView) a.findViewById(R.id.tv_member_state)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btn_invitation).getVisibility());
        View b = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("船名号：浙岱渔03002", ((TextView) b.findViewById(R.id.text_name)).getText().toString());
        assertEquals(View.GONE, b.findViewById(R.id.tv_member_state).getVisibility());
        b.findViewById(R.id.btn_invitation).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("您确认邀请用户“李大海”、船名号“浙岱渔03002”加入跟帮吗?", ((TextView) ask.findViewById(R.id.text_content)).getText().toString());
        ask.findViewById(R.id.btn_sure).performClick();
        await(() -> "邀请成功".equals(lastToast()));
        layout(screen);
        b = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("已邀请", ((TextView) b.findViewById(R.id.tv_member_state)).getText().toString());
        assertEquals(View.GONE, b.findViewById(R.id.btn_invitation).getVisibility());
        assertEquals("0", member("G1", B).s("groupMemberState"));
    }

    private static void layout(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }
}

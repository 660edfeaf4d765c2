/*
 * Checks the login session kept by the JiMiUserManager singleton: the stored user it reloads after
 * restart, the gates its user type opens, and the override a chosen sub-account makes. restarted()
 * drops the singleton so getInstance() must read the stored user again. The tests show that a
 * later login wins, that removing it by the id that setCurrentUser returns brings the earlier one
 * back, and that signOut clears both the stored user and the chosen sub-account.
 */
package com.company.project.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.company.project.model.jimimodel.JiMiUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session every screen reads: the stored JiMiUser row, the user-type gates (end user,
 * organisation, law enforcement) and the sub-account chosen in the account switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class JiMiUserManagerTest {

    private static JiMiUser user(String id, String type, String lawExecutor) {
        JiMiUser u = new JiMiUser();
        u.setUserId(id);
        u.setUserName("用户" + id);
        u.setUserType(type);
        u.setLawExecutor(lawExecutor);
        return u;
    }

    /** A fresh manager, as after an app restart: only the stored row is left. */
    private static JiMiUserManager restarted() {
        JiMiUserManager.setmInstance(null);
        return JiMiUserManager.getInstance();
    }

    @Test
    public void storedLoginIsTheSessionAfterRestartAndItsTypeOpensTheGates() {
        assertNull(JiMiUserManager.getInstance().getCurrentUser());
        // With no user, none of the gates is open.
        assertFalse(JiMiUserManager.getInstance().isEndUser());

        JiMiUserManager.getInstance().setCurrentUser(user("u7", "1", "1"));
        JiMiUserManager manager = restarted();
        assertEquals("u7", manager.getCurrentUser().getUserId());
        assertTrue(manager.isOrganizationUser());
        // Type "1" with lawExecutor "1" is both an organisation and a law enforcement user.
        assertTrue(manager.isLawEnforcementUser());
        assertFalse(manager.isEndUser());

        manager.removeUsers();
        manager.setCurrentUser(user("u8", "2", "1"));
        manager = restarted();
        assertTrue(manager.isEndUser());
        // lawExecutor "1" does not open the law gate for an end user (type "2").
        assertFalse(manager.isLawEnforcementUser());
    }

    @Test
    public void aNewLoginReplacesTheCachedUserAndRemovingItByIdDeletesItsRow() {
        JiMiUserManager manager = JiMiUserManager.getInstance();
        manager.setCurrentUser(user("old", "2", "0"));
        // Reading the user first ensures the next login must replace an already cached user.
        manager.getCurrentUser();
        // The returned number is the key that removeCurrentUser takes.
        long id = manager.setCurrentUser(user("new", "1", "1"));
        assertEquals("new", manager.getCurrentUser().getUserId());
        assertTrue(manager.isLawEnforcementUser());

        assertTrue(manager.removeCurrentUser(id));
        // Once "new" is removed, the reloaded session falls back to the remaining stored "old".
        assertEquals("old", restarted().getCurrentUser().getUserId());
    }

    @Test
    public void chosenSubAccountOverridesUntilSignOutClearsEverything() {
        JiMiUserManager manager = JiMiUserManager.getInstance();
        manager.setCurrentUser(user("parent", "1", "0"));
        manager.getCurrentUser();
        // With no sub-account chosen, the current-use id and name fall back to the signed-in
        // user's own.
        assertEquals("parent", manager.getCurrentUseUserId());
        assertEquals("用户parent", manager.getCurrentUseUserName());

        manager.setCurrentUseUserId("child");
        manager.setCurrentUseUserName("子账户");
        assertEquals("child", manager.getCurrentUseUserId());
        assertEquals("子账户", manager.getCurrentUseUserName());

        manager.signOut();
        // After sign-out both values read as empty strings, not null.
        assertEquals("", manager.getCurrentUseUserId());
        assertEquals("", manager.getCurrentUseUserName());
        assertNull(restarted().getCurrentUser());
    }
}

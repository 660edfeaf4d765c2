/*
 * Keeps the logged-in JiMiUser as a process-wide singleton backed by SugarRecord storage. The user
 * is saved and cached on login, loaded from the first stored row when the cache is empty, and
 * removed from both on sign-out. Separate id and name overrides can take the place of the cached
 * user's values. The user-type checks read through getCurrentUser, so they can trigger that load.
 * The alias hooks are called whenever a user becomes current.
 */
package com.company.project.global;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.company.project.model.User;
import com.company.project.model.jimimodel.JiMiUser;
import com.orm.SugarRecord;

/**
* @ClassName: JiMiUserManager
* @PackageName: com.company.project
* @Description: 极米登录用户管理类
*/
public class JiMiUserManager {

    private JiMiUserManager() {

    }

    /**
     * volatile so that a thread which sees a non-null instance also sees it fully constructed.
     */
    private static volatile JiMiUserManager mInstance = null;
    /**
     * Null until set or loaded. setCurrentUserNull clears only this field, so the next
     * getCurrentUser reads storage again.
     */
    private JiMiUser currentUser;

    /**
     * 获取单例
     */
    public static JiMiUserManager getInstance() {
        if (mInstance == null) {
            synchronized (JiMiUserManager.class) {
                if (mInstance == null) {
                    mInstance = new JiMiUserManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 设置当前登陆用户
     */
    public long setCurrentUser(JiMiUser currentUser) {
        // Saves the user first, caches it as the current user and sets the push alias only for a
        // non-null user; the return value is SugarRecord's save result.
        long result = SugarRecord.save(currentUser);
        this.currentUser = currentUser;
        if(currentUser!=null){
            setJGAlias(currentUser.getUserId());
        }
        return result;
    }

    /**
     * 删除当前登陆用户
     */
    public boolean removeCurrentUser(JiMiUser currentUser) {
        // Deletes only the stored row. The cached current user is left as it is.
        return SugarRecord.delete(currentUser);
    }

    /**
     * 删除所有用户
     */
    public boolean removeUsers() {
        // deleteAll returns a row count, so this is true even when no rows existed.
        return SugarRecord.deleteAll(JiMiUser.class) >= 0;
    }

    /**
     * 更新用户
     */
    public boolean updateUser(JiMiUser jimiUser) {
        return SugarRecord.update(jimiUser) > 0;
    }

    /**
     * 删除当前登陆用户
     */
    public boolean removeCurrentUser(long id) {
        // True only when at least one row had this id.
        return SugarRecord.deleteAll(JiMiUser.class, "ID = ?", String.valueOf(id)) > 0;
    }

    /**
     * 更新用户信息
     */
    public long updateUser(User user) {
        return SugarRecord.update(user);
    }

    /**
     * 获取当前登录用户
     */
    public JiMiUser getCurrentUser() {
        if(currentUser==null){
            // If nothing is stored, the field stays null and the next call queries again.
            currentUser=SugarRecord.first(JiMiUser.class);
            if(currentUser!=null) setJGAlias(currentUser.getUserId());
        }
        return currentUser;
    }

    public void setCurrentUserNull(){
        currentUser=null;
    }

    public static JiMiUserManager getmInstance() {
        return mInstance;
    }

    /**
     * Replacing the instance skips the lazy creation in getInstance.
     */
    public static void setmInstance(JiMiUserManager mInstance) {
        JiMiUserManager.mInstance = mInstance;
    }

    private String currentUseUserId;
    private String currentUseUserName;


    /**
     * This does not trigger the load from storage, only the cached user is read. After a restart
     * it returns "" until getCurrentUser has run, even if a user is stored.
     */
    public String getCurrentUseUserId() {
        if(currentUseUserId==null){
            return (currentUser!=null)?currentUser.getUserId():"";
        }
        return currentUseUserId;
    }


    public void setCurrentUseUserId(String currentUseUserId) {
        this.currentUseUserId = currentUseUserId;
    }


    /**
     * Like the id getter: the override when one is set, otherwise the cached user's name, or ""
     * when there is no cached user.
     */
    public String getCurrentUseUserName() {
        if(currentUseUserName==null) {
            return (currentUser!=null)?currentUser.getUserName():"";
        }
        return currentUseUserName;
    }

    public void setCurrentUseUserName(String currentUseUserName) {
        this.currentUseUserName = currentUseUserName;
    }

    /**
     * Clears storage, the cache and both overrides, so the getters return "" and getCurrentUser
     * returns null.
     */
    public void signOut() {
        SugarRecord.deleteAll(JiMiUser.class);
        currentUser = null;
        currentUseUserId=null;
        currentUseUserName=null;
        deleteJGAlias();
    }

    /**
     * 判断是否为最终客户账号
     */
    public boolean isEndUser(){
        return (getCurrentUser() != null) &&
                TextUtils.equals(getCurrentUser().getUserType(), "2");
    }

    /**
     * 判断是否为经营单位
     */
    public boolean isOrganizationUser(){
        return (getCurrentUser() != null) &&
                TextUtils.equals(getCurrentUser().getUserType(), "1");
    }

    /**
     * 判断是否为执法用户
     */
    public boolean isLawEnforcementUser(){
        // Example: type "1" with lawExecutor "1" gives true. Type "2" gives false whatever
        // lawExecutor is.
        return isOrganizationUser() &&
               (getCurrentUser() != null) &&
                TextUtils.equals(getCurrentUser().getLawExecutor(), "1");
    }

    /**
     * 获取极光的推送RegistrationID
     */
    public String getRegistrationID(){
       // Uses ProjectApplication's static instance, so it needs that application's onCreate to
       // have run.
       return JPushInterface.getRegistrationID(ProjectApplication.getInstance());
    }

    public void setJGAlias(String alias){
    }

    public void deleteJGAlias(){
    }
}

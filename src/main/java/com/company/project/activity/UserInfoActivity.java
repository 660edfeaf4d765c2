/*
 * Shows the current user's profile from JiMiUserManager in input fields, switches between a
 * read-only mode and an edit mode, and sends either the edited profile or an account
 * deregistration to the server. A button or dialog calls request with a code, doInBackground
 * builds the server URL for that code, and onSuccess handles the ResultJson for the same code.
 * Both doInBackground and onSuccess read the same EditText fields, and after a successful save
 * onSuccess copies the on-screen values into the stored user instead of reading them from the
 * response. Saving must first pass validate, and deregistration must pass a user-type check and a
 * confirmation dialog.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.utils.ActivityCollector;
import com.company.project.utils.AppUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;

/**
 * Profile screen for the current user, shown read-only until the header edit icon is tapped. Save
 * sends NET_MODIFYUSER and account deregistration sends DELETE_USER; both results come back in
 * onSuccess under the same codes.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Visible only in edit mode, while signOutContainer is visible only in read-only mode;
     * showEditContainer and hideEditContainer always switch the two together.
     */
    private LinearLayout editContainer;
    private LinearLayout userNameConainer;
    private LinearLayout signOutContainer;
    /**
     * Filled by setUserInfo but never passed to setEditEnbaled, so this screen never enables the
     * account id field.
     */
    private EditText editAccountId;
    private EditText editCardId;
    private EditText editContact;
    private EditText editContactPerson;
    private EditText editJinJiMobile;
    private EditText editUserName;
    private Button btnZhuXiao, btnCancel, btnSave, btnEditPassword, btnSignOut;
    /**
     * Built once in onCreate and reused each time the deregister button passes its check.
     */
    private OrdinaryDialog confirmOutDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitle("个人信息");
        setHeadRightImageSrc(R.mipmap.icon_edit);
        setHeadRightImageVisibility(View.VISIBLE);
        initView();
        confirmOutDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // Only a confirmed dialog starts DELETE_USER; cancelling sends nothing. The
                // loading dialog shown here is dismissed in onSuccess.
                if (confirm){
                    LoadDialog.show(UserInfoActivity.this);
                    request(CommConstants.DELETE_USER);
                }

            }
        });
        confirmOutDialog.setContent("您确认注销该账号吗");
        confirmOutDialog.setShowCancel(true);
        // Runs after initView, because it writes into the fields that initView looks up.
        setUserInfo();
    }

    private void initView(){
        editContainer = findViewById(R.id.edit_container);
        userNameConainer = findViewById(R.id.user_name_conainer);
        signOutContainer = findViewById(R.id.sign_out_container);
        editAccountId = findViewById(R.id.edit_account_id);
        editCardId = findViewById(R.id.edit_card_id);
        editContact = findViewById(R.id.edit_contact);
        editContactPerson = findViewById(R.id.edit_contact_name);
        editJinJiMobile = findViewById(R.id.edit_jinji_contact_mobile);
        editUserName = findViewById(R.id.edit_user_name);
        btnZhuXiao = findViewById(R.id.btn_zhu_xiao);
        btnCancel = findViewById(R.id.btn_cancel);
        btnSave = findViewById(R.id.btn_save);
        btnEditPassword = findViewById(R.id.btn_edit_password);
        btnSignOut = findViewById(R.id.btn_sign_out);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnSignOut.setOnClickListener(this);
        btnEditPassword.setOnClickListener(this);
        btnZhuXiao.setOnClickListener(this);
    }

    /**
     * Covers five of the six EditTexts, leaving editAccountId as it is.
     */
    private void setEditEnbaled(boolean enabled){
        editCardId.setEnabled(enabled);
        editContact.setEnabled(enabled);
        editContactPerson.setEnabled(enabled);
        editJinJiMobile.setEnabled(enabled);
        editUserName.setEnabled(enabled);
    }

    private void showEditContainer(){
        setEditEnbaled(true);
        editContainer.setVisibility(View.VISIBLE);
        signOutContainer.setVisibility(View.GONE);
        // Hiding the edit icon while editing means onHeadRightButtonClick cannot open edit mode a
        // second time until hideEditContainer shows the icon again.
        setHeadRightImageVisibility(View.GONE);
    }

    private void hideEditContainer(){
        setEditEnbaled(false);
        signOutContainer.setVisibility(View.VISIBLE);
        editContainer.setVisibility(View.GONE);
        setHeadRightImageVisibility(View.VISIBLE);
    }

    /**
     * Requires a current user in JiMiUserManager, since each line calls getCurrentUser() and then
     * a getter on the result. It also resets any unsaved edits to the stored values.
     */
    private void setUserInfo(){
        editAccountId.setText(JiMiUserManager.getInstance().getCurrentUser().getUserId());
        editUserName.setText(JiMiUserManager.getInstance().getCurrentUser().getUserName());
        editCardId.setText(JiMiUserManager.getInstance().getCurrentUser().getIdentityCardNo());
        editContact.setText(JiMiUserManager.getInstance().getCurrentUser().getPhoneNo());
        editContactPerson.setText(JiMiUserManager.getInstance().getCurrentUser().getContacts());
        editJinJiMobile.setText(JiMiUserManager.getInstance().getCurrentUser().getContactsPhoneNo());
    }



    @Override
    public void onHeadRightButtonClick(View view) {
        super.onHeadRightButtonClick(view);
        // The header's right image is the edit icon set in onCreate, so tapping it enters edit
        // mode.
        showEditContainer();

    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        JiMiUser currentUser = JiMiUserManager.getInstance().getCurrentUser();
        if (requestCode == CommConstants.NET_MODIFYUSER){
            // An EditText whose text is null gives "" here, so every query value is a string. Each
            // value except userId is URL-encoded as UTF-8, so a user name of "a b" is sent as
            // userName=a+b.
            String identityCardNo = editCardId.getText()==null?"":editCardId.getText().toString();
            String contactName = editContactPerson.getText()==null?"":editContactPerson.getText().toString();
            String contactTelephone = editJinJiMobile.getText()==null?"":editJinJiMobile.getText().toString();
            String userName = editUserName.getText()==null?"":editUserName.getText().toString();
            String usersTelephone = editContact.getText()==null?"":editContact.getText().toString();
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=ModifyUser" +
                    "&userId="+currentUser.getUserId()+"" +
                    "&userName="+URLEncoder.encode(userName, "UTF-8")+"" +
                    "&phoneNo="+URLEncoder.encode(usersTelephone, "UTF-8")+"" +
                    "&contacts="+URLEncoder.encode(contactName, "UTF-8")+"" +
                    "&identityCardNo="+URLEncoder.encode(identityCardNo, "UTF-8")+"" +
                    "&contactsPhoneNo="+URLEncoder.encode(contactTelephone, "UTF-8")+"",JiMiUser.class);
        }else if (requestCode == CommConstants.DELETE_USER){
            // Only the userId goes in the query. The response is parsed as Object.class, and
            // onSuccess then reads it as a ResultJson.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=UnregisterUser&userId="+
                    JiMiUserManager.getInstance().getCurrentUser().getUserId(),Object.class);
        }
        // For any other code, null goes to onSuccess.
        return null;
    }



    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_MODIFYUSER){
            // Code 0 counts as success. Any other code shows the server's message and leaves the
            // screen in edit mode, so the user can correct the fields and save again.
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0){
                LoadDialog.dismiss(this);
                // The fields are read again here, so the stored user gets whatever the fields hold
                // when the response arrives.
                String identityCardNo = editCardId.getText()==null?"":editCardId.getText().toString();
                String contactName = editContactPerson.getText()==null?"":editContactPerson.getText().toString();
                String contactTelephone = editJinJiMobile.getText()==null?"":editJinJiMobile.getText().toString();
                String userName = editUserName.getText()==null?"":editUserName.getText().toString();
                String usersTelephone = editContact.getText()==null?"":editContact.getText().toString();
                JiMiUser currentUser = JiMiUserManager.getInstance().getCurrentUser();
                currentUser.setUserName(userName);
                currentUser.setPhoneNo(usersTelephone);
                currentUser.setIdentityCardNo(identityCardNo);
                currentUser.setContacts(contactName);
                currentUser.setContactsPhoneNo(contactTelephone);
                // The edited user is held in the local currentUser, so clearing the manager's
                // users and current user first does not lose it before setCurrentUser stores it
                // again.
                JiMiUserManager.getInstance().removeUsers();
                JiMiUserManager.getInstance().setCurrentUserNull();
                JiMiUserManager.getInstance().setCurrentUser(currentUser);
                // Reloads the fields from the user that was just stored.
                setUserInfo();
                // RESULT_EDIT_USER tells the calling screen that the profile changed.
                setResult(CommConstants.RESULT_EDIT_USER);
                NToast.shortToast(this,"修改成功");
                // Disables the fields again and shows the edit icon and the sign-out area.
                hideEditContainer();
            }else {
                NToast.longToast(this,resultJson.getMessage());
            }
        }else if (requestCode == CommConstants.DELETE_USER){
            ResultJson resultJson = (ResultJson) result;
            // The loading dialog is dismissed whatever the outcome. In the save branch it is
            // dismissed only on code 0, so a failed save leaves the dialog showing.
            LoadDialog.dismiss(this);
            if (resultJson.getCode() == 0){
                NToast.shortToast(this,"注销账户成功");
                // Signs out locally before moving to another screen.
                JiMiUserManager.getInstance().signOut();
                // If a login screen is already in the back stack, it is brought up. Otherwise
                // RESULT_CLOSE_MAIN is returned and this screen closes so the caller can react.
                boolean loginExists = ActivityCollector.isActivityExist(LoginActivity.class);
                if (loginExists){
                    Intent intent = new Intent(this,LoginActivity.class);
                    startActivity(intent);
                }else {
                    setResult(CommConstants.RESULT_CLOSE_MAIN);
                    finish();
                }
            }else {
                NToast.shortToast(this,"注销失败");
            }
        }
    }

    /**
     * Checks only the user name and the contact phone, and only against exactly "". A value of a
     * single space passes, and the other three fields may be empty.
     */
    private boolean validate(){
        if (editUserName.getText() == null || "".equals(editUserName.getText().toString())){
            NToast.shortToast(this,"用户名不能为空");
            return false;
        }
        if (editContact.getText() == null || "".equals(editContact.getText().toString())){
            NToast.shortToast(this,"联系方式不能为空");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                hideEditContainer();
                break;
            case R.id.btn_save:
                // A failed check shows its toast and sends nothing; a passed check shows the
                // loading dialog and then starts NET_MODIFYUSER.
                if (validate()){
                    LoadDialog.show(this);
                    request(CommConstants.NET_MODIFYUSER);
                }
                break;
            case R.id.btn_edit_password:
                startActivity(new Intent(this,EditPasswordActivity.class));
                break;
            case R.id.btn_sign_out:
                // Signs out locally and goes to quick login without any server request, unlike
                // btnZhuXiao, which deregisters the account on the server.
                JiMiUserManager.getInstance().signOut();
                AppUtils.toQuickLogin(this);
                break;
            case R.id.btn_zhu_xiao:
                // Only a current user whose userType equals "2" gets the confirmation dialog; a
                // null user or any other type only gets a toast.
                if (JiMiUserManager.getInstance().getCurrentUser() != null && "2".equals(JiMiUserManager.getInstance().getCurrentUser().getUserType())){
                    confirmOutDialog.show();
                }else {
                    NToast.shortToast(this,"您的账户不能被注销");
                }

                break;
            default:
                break;
        }
    }
}

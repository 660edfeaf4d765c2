/*
 * Screen that creates a group from a typed name and one of the user's ships. onCreate requests the
 * ship list, and onSuccess builds SelectShipDialog from it and preselects the first ship. Tapping
 * the ship field opens that dialog, whose changeItem callback replaces item; tapping add checks
 * the name and item, then NET_ADD_BANG sends both. On server code 0 a confirm-only dialog shows,
 * and dismissing it sets RESULT_ADD_BANG and finishes.
 */
package com.company.project.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.ShipItem;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;
import com.company.project.view.SelectShipDialog;

import java.net.URLEncoder;

/**
 * 添加帮
 */
public class AddBangActivity extends BaseActivity implements View.OnClickListener, SelectShipDialog.OnCloseListener {
    private EditText edit_bang_name;
    private TextView tv_select_ship;
    private Button btn_add;

    /**
     * Null until the ship list loads with code 0, so taps on the ship field before then do
     * nothing.
     */
    private SelectShipDialog mSelectShipDialog;
    /**
     * First ship of the loaded list, then whatever changeItem sets; stays null if the list is
     * empty or fails, which keeps add blocked.
     */
    private ShipItem item;
    private OrdinaryDialog ordinaryDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bang);
        setTitle("添加跟帮");
        initView();
        initShips();
    }

    private void initShips(){
        request(CommConstants.NET_GET_USER_SHIPS);
    }

    private void initView() {
        edit_bang_name = (EditText) findViewById(R.id.edit_bang_name);
        tv_select_ship = (TextView) findViewById(R.id.tv_select_ship);
        btn_add = (Button) findViewById(R.id.btn_add);

        // Given no close listener; finishing runs through the dismiss listener set below instead.
        ordinaryDialog = new OrdinaryDialog(this, null);
        ordinaryDialog.setContent("创建跟帮成功！");
        ordinaryDialog.setShowCancel(false);
        ordinaryDialog.setTipContainerSure(true);

        btn_add.setOnClickListener(this);
        tv_select_ship.setOnClickListener(this);

        // Any way the dialog closes leads here; the isFinishing check skips the calls when the
        // activity is already closing.
        ordinaryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isFinishing()) {
                    setResult(CommConstants.RESULT_ADD_BANG);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add) {
            // isEmpty checks length only, so a name of spaces passes. The name is checked before
            // the ship, so only one toast shows.
            if(TextUtils.isEmpty(edit_bang_name.getText().toString())){
                NToast.shortToast(this,"跟帮名称不能为空");
                return;
            }else if(item == null){
                NToast.shortToast(this,"请选择跟帮船舶");
                return;
            }

            request(CommConstants.NET_ADD_BANG);

        } else if (v.getId() == R.id.tv_select_ship) {
            if (mSelectShipDialog != null) {
                mSelectShipDialog.show();
            }
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_ADD_BANG) {
            // The group name and ship number are URL-encoded into the query string. Item is
            // non-null here because onClick checks it first.
            return mRequestManager.getResultSync("LocationService/api.Servlet?" + "method=AddNeighbors&userId=" + JiMiUserManager.getInstance().getCurrentUser().getUserId()
                    + "&groupName=" + URLEncoder.encode(edit_bang_name.getText().toString(), "UTF-8") + "&shipNo=" + URLEncoder.encode(item.getShipNo(), "UTF-8"), Object.class);
        } else if (requestCode == CommConstants.NET_GET_USER_SHIPS) {
            // Ships are looked up with the current user's phone number as keyword.
            return mRequestManager.getResultListSync("LocationService/api.Servlet?" + "method=GetNeighbors&type=1&keyword=" + JiMiUserManager.getInstance().getCurrentUser().getPhoneNo(), ShipItem.class);
        }
        // Any other code falls through to BaseActivity.
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_ADD_BANG) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                ordinaryDialog.show();
                // Set as soon as the server accepts, before the dialog is closed; the dismiss
                // listener sets the same value again.
                setResult(CommConstants.RESULT_ADD_BANG);
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_GET_USER_SHIPS) {
            ResultListJson resultListJson = (ResultListJson) result;
            if (resultListJson.getCode() == 0) {
                // With a null or empty list the dialog is still built, but item stays null and add
                // keeps showing the pick-a-ship toast.
                mSelectShipDialog = new SelectShipDialog(this, tv_select_ship, resultListJson.getData(), this);
                if(resultListJson.getData() != null && resultListJson.getData().size() > 0){
                    item = (ShipItem) resultListJson.getData().get(0);
                    tv_select_ship.setText(item.getShipNo());
                }
            } else {
                NToast.shortToast(this, resultListJson.getMessage());
            }
        }
    }

    @Override
    public void changeItem(SelectShipDialog dialog, ShipItem item, TextView owner) {
        owner.setText(item.getShipNo());
        this.item = item;
        dialog.dismiss();
    }
}

/*
 * Loads one device's detail record from the server into an edit form and saves the changes back.
 * onCreate reads deviceId from the intent, shows a loading dialog and sends the load request. Each
 * request code goes to doInBackground for the HTTP call, and its result goes to onSuccess. Save
 * sends the form only after validate passes; a successful save sets a result code and closes the
 * screen.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.model.jimimodel.Detail;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;

public class EditDeviceDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that route the load and save calls through doInBackground and onSuccess.
     */
    private static final int LOAD_DATA_CODE = 15;
    private static final int SAVE_DATA_CODE = 16;
    private LinearLayout shibiehaoContainer;
    private LinearLayout chuanBoHuContainer;
    private Button btnSave;

    private EditText editName;
    private EditText editCard;
    private EditText editContact;
    private EditText editChuanboshibieHao;
    private EditText editChuanboHuhao;
    /**
     * Taken from the "deviceId" intent extra and added to both request URLs as is, without
     * encoding.
     */
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device_details);
        setTitle("详情编辑");
        initView();
        // Read before the load request is sent, so that request includes the id.
        deviceId = getIntent().getStringExtra("deviceId");
        findViewById(R.id.btn_save).setOnClickListener(this);
        LoadDialog.show(this);
        request(LOAD_DATA_CODE);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // Any other request code returns null.
        switch (requestCode) {
            case LOAD_DATA_CODE:
                return mRequestManager.getResultSync("LocationService/api.Servlet?method=GetDetail&deviceId=" + deviceId,
                        Detail.class);
            case SAVE_DATA_CODE:
                // Each form field is URL-encoded as UTF-8, so spaces and non-ASCII text survive in
                // the query: for example, "A B" becomes "A+B".
                return mRequestManager.getResultSync("LocationService/api.Servlet?method=ModifyDetail&deviceId=" + deviceId
                        + "&shipNo=" + URLEncoder.encode(editChuanboshibieHao.getText().toString(), "UTF-8")
                        + "&callSign=" + URLEncoder.encode(editChuanboHuhao.getText().toString(), "UTF-8")
                        + "&userName=" + URLEncoder.encode(editName.getText().toString(), "UTF-8")
                        + "&phoneNo=" + URLEncoder.encode(editContact.getText().toString(), "UTF-8")
                        + "&identityCardNo=" + URLEncoder.encode(editCard.getText().toString(), "UTF-8"), Detail.class);
        }
        return null;
    }

    /**
     * 绑定数据
     */
    private void bindData(Detail detail) {
        // X12 devices hide the ship ID and call sign rows, and validate skips any hidden row.
        if ("X12".equals(detail.getDeviceType())) {
            shibiehaoContainer.setVisibility(View.GONE);
            chuanBoHuContainer.setVisibility(View.GONE);
        }
        editName.setText(detail.getUserName());
        editCard.setText(detail.getIdentityCardNo());
        editChuanboHuhao.setText(detail.getCallSign());
        editChuanboshibieHao.setText(detail.getShipNo());
        editContact.setText(detail.getPhoneNo());
    }

    @Override
    public void onSuccess(int what, Object result) {
        super.onSuccess(what, result);
        if (what == LOAD_DATA_CODE) {
            ResultJson<Detail> resultJson = (ResultJson<Detail>) result;
            // A code of 0 means success; any other code shows the server's message and leaves the
            // form as it is.
            if (resultJson.getCode() == 0) {
                Detail detail = resultJson.getData();
                bindData(detail);
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (what == SAVE_DATA_CODE) {
            ResultJson<Detail> resultJson = (ResultJson<Detail>) result;
            if (resultJson.getCode() == 0) {
                // RESULT_EDIT_DEVICE tells the calling screen that the details changed.
                setResult(CommConstants.RESULT_EDIT_DEVICE);
                NToast.shortToast(this, "保存成功");
                finish();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    /**
     * 初始化view
     */
    private void initView() {
        shibiehaoContainer = (LinearLayout) findViewById(R.id.shibiehao_container);
        chuanBoHuContainer = (LinearLayout) findViewById(R.id.chuanbohuhao_container);

        btnSave = (Button) findViewById(R.id.btn_save);

        editName = (EditText) findViewById(R.id.edit_name);
        editCard = (EditText) findViewById(R.id.edit_card);
        editContact = (EditText) findViewById(R.id.edit_contact);
        editChuanboshibieHao = (EditText) findViewById(R.id.edit_chuanboshibie_hao);
        editChuanboHuhao = (EditText) findViewById(R.id.edit_chuanbo_huhao);
        btnSave.setOnClickListener(this);
    }

    /**
     * 校验
     */
    private Boolean validate() {
        if (editName.getText() == null || "".equals(editName.getText().toString())) {
            NToast.shortToast(EditDeviceDetailsActivity.this, "名称不能为空");
            return false;
        }
        if (editCard.getText() == null || "".equals(editCard.getText().toString())) {
            NToast.shortToast(EditDeviceDetailsActivity.this, "身份ID不能为空");
            return false;
        }
        if (editContact.getText() == null || "".equals(editContact.getText().toString())) {
            NToast.shortToast(EditDeviceDetailsActivity.this, "联系方式不能为空");
            return false;
        }
        // X12 devices hide the ship fields, so they are not asked for there
        if (shibiehaoContainer.getVisibility() == View.VISIBLE && (editChuanboshibieHao.getText() == null || "".equals(editChuanboshibieHao.getText().toString()))) {
            NToast.shortToast(EditDeviceDetailsActivity.this, "船舶识别号不能为空");
            return false;
        }
        if (chuanBoHuContainer.getVisibility() == View.VISIBLE && (editChuanboHuhao.getText() == null || "".equals(editChuanboHuhao.getText().toString()))) {
            NToast.shortToast(EditDeviceDetailsActivity.this, "船舶呼号不能为空");
            return false;
        }

        return true;
    }


    //保存编辑信息
    @Override
    public void onClick(View view) {
        // Save is sent only when every visible field is filled in.
        int id = view.getId();
        if (id == btnSave.getId()) {
            if (validate()) {
                request(SAVE_DATA_CODE);
            }
        }
    }
}

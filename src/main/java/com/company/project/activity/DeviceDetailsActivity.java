/*
 * Fetches one device's details from the server and fills a details screen with them. onCreate
 * reads deviceId from the intent, shows LoadDialog and calls request. doInBackground builds the
 * GetDetail URL from deviceId and fetches it synchronously. onSuccess then expects a ResultJson
 * whose data is a Detail and hands it to bindData. The header's "编辑" text is set to GONE here. If
 * it is shown and clicked, the edit screen opens, and a RESULT_EDIT_DEVICE result triggers the
 * same request again.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.model.jimimodel.Detail;
import com.company.project.model.jimimodel.Location;
import com.company.project.utils.AppUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

/**
 * 设备详情
 */
public class DeviceDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Comes from the "deviceId" intent extra. If that extra is missing, this is null, and string
     * concatenation writes "null" into the request URL.
     */
    private String deviceId;
    private TextView textDeviceName;
    private TextView textUserName;
    private TextView textCard;
    private TextView textContact;
    private TextView textDeviceNumber;
    private TextView textImei;
    private TextView textChuanboShibieHao;
    private TextView textChuanboHuHao;
    private TextView textChuanboLeixing;
    private TextView textDianLiang;
    private TextView textDeviceState;
    private TextView textPositionDate;
    private TextView textTongxunShijian;
    private TextView textHangxiang;
    private TextView textShisu;
    private TextView textJingdu;
    private TextView textWeidu;
    private TextView textHaiba;
    private TextView textAddress;
    private LinearLayout shebeiBianHaoContainer;
    private LinearLayout imeiContainer;
    private LinearLayout chuanbohuhaoContainer;
    private LinearLayout chuanboleixingContainer;
    private TextView textExprieDate;
    private TextView textChuanXianHao;
    private LinearLayout shibihaoContainer;
    private TextView tv_shipName;
    private TextView tv_immi_code;
    private TextView tv_area;
    private TextView tv_chuanji;
    private TextView tv_chuanticaizhi;
    private TextView tv_owner;
    private TextView tv_bdCardNo;
    private TextView tv_hangsu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);
        setTitle("设备详情");
        deviceId = getIntent().getStringExtra("deviceId");
        setHeadRightTextVisibility(View.GONE);
        setHeadRightText("编辑");
        getHeadRightText().setOnClickListener(this);
        initView();
        LoadDialog.show(this);
        // doInBackground ignores the request code and always fetches device details, and
        // onSuccess binds the result only for NET_GET_DEVICE_DETAIL.
        request(CommConstants.NET_GET_DEVICE_DETAIL);
    }

    private void initView() {
        shebeiBianHaoContainer = findViewById(R.id.shebei_bianhao_container);
        imeiContainer = findViewById(R.id.imei_container);
        chuanbohuhaoContainer = findViewById(R.id.chuanbohuhao_container);
        chuanboleixingContainer = findViewById(R.id.chuanboleixing_container);
        shibihaoContainer = findViewById(R.id.shibihao_container);

        textDeviceName = findViewById(R.id.text_device_name);
        textUserName = findViewById(R.id.text_user_name);
        textCard = findViewById(R.id.text_card);
        textContact = findViewById(R.id.text_contact);
        textDeviceNumber = findViewById(R.id.text_device_number);
        textImei = findViewById(R.id.text_imei);
        tv_bdCardNo = findViewById(R.id.tv_bdCardNo);
        tv_shipName = findViewById(R.id.tv_shipName);
        tv_immi_code = findViewById(R.id.tv_immi_code);
        textChuanboShibieHao = findViewById(R.id.text_chuanbo_shibie_hao);
        textChuanboHuHao = findViewById(R.id.text_chuanbo_hu_hao);
        textChuanboLeixing = findViewById(R.id.text_chuanbo_leixing);
        tv_area = findViewById(R.id.tv_area);
        tv_chuanji = findViewById(R.id.tv_chuanji);
        tv_chuanticaizhi = findViewById(R.id.tv_chuanticaizhi);
        tv_owner = findViewById(R.id.tv_owner);
        textDianLiang = findViewById(R.id.text_dian_liang);
        textDeviceState = findViewById(R.id.text_device_state);
        textPositionDate = findViewById(R.id.text_position_date);
        textTongxunShijian = findViewById(R.id.text_tongxun_shijian);
        textHangxiang = findViewById(R.id.text_hangxiang);
        textShisu = findViewById(R.id.text_shisu);
        tv_hangsu = findViewById(R.id.tv_hangsu);
        textJingdu = findViewById(R.id.text_jingdu);
        textWeidu = findViewById(R.id.text_weidu);
        textHaiba = findViewById(R.id.text_haiba);
        textAddress = findViewById(R.id.text_address);
        textExprieDate = findViewById(R.id.text_exprie_date);
        textChuanXianHao = findViewById(R.id.text_chuan_xian_hao);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // deviceId is appended as is, with no URL encoding. Detail.class tells getResultSync what
        // type to parse the data into.
        String url = "LocationService/api.Servlet?method=GetDetail&deviceId=" + deviceId;
        return mRequestManager.getResultSync(url,Detail.class);
    }

    private void bindData(Detail detail) {
        // The device type decides which rows are hidden: X31 has no device-number row, and X12 has
        // no call-sign or identification-number rows. Rows are only ever hidden, never shown
        // again, so a later request that returns a different type leaves them hidden.
        if("X31".equals(detail.getDeviceType())) {
            shebeiBianHaoContainer.setVisibility(View.GONE);
        }
        if("X12".equals(detail.getDeviceType())) {
            chuanbohuhaoContainer.setVisibility(View.GONE);
            shibihaoContainer.setVisibility(View.GONE);
        }
        textDeviceName.setText(detail.getDeviceType());
        textUserName.setText(detail.getUserName());
        textCard.setText(detail.getIdentityCardNo());
        textContact.setText(detail.getPhoneNo());
        textDeviceNumber.setText(detail.getDeviceId());
        textImei.setText(detail.getImeiNo());
        tv_bdCardNo.setText(detail.getBdCardNo());
        tv_shipName.setText(detail.getShipName());
        tv_immi_code.setText(detail.getMmsi());
        textChuanboHuHao.setText(detail.getCallSign());
        textChuanboShibieHao.setText(detail.getShipNo());
        textChuanboLeixing.setText(detail.getShipTypeName());
        tv_area.setText(detail.getRegionName());
        tv_chuanji.setText(detail.getPortName());
        tv_chuanticaizhi.setText(detail.getShipTexture());
        tv_owner.setText(detail.getOwnerUser());

        Location location = detail.getLocation();
        if(location!=null) {
            // Each numeric value is concatenated with "" first. TextView.setText(int) would
            // otherwise treat the number as a string resource id.
            textDianLiang.setText("" + location.getElectricQty());
            // Any speed above zero counts as moving. Example: 0 shows "静止", and 3.5 shows "行驶中".
            textDeviceState.setText(location.getMovingSpeed() > 0 ? "行驶中" : "静止");
            textPositionDate.setText(location.getLocatingTime());
            textTongxunShijian.setText(location.getReportTime());
            textHangxiang.setText("" + location.getMovingDir());
            textShisu.setText("" + location.getMovingSpeed());
            // The same movingSpeed value fills both textShisu and tv_hangsu.
            tv_hangsu.setText(""+location.getMovingSpeed());
            textJingdu.setText("" + AppUtils.handleLngLat(location.getPoint().getLngGaode()));
            textWeidu.setText("" + AppUtils.handleLngLat(location.getPoint().getLatGaode()));
            textHaiba.setText("" + (location.getPoint().getAltitude()));
        }
        // The expiration, ship-name and address rows are set even when location is null.
        textExprieDate.setText(detail.getExpiration());
        textChuanXianHao.setText(detail.getShipName());
        textAddress.setText(detail.getLocation1());
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // The base class handles the result first. Only NET_GET_DEVICE_DETAIL is handled here.
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_GET_DEVICE_DETAIL) {
            ResultJson resultJson = (ResultJson) result;
            // Code 0 means success. Any other code shows the server's message as a toast and
            // leaves the fields as they were.
            if(resultJson.getCode() == 0) {
                bindData((Detail) resultJson.getData());
            }else
                NToast.shortToast(this,resultJson.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_EDIT_DEVICE from the edit screen reloads the details. Nothing here closes
        // LoadDialog again, unless the base class does it in onSuccess.
        if(resultCode == CommConstants.RESULT_EDIT_DEVICE) {
            request(CommConstants.NET_GET_DEVICE_DETAIL);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == getHeadRightText().getId()) {
            Intent intent=new Intent(this,EditDeviceDetailsActivity.class);
            intent.putExtra("deviceId",deviceId);
            // REQUEST_EDIT_DEVICE is not checked in onActivityResult; only resultCode is.
            startActivityForResult(intent,CommConstants.REQUEST_EDIT_DEVICE);
        }
    }
}

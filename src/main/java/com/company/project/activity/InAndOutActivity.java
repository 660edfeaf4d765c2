/*
 * Loads today's in/out port record for the current user into a form, lets the user edit it, and
 * posts it back. Five multi-select fields keep their current choices in items_1008 to items_1012.
 * showData seeds these from the record's comma-separated id strings, and each option table's reply
 * fills in their display names. The user's picks in a dialog replace them through onSure, and the
 * submit request turns them back into id strings. The record's inOut value decides which group of
 * fields is editable: IN enables the catch fields, and OUT enables the crew and equipment fields.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.DataTypeItem;
import com.company.project.model.InOutPort;
import com.company.project.utils.DateUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.SelectTypeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Screen for filing today's in/out port report. Request codes: NET_GET_INOUT_PORT loads today's
 * records, NET_GET_BASE_DATA_1008 to NET_GET_BASE_DATA_1012 load the option tables 1008 to 1012, and
 * NET_SAVE_INOUT_PORT submits. The tables only load after NET_GET_INOUT_PORT succeeds, so they always
 * follow showData.
 */
public class InAndOutActivity extends BaseActivity implements View.OnClickListener, SelectTypeDialog.OnCloseListener {
    /**
     * Current selections per option table. The table-to-field mapping does not follow the view
     * names: 1008 is fishCatchs on tv_fishing_goods, 1009 is guidingDevice on tv_equip_conduction,
     * 1010 is lifeSavingDev on tv_equip_fire_control, 1011 is fishingGear on
     * tv_equip_fishing_gear, and 1012 is outCrews on tv_equip_boater.
     */
    private List<DataTypeItem> items_1008;
    private List<DataTypeItem> items_1009;
    private List<DataTypeItem> items_1010;
    private List<DataTypeItem> items_1011;
    private List<DataTypeItem> items_1012;
    private TextView tv_ship_name, tv_inoutport_time, tv_inoutport_name;
    private EditText edit_fish_num;
    private CheckBox cb_crewsFlag, cb_certValid;
    private TextView tv_equip_boater, tv_equip_conduction;
    private TextView tv_equip_fire_control, tv_fishing_goods, tv_equip_fishing_gear;
    /**
     * Null until showData runs. The submit and crew-report taps check it, and its id becomes the
     * id parameter of the save request.
     */
    private InOutPort currentInOutPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_and_out);
        initView();

        // Only this request is sent at start. The option tables are requested from onSuccess once
        // a record has arrived.
        request(CommConstants.NET_GET_INOUT_PORT);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // The NET_GET_BASE_DATA codes carry the table number in id. The reply is a map from option
        // id to display name.
        if (requestCode == CommConstants.NET_GET_BASE_DATA_1008 || requestCode == CommConstants.NET_GET_BASE_DATA_1009 || requestCode == CommConstants.NET_GET_BASE_DATA_1010 || requestCode == CommConstants.NET_GET_BASE_DATA_1011|| requestCode == CommConstants.NET_GET_BASE_DATA_1012) {//基础数据，id为表编号
            // id is the table number string given as the first argument of request, for example
            // "1009" for NET_GET_BASE_DATA_1009.
            String url = "LocationService/api.Servlet?method=GetBasedatas&tableId=" + id;
            return mRequestManager.postResultSync(url, "", Map.class);
        } else if (requestCode == CommConstants.NET_GET_INOUT_PORT) {//今日进出港记录
            // The same day string is sent as both startTime and endTime, so the query is limited
            // to today's records.
            String nowTime = DateUtils.getNowTime("yyyy-MM-dd");
            String url = "LocationService/api.Servlet?method=GetInOutPort&userId=" +
                    JiMiUserManager.getInstance().getCurrentUseUserId() + "&startTime=" + nowTime + "&endTime=" + nowTime;
            return mRequestManager.postResultListSync(url, "", InOutPort.class);
        } else if (requestCode == CommConstants.NET_SAVE_INOUT_PORT) {//提交报告
            // Each list field is sent as the comma-joined ids of its selected items, and the
            // checkboxes as "1" or "0", the same encoding showData reads back. remarks is always
            // sent empty.
            String url = "LocationService/api.Servlet?method=ModifyInOutPort&id=" + currentInOutPort.getId() +
                    "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() +
                    "&fishCatchs=" + getDataTypeListToStr(items_1008) +
                    "&fishCatchsCnt=" + edit_fish_num.getText().toString() +
                    "&outCrews=" + getDataTypeListToStr(items_1012) +
                    "&crewsFlag=" + (cb_crewsFlag.isChecked() ? "1" : "0") +
                    "&certValid=" + (cb_certValid.isChecked() ? "1" : "0") +
                    "&guidingDevice=" + getDataTypeListToStr(items_1009) +
                    "&lifeSavingDev=" + getDataTypeListToStr(items_1010) +
                    "&fishingGear=" + getDataTypeListToStr(items_1011) +
                    "&remarks=";
            return mRequestManager.postResultSyncNoHead(url, "", Object.class);
        }
        // Request codes this screen does not handle fall through to the base class.
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object object) {
        // Any exception here, such as a reply of an unexpected type failing a cast, is caught and
        // shown as a toast instead of ending the callback abruptly.
        try {
            super.onSuccess(requestCode, object);
            if (requestCode == CommConstants.NET_GET_BASE_DATA_1008 || requestCode == CommConstants.NET_GET_BASE_DATA_1009 || requestCode == CommConstants.NET_GET_BASE_DATA_1010|| requestCode == CommConstants.NET_GET_BASE_DATA_1011|| requestCode == CommConstants.NET_GET_BASE_DATA_1012) {
                ResultJson mResultJson = (ResultJson) object;
                if (mResultJson.getCode() == 0) {
                    // Each map entry (id to name) becomes one option. Their order is the map's
                    // iteration order, which depends on the Map implementation the request manager
                    // returns.
                    List<DataTypeItem> items = new ArrayList<>();
                    Map<String, String> map = (Map<String, String>) mResultJson.getData();
                    if (map != null && map.size() > 0) {
                        Set<Map.Entry<String, String>> entries = map.entrySet();
                        for (Map.Entry<String, String> item : entries) {
                            DataTypeItem dataTypeItem = new DataTypeItem();
                            dataTypeItem.setName(item.getValue());
                            dataTypeItem.setId(item.getKey());
                            items.add(dataTypeItem);
                        }
                    }
                    if (requestCode == CommConstants.NET_GET_BASE_DATA_1008) {
                        // getSelectNames fills in names on the record's id-only selection items
                        // (it changes them in place) and returns the label text. The table list
                        // then becomes the dialog's full option set.
                        String selectNames = getSelectNames(items_1008, items);
                        tv_fishing_goods.setText(selectNames);
                        // The dialog only exists after this table loads. Until then onClick
                        // ignores taps on the field, and a failed table reply leaves the field
                        // without a dialog.
                        dialog_fishing_goods = new SelectTypeDialog(this, tv_fishing_goods, items, this);
                    } else if (requestCode == CommConstants.NET_GET_BASE_DATA_1009) {
                        String selectNames = getSelectNames(items_1009, items);
                        tv_equip_conduction.setText(selectNames);
                        dialog_equip_conduction = new SelectTypeDialog(this, tv_equip_conduction, items, this);
                    } else if (requestCode == CommConstants.NET_GET_BASE_DATA_1010) {
                        String selectNames = getSelectNames(items_1010, items);
                        tv_equip_fire_control.setText(selectNames);
                        dialog_equip_fire_control = new SelectTypeDialog(this, tv_equip_fire_control, items, this);
                    } else if (requestCode == CommConstants.NET_GET_BASE_DATA_1011) {
                        String selectNames = getSelectNames(items_1011, items);
                        tv_equip_fishing_gear.setText(selectNames);
                        dialog_equip_fishing_gear = new SelectTypeDialog(this, tv_equip_fishing_gear, items, this);
                    } else if (requestCode == CommConstants.NET_GET_BASE_DATA_1012) {
                        String selectNames = getSelectNames(items_1012, items);
                        tv_equip_boater.setText(selectNames);
                        dialog_equip_boater = new SelectTypeDialog(this, tv_equip_boater, items, this);
                    }
                } else {
                    NToast.shortToast(this, mResultJson.getMessage());
                }
            }else if (requestCode == CommConstants.NET_GET_INOUT_PORT){
                ResultListJson mResultJson = (ResultListJson) object;
                if (mResultJson.getCode() == 0) {
                    List<InOutPort> items = (List<InOutPort>) mResultJson.getData();
                    // If several records exist for today, only the first is shown and saved.
                    if(items != null && items.size() > 0){
                        showData(items.get(0));
                        // The tables are requested after showData, so items_1008 to items_1012
                        // already exist when their replies arrive and can be labelled.
                        request("1008", CommConstants.NET_GET_BASE_DATA_1008);
                        request("1009", CommConstants.NET_GET_BASE_DATA_1009);
                        request("1010", CommConstants.NET_GET_BASE_DATA_1010);
                        request("1011", CommConstants.NET_GET_BASE_DATA_1011);
                        request("1012", CommConstants.NET_GET_BASE_DATA_1012);
                    }else{
                        // With no record for today there is nothing to report, so the screen shows
                        // a toast and closes.
                        NToast.shortToast(this,"今日没有可报备的记录");
                        finish();
                    }
                } else {
                    NToast.shortToast(this, mResultJson.getMessage());
                }
            }else if (requestCode == CommConstants.NET_SAVE_INOUT_PORT){
                ResultJson mResultJson = (ResultJson) object;
                if (mResultJson.getCode() == 0) {
                    NToast.shortToast(this, "保存成功");
                    // The screen closes only on a successful save. Otherwise the server message is
                    // shown and the form stays open.
                    finish();
                } else {
                    NToast.shortToast(this, mResultJson.getMessage());
                }
            }
        } catch (Exception e) {
            NToast.shortToast(this, e.getMessage());
        }
    }

    /**
     * Builds the label for a field from its selected items, joined with "、". Names that are
     * missing are looked up by id in all. For example, with all = {3→A, 5→B}, selections 3 and 5
     * give "A、B". Selections 3 and 7 give "A、", because the unknown id gets an empty name.
     * Selections 7 and 5 give "B", because a leading empty name leaves the text empty and no
     * separator follows. The result is "" when either list is null or empty.
     */
    private String getSelectNames(List<DataTypeItem> items, List<DataTypeItem> all) {
        String selectNames = "";
        if (items != null && items.size() > 0 && all != null && all.size() > 0) {
            for (DataTypeItem item : items) {
                if(TextUtils.isEmpty(item.getName())){
                    item.setName(getTypeName(all,item));
                }
                selectNames += (TextUtils.isEmpty(selectNames)?"":"、") + item.getName();
            }
        }
        return selectNames;
    }

    /**
     * Linear search by id, compared with TextUtils.equals so null ids do not throw. The first
     * match wins, and "" is returned when nothing matches.
     */
    private String getTypeName(List<DataTypeItem> all, DataTypeItem item) {
        if (all != null && all.size() > 0) {
            for (DataTypeItem dataTypeItem : all) {
                if(TextUtils.equals(dataTypeItem.getId(),item.getId())){
                    return dataTypeItem.getName();
                }
            }
        }
        return "";
    }

    /**
     * A record whose inOut is neither "IN" nor "OUT" leaves both groups disabled and gets the
     * neutral port label.
     */
    private void showData(InOutPort inOutPort) {
        String inOut = inOutPort.getInOut();
        boolean in = TextUtils.equals(inOut, "IN");
        boolean out = TextUtils.equals(inOut, "OUT");
        edit_fish_num.setEnabled(in);
        tv_fishing_goods.setEnabled(in);
        cb_crewsFlag.setEnabled(out);
        cb_certValid.setEnabled(out);
        tv_equip_boater.setEnabled(out);
        findViewById(R.id.img_crew_report).setEnabled(out);
        tv_equip_conduction.setEnabled(out);
        tv_equip_fire_control.setEnabled(out);
        tv_equip_fishing_gear.setEnabled(out);
        // Setting this is what lets the submit and crew-report taps proceed.
        currentInOutPort = inOutPort;

        tv_ship_name.setText("船名号：" + inOutPort.getShipNo());
        tv_inoutport_time.setText("时间：" + inOutPort.getTime());
        tv_inoutport_name.setText((in ? "进港" : out ? "出港" : "进出港") + "：" + inOutPort.getPortName());
        cb_crewsFlag.setChecked(TextUtils.equals(inOutPort.getCrewsFlag(),"1"));
        cb_certValid.setChecked(TextUtils.equals(inOutPort.getCertValid(),"1"));
        edit_fish_num.setText(inOutPort.getFishCatchsCnt());

        String fishCatchs = inOutPort.getFishCatchs();
        String outCrews = inOutPort.getOutCrews();
        String guidingDevice = inOutPort.getGuidingDevice();
        String lifeSavingDev = inOutPort.getLifeSavingDev();
        String fishingGear = inOutPort.getFishingGear();

        // These lists carry ids only, with no names. The names are added later by getSelectNames
        // when each table reply arrives.
        items_1008 = getDataTypeStrToList(fishCatchs);
        items_1009 = getDataTypeStrToList(guidingDevice);
        items_1010 = getDataTypeStrToList(lifeSavingDev);
        items_1011 = getDataTypeStrToList(fishingGear);
        items_1012 = getDataTypeStrToList(outCrews);
    }

    /**
     * Splits a comma-separated id string into selected items that carry only an id (the record's
     * current choices). A null or empty string gives an empty list. "a,,b" gives three items, the
     * middle one with id "".
     */
    private List<DataTypeItem> getDataTypeStrToList(String ids) {
        List<DataTypeItem> items = new ArrayList<>();
        if(!TextUtils.isEmpty(ids)){
            String[] split = ids.split(",");
            for (String item : split) {
                DataTypeItem dataTypeItem = new DataTypeItem();
                dataTypeItem.setId(item);
                dataTypeItem.setSelected(true);
                items.add(dataTypeItem);
            }
        }
        return items;
    }

    /**
     * Inverse of getDataTypeStrToList: joins the ids of items whose selected flag is set, skipping
     * the rest. For example, 3 (selected), 5 (not selected), 7 (selected) gives "3,7". A null or
     * empty list gives "".
     */
    private String getDataTypeListToStr(List<DataTypeItem> items) {
        String selectNames = "";
        if (items != null && items.size() > 0) {
            for (DataTypeItem item : items) {
                if(item.isSelected()){
                    selectNames += (TextUtils.isEmpty(selectNames)?"":",") + item.getId();
                }
            }
        }
        return selectNames;
    }

    private void initView() {
        setTitle("进出港报告");
        // The header's right text serves as the submit button and is handled in onClick.
        setHeadRightText("提交");
        setHeadRightTextVisibility(View.VISIBLE);

        tv_ship_name = (TextView) findViewById(R.id.tv_ship_name);
        tv_inoutport_time = (TextView) findViewById(R.id.tv_inoutport_time);
        tv_inoutport_name = (TextView) findViewById(R.id.tv_inoutport_name);
        edit_fish_num = (EditText) findViewById(R.id.edit_fish_num);
        cb_crewsFlag = (CheckBox) findViewById(R.id.cb_crewsFlag);
        cb_certValid = (CheckBox) findViewById(R.id.cb_certValid);

        tv_equip_boater = (TextView) findViewById(R.id.tv_equip_boater);
        tv_equip_conduction = (TextView) findViewById(R.id.tv_equip_conduction);
        tv_equip_fire_control = (TextView) findViewById(R.id.tv_equip_fire_control);
        tv_fishing_goods = (TextView) findViewById(R.id.tv_fishing_goods);
        tv_equip_fishing_gear = (TextView) findViewById(R.id.tv_equip_fishing_gear);

        tv_equip_boater.setOnClickListener(this);
        tv_equip_conduction.setOnClickListener(this);
        tv_equip_fire_control.setOnClickListener(this);
        tv_fishing_goods.setOnClickListener(this);
        tv_equip_fishing_gear.setOnClickListener(this);
        mHeadRightText.setOnClickListener(this);
        // The crew-report image is enabled only for OUT records (see showData), but its listener
        // is attached here for every record.
        findViewById(R.id.img_crew_report).setOnClickListener(this);
    }

    /**
     * Each dialog stays null until its option table loads (see onSuccess), which is why the clicks
     * below check for null.
     */
    private SelectTypeDialog dialog_fishing_goods;
    private SelectTypeDialog dialog_equip_conduction;
    private SelectTypeDialog dialog_equip_fire_control;
    private SelectTypeDialog dialog_equip_fishing_gear;
    private SelectTypeDialog dialog_equip_boater;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_equip_boater) {
            if (dialog_equip_boater != null) {
                // The current selection list is passed each time, so the dialog opens with what
                // the record or the last confirmation chose.
                dialog_equip_boater.show(items_1012);
            }
        } else if (view.getId() == R.id.tv_equip_conduction) {
            if (dialog_equip_conduction != null) {
                dialog_equip_conduction.show(items_1009);
            }
        } else if (view.getId() == R.id.tv_equip_fire_control) {
            if (dialog_equip_fire_control != null) {
                dialog_equip_fire_control.show(items_1010);
            }
        } else if (view.getId() == R.id.tv_fishing_goods) {
            if (dialog_fishing_goods != null) {
                dialog_fishing_goods.show(items_1008);
            }
        } else if (view.getId() == R.id.tv_equip_fishing_gear) {
            if (dialog_equip_fishing_gear != null) {
                dialog_equip_fishing_gear.show(items_1011);
            }
        } else if (view.getId() == R.id.text_right) {
            // Submitting and opening the crew report both need a loaded record, so taps before
            // NET_GET_INOUT_PORT succeeds are ignored.
            if(currentInOutPort == null){
                return;
            }
            LoadDialog.show(this);
            request(CommConstants.NET_SAVE_INOUT_PORT);
        } else if (view.getId() == R.id.img_crew_report) {
            if(currentInOutPort == null){
                return;
            }
            Intent intent = new Intent(this,CrewReportActivity.class);
            // The crew-report screen receives the record id under "IN_OUT_PORT_ID".
            intent.putExtra("IN_OUT_PORT_ID",currentInOutPort.getId());
            startActivity(intent);
        }
    }

    /**
     * Called when a dialog is confirmed. The label becomes the names of every returned item joined
     * with "、". The list is then stored in the field matching the TextView the dialog was created
     * with, so the next open and the submit both use it.
     */
    @Override
    public void onSure(SelectTypeDialog dialog, List<DataTypeItem> items, TextView tv) {
        String selectNames = "";
        if (items != null && items.size() > 0) {
            for (DataTypeItem item : items) {
                selectNames += (TextUtils.isEmpty(selectNames)?"":"、") + item.getName();
            }
        }
        tv.setText(selectNames);
        dialog.dismiss();

        // This id-to-list mapping has to match the one in onClick and in the dialog construction
        // in onSuccess, or a field would show or submit another table's choices.
        if (tv.getId() == R.id.tv_equip_boater) {
            items_1012 = items;
        } else if (tv.getId() == R.id.tv_equip_conduction) {
            items_1009 = items;
        } else if (tv.getId() == R.id.tv_equip_fire_control) {
            items_1010 = items;
        } else if (tv.getId() == R.id.tv_fishing_goods) {
            items_1008 = items;
        } else if (tv.getId() == R.id.tv_equip_fishing_gear) {
            items_1011 = items;
        }
    }
}

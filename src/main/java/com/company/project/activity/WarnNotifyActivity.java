/*
 * Lists alarms, narrows them with a local search, and deletes the rows the user has checked.
 * onCreate reads the "deviceId" and "type" extras and starts NET_WARN_LIST. doInBackground then
 * sends a POST with the device ids when type is 1, or a GET by the current user's id otherwise.
 * onSuccess keeps the full result in serverList, and the search watcher copies matching rows from
 * it into the adapter. The adapter's checked items drive both the select-all toggle in the header
 * text and the ids sent by NET_DELETE_WARN. Tapping a row opens TianDiMapActivity with that alarm
 * as JSON.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.WarnListAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.jimimodel.Alarm;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Alarm list with a local keyword filter and multi-select delete. NET_WARN_LIST loads the alarms
 * and NET_DELETE_WARN deletes the selected ones, then reloads.
 */
public class WarnNotifyActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private RecyclerView recyclerView;
    private EditText editSearch;
    /**
     * The full list from the last successful NET_WARN_LIST. It stays null until then, and the
     * search filter reads from it.
     */
    private List<Alarm> serverList;
    private WarnListAdapter warnListAdapter;
    private Button btnDelete;
    private List<Alarm> currentList;
    private OrdinaryDialog ordinaryDialog;
    /**
     * Replaced in onCreate by the "deviceId" extra, which Intent.getStringExtra returns as null
     * when the extra is missing.
     */
    private String deviceIds = "";
    /**
     * A value of 1 selects the POST query by device ids. Any other value, including the default 0,
     * selects the GET query by user id.
     */
    private int type = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn_notify);
        setTitle("告警列表");
        deviceIds = getIntent().getStringExtra("deviceId");
        type= getIntent().getIntExtra("type",0);
        setHeadRightTextVisibility(View.VISIBLE);
        setHeadRightText("全选");
        // The header text uses this activity's onClick, which tells it apart from the delete
        // button by view id.
        getHeadRightText().setOnClickListener(this);
        initView();
        warnListAdapter = new WarnListAdapter(R.layout.warn_list_item,new ArrayList<Alarm>());
        warnListAdapter.setEmptyView(R.layout.view_empty,recyclerView);
        recyclerView.setAdapter(warnListAdapter);
        setListener(editSearch);
        ordinaryDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm){
                    LoadDialog.show(WarnNotifyActivity.this);
                    request(CommConstants.NET_DELETE_WARN);
                }

            }
        });
        ordinaryDialog.setContent("您确认删除吗?");
        ordinaryDialog.setShowCancel(true);
        // The first load starts as soon as the screen is created.
        LoadDialog.show(this);
        request(CommConstants.NET_WARN_LIST);
        warnListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The alarm is serialised to JSON and sent together with its deviceId, a title and
                // type 4. If anything in the block throws, the stack trace is printed and no
                // screen opens.
                Alarm alarm = (Alarm) adapter.getItem(position);
                try {
                    String jsonString = JsonUtils.beanToJson(alarm);
                    String deviceId = alarm.getDeviceId();
                    Intent intent = new Intent(WarnNotifyActivity.this,TianDiMapActivity.class);
                    intent.putExtra("alarmItem",jsonString);
                    intent.putExtra("deviceId",deviceId);
                    intent.putExtra("title","告警详情");
                    intent.putExtra("type",4);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // A fresh map and Gson are created on each call; both request bodies are the map
        // serialised to JSON.
        Map<String,String> maps = new HashMap<>();
        Gson gson = new Gson();
        if (requestCode == CommConstants.NET_WARN_LIST){
            //告警列表
            maps.put("deviceIds",deviceIds);
            if (type==1){
                return mRequestManager.postResultListSync("LocationService/api.Servlet?method=GetAlarms",gson.toJson(maps),Alarm.class);
            }else {
                return mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetAlarms" +
                        "&userId="+ JiMiUserManager.getInstance().getCurrentUseUserId() + "",Alarm.class);
            }
        } else if (requestCode == CommConstants.NET_DELETE_WARN){
            // Joins the checked alarm ids with commas and removes the trailing comma. For example,
            // ids 7 and 9 give "7,9," and then "7,9".
            List<Alarm> checkedList = warnListAdapter.getCheckedItems();
            String alarmIds = "";
            for (Alarm item : checkedList){
                String alarmId = item.getAlarmId();
                alarmIds = alarmIds + alarmId + ",";
            }
            if (!"".equals(alarmIds)){
                alarmIds = alarmIds.substring(0, alarmIds.length() - 1);
                maps.put("alarmIds",alarmIds);
                maps.put("userId",JiMiUserManager.getInstance().getCurrentUseUserId());
                return mRequestManager.postResultSync("LocationService/api.Servlet?method=DeleteAlarms",
                        gson.toJson(maps),Object.class);
            }
        }
        // Codes other than these two, and a delete with nothing checked, are passed to the base
        // class.
        return super.doInBackground(requestCode, id);
    }

    /**
     * 请求成功返回数据后回调，处理成功请求的相关逻辑。
     *
     * @param requestCode    请求码
     * @param result     返回的结果
     */
    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_WARN_LIST){
            ResultListJson resultListServer = (ResultListJson) result;
            if (resultListServer.getCode() == 0){
                // serverList holds the full result, so clearing the search box restores every
                // alarm.
                serverList = resultListServer.getData();
                warnListAdapter.setNewData(resultListServer.getData());
            }else {
                NToast.shortToast(this,resultListServer.getMessage());
            }
        }else if (requestCode == CommConstants.NET_DELETE_WARN){
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0){
                NToast.shortToast(this,"删除成功");
                // After a successful delete the list is loaded again so it shows the server's
                // current alarms.
                request(CommConstants.NET_WARN_LIST);
            }else {
                NToast.shortToast(this,resultJson.getMessage());
            }
        }
    }

    private void setListener(EditText editText){
        try {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Before the first list arrives, typing changes nothing.
                    if (serverList != null){
                        String keyword = s.toString();
                        // The keyword is not trimmed, so a single space is searched for literally;
                        // an empty box shows serverList again.
                        if (keyword != null && !keyword.equals("")){
                            List<Alarm> list = new ArrayList<>();
                            for (int i = 0; i < serverList.size(); i++) {
                                // The match is case-sensitive and checks either the device name or
                                // the device id. A missing name or id does not match.
                                if ((serverList.get(i).getDeviceName() != null && serverList.get(i).getDeviceName().contains(keyword))
                                        || (serverList.get(i).getDeviceId() != null && serverList.get(i).getDeviceId().contains(keyword))) {
                                    // For example, the keyword "12" matches a device id of "A123"
                                    // even when the device name does not contain it.
                                    list.add(serverList.get(i));
                                }
                            }
                            warnListAdapter.setNewData(list);
                        }else {
                            warnListAdapter.setNewData(serverList);
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {
    }


    private void initView(){
        editSearch = findViewById(R.id.edit_warn_search);
        recyclerView = findViewById(R.id.recycler_view);
        btnDelete = findViewById(R.id.btn_delete);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        btnDelete.setOnClickListener(this);
        // End users never see the delete button.
        if (JiMiUserManager.getInstance().isEndUser()){
            btnDelete.setVisibility(View.GONE);
        }else {
            btnDelete.setVisibility(View.VISIBLE);
        }


    }

    /**
     * 点击页面右上角的按钮后回调。
     */
    @Override
    public void onHeadRightButtonClick(View view) {
        super.onHeadRightButtonClick(view);

    }



    @Override
    public void onClick(View v) {
        if (v.getId() == getHeadRightText().getId()){
            // If at least one row is checked, all checks are cleared; otherwise every row in the
            // adapter is checked. While a search is active, that is only the filtered rows. For
            // example, with 2 of 5 rows checked, one tap clears all five.
            if (warnListAdapter.getCheckedItems().size() > 0){
                warnListAdapter.setCheckedItems(new ArrayList<Alarm>());
                warnListAdapter.notifyDataSetChanged();
                setHeadRightText("全选");
            }else {
                warnListAdapter.setCheckedItems(warnListAdapter.getData());
                warnListAdapter.notifyDataSetChanged();
                setHeadRightText("取消");
            }

        }else if (v.getId() == btnDelete.getId()){
            // The confirmation dialog opens only when at least one row is checked, and confirming
            // it starts NET_DELETE_WARN.
            if (warnListAdapter.getCheckedItems().size() > 0){
                ordinaryDialog.show();
            }else {
                NToast.shortToast(this,"请选中至少一条记录");
            }

        }
    }
}

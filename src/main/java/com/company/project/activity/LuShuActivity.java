/*
 * Lists route records stored in the local database and lets the user delete checked records. It
 * can open a map screen with either the checked records or all of them. Opening the screen sets a
 * named local config value to "1". It registers as the Bluetooth manager's receive callback and
 * reloads the list from the database whenever an incoming packet's header reads "BC". A helper
 * turns a stored long into a degree, minute and second string.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.company.project.R;
import com.company.project.adapter.LuShuAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.LocalConfig;
import com.company.project.model.LuShuItem;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class LuShuActivity extends BaseActivity implements StartBlueToothManager.ReceiveCallBack, View.OnClickListener {

    private RecyclerView recyclerView;
    private LuShuAdapter luShuAdapter;
    //总条数
    private int totalNum = 0;
    //删除对话框
    private OrdinaryDialog ordinaryDialog;
    private AlertDialog confirmDialog;

    private Button btnSearch;

    private List<LuShuItem> luShuItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_shu);
        setHeadRightImageVisibility(View.VISIBLE);
        setHeadRightImageSrc(R.mipmap.icon_delete);
        // initView must run first because it creates luShuAdapter, which the rest of onCreate
        // uses.
        initView();
        luShuItemList = new ArrayList<>();

        getHeadImgRight().setOnClickListener(this);
        // The singleton manager holds this activity as its callback, so receive can be called for
        // as long as that registration stands.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);
        ordinaryDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // 是否为确认键 true确定、false取消
                if (confirm) {
                    //删除选中的记录
                    deleteData();
                }
            }
        });
        ordinaryDialog.setContent("您确认删除吗?");
        ordinaryDialog.setShowCancel(true);
        setTitle("路书查询");
        // listAll loads every stored record and replaces the empty list the adapter was built
        // with.
        luShuAdapter.setNewData(SugarRecord.listAll(LuShuItem.class));//查询数据库


        String whereClause = "NAME = ?";
        String whereArgs[] = {"路书是否已读"};
        // Only an existing config row is updated. If none is found, no row is created and the
        // value stays as it was.
        List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, whereClause, whereArgs);
        if (localConfigs != null && localConfigs.size() >= 1) {
            LocalConfig localConfig = localConfigs.get(0);
            localConfig.setValue("1");
            // The raw SQL updates every row with that name in the database; setValue above only
            // changes the in-memory object.
            SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", "1", "路书是否已读");
        }
    }

    /**
     * Removes each checked record from the adapter's list and deletes it from the database, then
     * empties the checked list and redraws. The checked list is not changed during the loop, so
     * the index walks all of it.
     */
    private void deleteData() {
        for (int i = 0; i < luShuAdapter.getCheckedItems().size(); i++) {
            luShuAdapter.getData().remove(luShuAdapter.getCheckedItems().get(i));
            SugarRecord.delete(luShuAdapter.getCheckedItems().get(i));
        }
        luShuAdapter.setCheckedItems(new ArrayList<LuShuItem>());
        luShuAdapter.notifyDataSetChanged();
    }


    private void initView() {
        luShuAdapter = new LuShuAdapter(R.layout.item_lu_shu, new ArrayList<LuShuItem>());
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(luShuAdapter);
        btnSearch = findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
        luShuAdapter.setEmptyView(R.layout.view_empty, recyclerView);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == getHeadImgRight().getId()) {
            // The delete confirmation opens only when at least one record is checked.
            if (luShuAdapter.getCheckedItems().size() > 0) {
                ordinaryDialog.show();
            } else {
                NToast.shortToast(this, "请至少选中一条记录");
            }
        } else if (v.getId() == btnSearch.getId()) {
            if (luShuAdapter.getData().size() <= 0) {
                NToast.shortToast(this, "没有路书信息无法查看");
                return;
            }
            Intent intent = new Intent(this, TianDiMapActivity.class);
            intent.putExtra("title", "查看路书");
            intent.putExtra("type", 2);
            try {
                // Checked records take priority; with none checked, all shown records go to the
                // map as JSON under "datas", along with type 2. If serialization throws, the map
                // still opens, without "datas".
                if (luShuAdapter.getCheckedItems().size() > 0) {
                    intent.putExtra("datas", JsonUtils.beanToJson(luShuAdapter.getCheckedItems()));
                } else {
                    intent.putExtra("datas", JsonUtils.beanToJson(luShuAdapter.getData()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
    }

    /**
     * 组合起点纬度的字符串
     *
     * @param prefix 指示纬度的字母
     * @param value 起点纬度数字
     */
    private String getYuYiStr(String prefix, long value) {
        // Worked example: a value of 45000 gives 1.25 degrees, so 1 whole degree, 15.0 minutes and
        // 0.00 seconds, and the result is prefix + "1°15′0.00″".
        double degrees = value / 36000.0;
        int wholeDegrees = new Double(Math.floor(degrees)).intValue();
        double minutes = (degrees - wholeDegrees) * 60;
        int wholeMinutes = new Double(Math.floor(minutes)).intValue();
        double seconds = (minutes - wholeMinutes) * 60;
        return prefix + wholeDegrees + "°" + wholeMinutes + "′" + String.format("%.2f", seconds) + "″";
    }

    /**
     * 计算起点纬度的数值
     *
     * @param prefix 指示纬度的字母
     * @param value 起点纬度数字
     */
    private double getCoordinate(String prefix, long value) {
        double degrees = value / 36000.0;
        int wholeDegrees = new Double(Math.floor(degrees)).intValue();
        double minutes = (degrees - wholeDegrees) * 60;
        int wholeMinutes = new Double(Math.floor(minutes)).intValue();
        double seconds = (minutes - wholeMinutes) * 60;
        return minutes / 60 + seconds / 3600;
    }

    @Override
    public void receive(final byte[] data) {
        // The bytes at index 1 and 2 form the header, which ByteHexStrUtils converts to a string
        // for comparison.
        byte[] byteHead = {data[1], data[2]};
        String headStr = ByteHexStrUtils.getStringForBytes(byteHead);
        if ("BC".equals(headStr)) {
            // The adapter is updated through runOnUiThread, so the reload runs on the main thread
            // whichever thread delivers the packet.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    luShuAdapter.setNewData(SugarRecord.listAll(LuShuItem.class));
                }
            });
        }
    }
}

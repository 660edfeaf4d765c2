/*
 * Shows the stored YouLinData records in a list and lets the user delete checked rows, open a map
 * with them, or send a five-byte query over Bluetooth. onCreate and receive both load every record
 * through SugarRecord, split off the first one into currentMeData, and hand the rest to the
 * adapter. That first record therefore never appears as a row, but it is put in front of whatever
 * is sent to the map. search stamps startTime and starts a one-second polling Handler that hides
 * the loading dialog after about three seconds. A reply whose type bytes read "BE" hides the
 * dialog earlier and reloads the list.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.R;
import com.company.project.adapter.YouLinAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.ConnectedThread;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.LocalConfig;
import com.company.project.model.YouLinData;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.CmdUtils;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class YouLingActivity extends BaseActivity implements View.OnClickListener, ConnectedThread.ReceiveCallBack, StartBlueToothManager.ReceiveCallBack {



    private RecyclerView recyclerView;
    private YouLinAdapter youLinAdapter;
    private OrdinaryDialog ordinaryDialog;


    private List<YouLinData> youLinDataList;

    private LinearLayout lookContainer;

    private LinearLayout searchContainer;

    /**
     * Set by search and read by the handler to measure how long the loading dialog has been up.
     */
    private long startTime;
    private int totalNum = 0;

    /**
     * First record of the table, kept out of the list and put at index 0 of the data passed to the
     * map; a reload that finds the table empty leaves it unchanged.
     */
    private YouLinData currentMeData;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long endTime = System.currentTimeMillis();
            // Each message re-checks the elapsed time and, while it is under 3000 ms, schedules
            // itself again one second later. Example: search at 0 ms posts at once, the handler
            // rechecks near 1000 and 2000 ms, and the check near 3000 ms finds 3000 or more and
            // dismisses the dialog. A message with any other what value dismisses at once.
            if (msg.what == 1 && endTime - startTime < 3000) {
                handler.sendEmptyMessageDelayed(1, 1000);
            } else {
                LoadDialog.dismiss(YouLingActivity.this);
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_you_ling);

        setHeadRightImageVisibility(View.VISIBLE);
        setHeadRightImageSrc(R.mipmap.icon_delete);

        initView();
        setTitle("友邻查询");
        getHeadImgRight().setOnClickListener(this);

        youLinDataList = new ArrayList<>();


        // Registers this activity for incoming bytes so that receive can react to query replies.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);


        //删除确认
        ordinaryDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    deleteData();
                }
            }
        });
        ordinaryDialog.setContent("您确认删除吗?");
        ordinaryDialog.setShowCancel(true);

        // Replaces the empty list created above with all stored records, in the order listAll
        // returns them.
        youLinDataList = SugarRecord.listAll(YouLinData.class);
        if (youLinDataList != null && youLinDataList.size() > 0) {
            // The first record is taken out before the adapter sees it; with an empty table the
            // list stays empty and currentMeData stays null.
            currentMeData = youLinDataList.remove(0);
        }
        youLinAdapter.setNewData(youLinDataList);


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only an existing config row is set to "1"; when no row has this name, nothing is
                // inserted.
                List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, "NAME = ?", "友邻是否已读");
                if (localConfigs != null && localConfigs.size() >= 1) {
                    SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", "1", "友邻是否已读");
                }
            }
        }).run();

    }

    private void initView() {
        // The adapter starts with an empty list and is filled in onCreate after initView returns.
        youLinAdapter = new YouLinAdapter(R.layout.item_you_lin, new ArrayList<YouLinData>());
        searchContainer = findViewById(R.id.search_container);
        lookContainer = findViewById(R.id.look_container);
        lookContainer.setOnClickListener(this);
        searchContainer.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));//这里用线性显示 类似于listview
        recyclerView.setAdapter(youLinAdapter);


        // The adapter shows this view whenever its data is empty, including after every row has
        // been deleted.
        youLinAdapter.setEmptyView(R.layout.view_empty, recyclerView);


        youLinAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Opens the chat screen keyed by the record's card number, passed both as the
                // phone number and as the title, with mode 1.
                YouLinData youLinData = (YouLinData) adapter.getItem(position);
                Intent intent = new Intent(YouLingActivity.this, ChatActivity.class);
                intent.putExtra("phoneNum", youLinData.getCardNum());
                intent.putExtra("title", youLinData.getCardNum());
                intent.putExtra("mode", 1);
                startActivity(intent);
            }
        });

    }


    /**
     * Deletes each checked record from the database and removes it from the adapter's data, then
     * replaces the checked list with an empty one and redraws the list. currentMeData is not among
     * the rows, so it is never deleted here.
     */
    private void deleteData() {
        for (int i = 0; i < youLinAdapter.getCheckedItems().size(); i++) {
            SugarRecord.delete(youLinAdapter.getCheckedItems().get(i));
            youLinAdapter.getData().remove(youLinAdapter.getCheckedItems().get(i));
        }

        youLinAdapter.setCheckedItems(new ArrayList<YouLinData>());
        youLinAdapter.notifyDataSetChanged();
    }

    private void search() {
        // startTime must be set before the first message is posted, so that the handler's
        // three-second window starts now.
        startTime = System.currentTimeMillis();
        LoadDialog.show(this, "申请已接收，请您耐心等待。");
        byte[] bytes = new byte[5];
        bytes[0] = 0x24;//$
        bytes[1] = 0x41;//A
        bytes[2] = 0x31;//1
        bytes[3] = 0x05;//5
        // 校验码只对前四个字节计算
        byte xorCode = CmdUtils.getXor(new byte[]{bytes[0], bytes[1], bytes[2], bytes[3]});
        bytes[4] = xorCode;
        StartBlueToothManager.getInstance().sendBytes(bytes);
        // The first poll runs immediately; the dialog stays until the handler's window ends or
        // receive dismisses it.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == getHeadImgRight().getId()) {
            // Deleting needs at least one checked row; otherwise only a toast is shown and the
            // dialog stays closed.
            if (youLinAdapter.getCheckedItems().size() <= 0) {
                NToast.shortToast(this, "请选择至少一条记录");
                return;
            }
            ordinaryDialog.show();
        } else if (v.getId() == lookContainer.getId()) {

            // The map needs at least one row in the list; currentMeData on its own is not enough.
            if (youLinAdapter.getData() == null || youLinAdapter.getData().size() == 0) {
                NToast.shortToast(this, "没有友邻信息无法查看");
                return;
            }
            Intent intent = new Intent(this, TianDiMapActivity.class);
            intent.putExtra("title", "查看友邻");
            intent.putExtra("type", 0);
            try {
                // Checked rows take priority over the full list, and in either case currentMeData,
                // when present, goes first. Example: with two rows and one checked, two records
                // are sent: the stored first record and the checked row.
                if (youLinAdapter.getCheckedItems().size() > 0) {

                    List<YouLinData> lins = new ArrayList<>(youLinAdapter.getCheckedItems());
                    if (currentMeData != null) {
                        lins.add(0, currentMeData);
                    }
                    intent.putExtra("datas", JsonUtils.beanToJson(lins));
                } else {
                    List<YouLinData> lins = new ArrayList<>(youLinAdapter.getData());
                    if (currentMeData != null) {
                        lins.add(0, currentMeData);
                    }
                    intent.putExtra("datas", JsonUtils.beanToJson(lins));
                }
            } catch (Exception ex) {
                // If JSON conversion throws, the map screen still starts, but without a "datas"
                // extra.
                ex.printStackTrace();
            }
            startActivity(intent);
        } else if (searchContainer.getId() == v.getId()) {
            //友邻查询
            search();
        }
    }


    /**
     * The raw value is in units of 1/36000 degree. For example, 4356000 gives 121° 0′ 0.00″. The
     * minutes are printed unfloored, so a fraction of .5 or more rounds the printed minutes
     * up.
     */
    private String getYuYiStr(String prefix, long numCoordinate) {

        double coordinate = (double) numCoordinate / 36000d;

        Double degrees = new Double(Math.floor(coordinate));

        double minutes = (coordinate - degrees) * 60;

        Double wholeMinutes = new Double(Math.floor(minutes));
        double seconds = (minutes - wholeMinutes) * 60;

        return prefix + degrees.intValue() + "°" + String.format("%.0f", minutes) + "′" + String.format("%.2f", seconds) + "″";
    }

    /**
     * Returns decimal degrees equal to numCoordinate / 36000 apart from floating-point rounding;
     * for example, 4374000 gives 121 + 30 / 60 = 121.5.
     */
    private double getCoordinate(String prefix, long numCoordinate) {

        double coordinate = (double) numCoordinate / 36000d;
        Double degrees = new Double(Math.floor(coordinate));
        double minutes = (coordinate - degrees) * 60;

        Double wholeMinutes = new Double(Math.floor(minutes));


        // The seconds term is multiplied and divided by 60, so the sum is just the full minutes
        // value divided by 60.
        return (wholeMinutes + (minutes - wholeMinutes) * 60 / 60) / 60 + degrees;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending polls so that no callback runs against a destroyed activity.
        handler.removeMessages(1);
        handler = null;
    }


    @Override
    public void receive(byte[] bytes) {

        // Needs at least three bytes. Bytes 1 and 2 are turned into a string that picks the reply
        // type, and every type other than "BE" is ignored.
        String type = ByteHexStrUtils.getStringForBytes(new byte[]{bytes[1], bytes[2]});

        if ("BE".equals(type)) {
            // runOnUiThread keeps the reload and the adapter update on the main thread, whichever
            // thread delivered the bytes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LoadDialog.dismiss(YouLingActivity.this);
                    youLinDataList = SugarRecord.listAll(YouLinData.class);
                    if (youLinDataList != null && youLinDataList.size() > 0) {
                        currentMeData = youLinDataList.remove(0);
                    }

                    youLinAdapter.setNewData(youLinDataList);
                }
            });

        }
    }
}

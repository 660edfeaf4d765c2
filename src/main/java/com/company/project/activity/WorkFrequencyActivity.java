/*
 * Lets the user view and set six counts on the connected Bluetooth terminal: three Beidou counts
 * and three public-network counts. A local PinLvParam row holds a copy of them. onCreate loads the
 * stored row and binds the views. It then hides the public-network group and chooses the query
 * frame based on the device-name prefix, and registers as the receive callback. Minus and plus
 * containers step each edit field locally, between 0 and 100. The setting button builds a "$A3"
 * frame of command, counts and check byte and sends it. Every matching reply is saved to the
 * database and shown through initData, and isSetting decides whether an extra toast appears.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.PinLvParam;
import com.company.project.utils.CmdUtils;
import com.company.project.view.NToast;
import com.orm.SugarRecord;

public class WorkFrequencyActivity extends BaseActivity implements View.OnClickListener, StartBlueToothManager.ReceiveCallBack {
    private Button btnSetting;
    private EditText dingWeiEditPersonNum;
    private EditText zuJiEditPersonNum;
    private EditText jinJiEditPersonNum;

    private EditText gongWangDingWeiEditPersonNum;
    private EditText gongWangZuJiEditPersonNum;
    private EditText gongWangJinjiEditPersonNum;

    private LinearLayout dingweiJianContainer;
    private LinearLayout dingweiJiaContainer;
    private LinearLayout zujiJianContainer;
    private LinearLayout zujiJiaContainer;
    private LinearLayout jinjiJianContainer;
    private LinearLayout jinjiJiaContainer;
    private LinearLayout gongwangDingweiJianContainer;
    private LinearLayout gongwangDingweiJiaContainer;
    private LinearLayout gongwangZujiJianContainer;
    private LinearLayout gongwangZujiJiaContainer;
    private LinearLayout gongwangJinjiJianContainer;
    private LinearLayout gongwangJinjiJiaContainer;

    private PinLvParam pinLvParam;  //北斗,工网号码等信息

    /**
     * Set true when the setting button is pressed and cleared after the next matching reply shows
     * its toast, so replies to the opening query show no toast.
     */
    private boolean isSetting = false;

    /**
     * Holds the three public-network edit rows; hiding it does not stop setParam from reading
     * those fields.
     */
    private LinearLayout gongwangContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_frequency);
        setTitle("");

        // Null when the table is empty. initData runs only after a reply in receive, so the edit
        // fields keep their layout text until the terminal answers.
        pinLvParam = SugarRecord.first(PinLvParam.class);
        initView();

        /**
         * 按设备名前缀隐藏工网参数
         */
        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null
                && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("")) {
            gongwangContainer.setVisibility(View.GONE);
        }


        // From here, frames delivered to this callback reach receive, including the answer to the
        // query sent just below.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);

        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null
                && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("")) {
            byte cmd = Byte.parseByte("8", 16);
            /**
             * 查询指令不需要传值
             */
            byte[] bytes = {};
            // A query frame carries no data values; the reply is handled by receive.
            StartBlueToothManager.getInstance().sendBytes(bytes);
        } else {
            byte cmd = Byte.parseByte("11", 16);
            /**
             * 查询指令不需要传值
             */
            byte[] bytes = {};
            StartBlueToothManager.getInstance().sendBytes(bytes);
        }

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // pinLvParam stays null only until the first matching reply, because receive creates and
        // saves it.
        if (null != pinLvParam) {
            dingWeiEditPersonNum.setText(pinLvParam.getBeiDouDingWei());
            zuJiEditPersonNum.setText(pinLvParam.getBeiDouZuJi());
            jinJiEditPersonNum.setText(pinLvParam.getBeiDouJinJi());
            gongWangDingWeiEditPersonNum.setText(pinLvParam.getGongWangDingWei());
            gongWangZuJiEditPersonNum.setText(pinLvParam.getGongWangZuJi());
            gongWangJinjiEditPersonNum.setText(pinLvParam.getGongWangJinJi());
        }
    }

    /**
     * Must run before any click or initData, since every handler reads these fields. Each minus
     * and plus container routes to onClick by its view id.
     */
    private void initView() {
        gongwangContainer = findViewById(R.id.gongwang_container);
        dingweiJianContainer = findViewById(R.id.dingwei_jian_container);
        dingweiJiaContainer = findViewById(R.id.dingwei_jia_container);
        zujiJianContainer = findViewById(R.id.zuji_jian_container);
        zujiJiaContainer = findViewById(R.id.zuji_jia_container);
        jinjiJianContainer = findViewById(R.id.jinji_jian_container);
        jinjiJiaContainer = findViewById(R.id.jinji_jia_container);
        gongwangDingweiJianContainer = findViewById(R.id.gongwang_dingwei_jian_container);
        gongwangDingweiJiaContainer = findViewById(R.id.gongwang_dingwei_jia_container);
        gongwangZujiJianContainer = findViewById(R.id.gongwang_zuji_jian_container);
        gongwangZujiJiaContainer = findViewById(R.id.gongwang_zuji_jia_container);
        gongwangJinjiJianContainer = findViewById(R.id.gongwang_jinji_jian_container);
        gongwangJinjiJiaContainer = findViewById(R.id.gongwang_jinji_jia_container);
        btnSetting = findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);
        dingweiJianContainer.setOnClickListener(this);
        dingweiJiaContainer.setOnClickListener(this);
        zujiJianContainer.setOnClickListener(this);
        zujiJiaContainer.setOnClickListener(this);
        jinjiJianContainer.setOnClickListener(this);
        jinjiJiaContainer.setOnClickListener(this);
        gongwangDingweiJianContainer.setOnClickListener(this);
        gongwangDingweiJiaContainer.setOnClickListener(this);
        gongwangZujiJianContainer.setOnClickListener(this);
        gongwangZujiJiaContainer.setOnClickListener(this);
        gongwangJinjiJianContainer.setOnClickListener(this);
        gongwangJinjiJianContainer.setOnClickListener(this);
        gongwangJinjiJiaContainer.setOnClickListener(this);
        dingWeiEditPersonNum = findViewById(R.id.dingwei_edit_person_num);
        zuJiEditPersonNum = findViewById(R.id.zuji_edit_person_num);
        jinJiEditPersonNum = findViewById(R.id.jinji_edit_person_num);
        gongWangDingWeiEditPersonNum = findViewById(R.id.gongwang_dingwei_edit_person_num);
        gongWangZuJiEditPersonNum = findViewById(R.id.gongwang_zuji_edit_person_num);
        gongWangJinjiEditPersonNum = findViewById(R.id.gongwang_jinji_edit_person_num);
    }

    /**
     * Needs a connected device; without device info it shows a toast and sends nothing.
     */
    private void setParam() {
        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() == null) {
            NToast.shortToast(this, "请链接设备后在进行操作");
            return;
        }
        // Radix-10 byte parsing accepts only -128 to 127. Empty, non-numeric or larger input
        // throws NumberFormatException, which onClick catches, so no frame is sent. Values reached
        // with the plus buttons stay within 100.
        byte beiDouDingWei = Byte.parseByte(dingWeiEditPersonNum.getText() + "", 10);
        byte beiDouZuJi = Byte.parseByte(zuJiEditPersonNum.getText() + "", 10);
        byte beiDouJinJi = Byte.parseByte(jinJiEditPersonNum.getText() + "", 10);
        byte gongWangDingWei = Byte.parseByte(gongWangDingWeiEditPersonNum.getText() + "", 10);
        byte gongWangZuJi = Byte.parseByte(gongWangZuJiEditPersonNum.getText() + "", 10);
        byte gongWangJinJi = Byte.parseByte(gongWangJinjiEditPersonNum.getText() + "", 10);
        // 帧头 "$A3" + 指令 + 数据 + 异或校验
        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("")) {
            byte cmd = Byte.parseByte("8", 10);
            // The last byte comes from CmdUtils.getXor over the same header, command and data
            // bytes, so any change to the data must be mirrored in both arrays.
            byte[] bytes = {36, 65, 51, cmd, beiDouDingWei, beiDouZuJi, beiDouJinJi,
                    CmdUtils.getXor(new byte[]{36, 65, 51, cmd, beiDouDingWei, beiDouZuJi, beiDouJinJi})};
            StartBlueToothManager.getInstance().sendBytes(bytes);
        } else if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("")) {
            // Command 11 carries all six counts, giving an 11-byte frame with the check byte last.
            byte cmd = Byte.parseByte("11", 10);
            byte[] bytes = {36, 65, 51, cmd, beiDouDingWei, beiDouZuJi, beiDouJinJi, gongWangDingWei, gongWangZuJi, gongWangJinJi,
                    CmdUtils.getXor(new byte[]{36, 65, 51, cmd, beiDouDingWei, beiDouZuJi, beiDouJinJi, gongWangDingWei,
                            gongWangZuJi, gongWangJinJi})};
            StartBlueToothManager.getInstance().sendBytes(bytes);
        }

    }

    /**
     * Any NumberFormatException, such as an empty field, abandons the whole click, so the field
     * and the terminal stay unchanged.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_setting:
                    // Set before sending so that the reply handler in receive shows the toast once
                    // the terminal answers.
                    isSetting = true;
                    setParam();
                    break;
                case R.id.dingwei_jian_container:
                    // Locals declared in one case stay in scope for later cases of the switch,
                    // which is why later branches assign dingweiNum, zuNum and jinjiNum without
                    // redeclaring them.
                    int dingweiNum = Integer.parseInt(dingWeiEditPersonNum.getText().toString());
                    // Floors at 0: a field holding 0 stays 0, and a typed negative value is reset
                    // to 0.
                    if (dingweiNum > 0) {
                        dingweiNum--;
                    } else {
                        dingweiNum = 0;
                    }
                    dingWeiEditPersonNum.setText(dingweiNum + "");
                    break;
                case R.id.dingwei_jia_container:
                    dingweiNum = Integer.parseInt(dingWeiEditPersonNum.getText().toString());
                    // Caps at 100: at 100 only a toast is shown and the field is untouched. A
                    // typed value above 100 is not lowered here.
                    if (dingweiNum + 1 > 100) {
                        NToast.shortToast(this, "");
                    } else {
                        dingweiNum++;
                        dingWeiEditPersonNum.setText(dingweiNum + "");
                    }
                    break;
                case R.id.zuji_jian_container:
                    int zuNum = Integer.parseInt(zuJiEditPersonNum.getText().toString());
                    if (zuNum > 0) {
                        zuNum--;
                    } else {
                        zuNum = 0;
                    }
                    zuJiEditPersonNum.setText(zuNum + "");
                    break;
                case R.id.zuji_jia_container:
                    zuNum = Integer.parseInt(zuJiEditPersonNum.getText().toString());
                    if (zuNum + 1 > 100) {
                        NToast.shortToast(this, "");
                    } else {
                        zuNum++;
                        zuJiEditPersonNum.setText(zuNum + "");
                    }

                    break;
                case R.id.jinji_jian_container:
                    int jinjiNum = Integer.parseInt(jinJiEditPersonNum.getText().toString());
                    if (jinjiNum > 0) {
                        jinjiNum--;
                    } else {
                        jinjiNum = 0;
                    }
                    jinJiEditPersonNum.setText(jinjiNum + "");
                    break;
                case R.id.jinji_jia_container:
                    jinjiNum = Integer.parseInt(jinJiEditPersonNum.getText().toString());
                    if (jinjiNum + 1 > 100) {
                        NToast.shortToast(this, "");
                    } else {
                        jinjiNum++;
                        jinJiEditPersonNum.setText(jinjiNum + "");
                    }

                    break;
                case R.id.gongwang_dingwei_jian_container:
                    // The public-network minus and plus rows follow the same floor-at-0 and
                    // cap-at-100 rules as the Beidou rows above.
                    dingweiNum = Integer.parseInt(gongWangDingWeiEditPersonNum.getText().toString());
                    if (dingweiNum > 0) {
                        dingweiNum--;
                    } else {
                        dingweiNum = 0;
                    }
                    gongWangDingWeiEditPersonNum.setText(dingweiNum + "");
                    break;
                case R.id.gongwang_dingwei_jia_container:
                    dingweiNum = Integer.parseInt(gongWangDingWeiEditPersonNum.getText().toString());
                    if (dingweiNum + 1 > 100) {
                        NToast.shortToast(this, "");
                    } else {
                        dingweiNum++;
                        gongWangDingWeiEditPersonNum.setText(dingweiNum + "");
                    }

                    break;
                case R.id.gongwang_zuji_jian_container:
                    zuNum = Integer.parseInt(gongWangZuJiEditPersonNum.getText().toString());
                    if (zuNum > 0) {
                        zuNum--;
                    } else {
                        zuNum = 0;
                    }
                    gongWangZuJiEditPersonNum.setText(zuNum + "");

                    break;
                case R.id.gongwang_zuji_jia_container:
                    zuNum = Integer.parseInt(gongWangZuJiEditPersonNum.getText().toString());
                    if (zuNum + 1 > 100) {
                        NToast.shortToast(this, "");
                    } else {
                        zuNum++;
                        gongWangZuJiEditPersonNum.setText(zuNum + "");
                    }

                    break;
                case R.id.gongwang_jinji_jian_container:
                    jinjiNum = Integer.parseInt(gongWangJinjiEditPersonNum.getText().toString());
                    if (jinjiNum > 0) {
                        jinjiNum--;
                    } else {
                        jinjiNum = 0;
                    }
                    gongWangJinjiEditPersonNum.setText(jinjiNum + "");
                    break;
                case R.id.gongwang_jinji_jia_container:
                    jinjiNum = Integer.parseInt(gongWangJinjiEditPersonNum.getText().toString());
                    if (jinjiNum + 1 > 100) {
                        NToast.shortToast(this, "");
                    } else {
                        jinjiNum++;
                        gongWangJinjiEditPersonNum.setText(jinjiNum + "");
                    }
                    break;
            }
        } catch (NumberFormatException e) {
            // 输入为空或超出范围时不处理
            e.printStackTrace();
        }
    }

    @Override
    public void receive(byte[] bytes) {
        // Bytes 1 and 2 form a two-character code; only the matching code is processed, and other
        // frames are ignored. The frame needs at least 7 bytes for the Beidou counts at indexes 4
        // to 6.
        String linkCode = new String(new byte[]{bytes[1], bytes[2]});
        if ("".equals(linkCode)) {
            int beidouDingwei = bytes[4] & 0xff;
            int beidouZuJi = bytes[5] & 0xff;
            int beidouJinji = bytes[6] & 0xff;
            int gongwangDingwei = 0;
            int gongwangZuJi = 0;
            int gongwangJinji = 0;
            // An 8-byte reply carries only the Beidou counts, so the public-network counts stay 0.
            // Longer frames must reach index 9.
            if (bytes.length > 8) {
                gongwangDingwei = bytes[7] & 0xff;
                gongwangZuJi = bytes[8] & 0xff;
                gongwangJinji = bytes[9] & 0xff;
            }

            // The first reply inserts a new row with save; later replies rewrite the same object
            // with update. Counts are stored as decimal strings, such as "30".
            if (null == pinLvParam) {
                /**
                 * 没有查到就new,并添加
                 */
                pinLvParam = new PinLvParam();
                pinLvParam.setBeiDouDingWei(beidouDingwei + "");
                pinLvParam.setBeiDouZuJi(beidouZuJi + "");
                pinLvParam.setBeiDouJinJi(beidouJinji + "");

                pinLvParam.setGongWangDingWei(gongwangDingwei + "");
                pinLvParam.setGongWangZuJi(gongwangZuJi + "");
                pinLvParam.setGongWangJinJi(gongwangJinji + "");
                SugarRecord.save(pinLvParam);

            } else {
                pinLvParam.setBeiDouDingWei(beidouDingwei + "");
                pinLvParam.setBeiDouZuJi(beidouZuJi + "");
                pinLvParam.setBeiDouJinJi(beidouJinji + "");

                pinLvParam.setGongWangDingWei(gongwangDingwei + "");
                pinLvParam.setGongWangZuJi(gongwangZuJi + "");
                pinLvParam.setGongWangJinJi(gongwangJinji + "");
                SugarRecord.update(pinLvParam);
            }


            // The database write above happens on the thread that called receive; only the toast
            // and field refresh are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast appears only for a reply that follows a setting click, and the
                    // flag is cleared so later replies stay silent.
                    if (isSetting) {
                        NToast.shortToast(WorkFrequencyActivity.this, "");
                        isSetting = false;
                    }
                    // Rewrites all six edit fields from pinLvParam, replacing any unsent edits
                    // with the values the terminal reported.
                    initData();
                }
            });

        }
    }
}

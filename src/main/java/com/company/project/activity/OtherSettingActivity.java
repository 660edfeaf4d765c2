/*
 * Shows and edits a device's channel, work mode and a numeric count, and sends them over Bluetooth
 * through StartBlueToothManager. onCreate reads the stored device info and highlights the matching
 * choices. Clicks update the two selection fields and the count field. btn_setting sends three
 * short frames one after another. Replies come back through receive(), which matches two bytes of
 * the frame, writes the confirmed values into the shared BlueToothDeviceInfo, then closes the
 * LoadDialog opened by the click.
 */
package com.company.project.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.StartBlueToothManager;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.CmdUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

/**
 * Description:其他设置 简单设置
 */
public class OtherSettingActivity extends BaseActivity implements View.OnClickListener ,StartBlueToothManager.ReceiveCallBack{

    /**
     * Holds the count as decimal text. The plus and minus containers keep it within 0..100, and
     * btn_setting parses it into one signed byte.
     */
    private EditText editTextNum;
    private LinearLayout jianContainer;
    private LinearLayout jiaContainer;
    private TextView textZidong;
    private TextView textBeidou;
    private TextView textGongwang;
    private TextView textTouchuan;
    private TextView textZhengchang;
    private Button btnSetting;
    private Button btnZiJian;
    private Button btnReset;
    /**
     * Channel code sent by btn_setting: 0 for textZidong, 1 for textBeidou, 2 for textGongwang. It
     * stays 0 until onCreate or a click changes it.
     */
    private int selectedXinDao = 0;
    /**
     * Work-mode code sent by btn_setting: 0 for textTouchuan, 1 for textZhengchang.
     */
    private int selectedWorkMode = 0;
    /**
     * This drawable and the next one, with the two colours, are loaded in onCreate before any
     * setSelected call uses them; that order must be kept.
     */
    private Drawable normalDrawale;
    private Drawable slectedDrawable;
    private int normalTextColor;
    private int selectedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting);
        normalDrawale = getResources().getDrawable(R.drawable.sos_normal_bg);
        slectedDrawable = getResources().getDrawable(R.drawable.sos_bg_selected);
        normalTextColor = getResources().getColor(R.color.text_home_normal);
        selectedColor = getResources().getColor(R.color.white);
        setTitle("");
        initView();
        // Registers this activity with the manager, so that device replies reach receive().
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);
        // With no device info, nothing is highlighted and both selection fields keep their default
        // of 0.
        if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo()!=null){
            if( StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getXinDao()==1){
                setSelectedXinDao(textBeidou);
            }else if( StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getXinDao()==2){
                setSelectedXinDao(textGongwang);
            }else if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getXinDao()==0){
                setSelectedXinDao(textZidong);
            }
            // The stored code is copied even when it matched none of the three views, so
            // btn_setting sends it back unchanged.
            selectedXinDao =StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getXinDao();
            if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getWorkMode()==0){
                setSelectedWorkMode(textTouchuan);
            }else  if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getWorkMode()==1){
                setSelectedWorkMode(textZhengchang);
            }
            selectedWorkMode =StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getWorkMode();
        }
    }

    private void initView() {
        jianContainer = (LinearLayout) findViewById(R.id.jian_container);
        jiaContainer = (LinearLayout) findViewById(R.id.jia_container);
        textZidong = (TextView) findViewById(R.id.text_zidong);
        textBeidou = (TextView) findViewById(R.id.text_beidou);
        textGongwang = (TextView) findViewById(R.id.text_gongwang);
        textTouchuan = (TextView) findViewById(R.id.text_touchuan);
        textZhengchang = (TextView) findViewById(R.id.text_zhengchang);
        btnSetting = (Button) findViewById(R.id.btn_setting);
        btnZiJian = (Button) findViewById(R.id.btn_zijian);
        btnReset = (Button) findViewById(R.id.btn_reset);
        btnSetting.setOnClickListener(this);
        btnZiJian.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        textZidong.setOnClickListener(this);
        textBeidou.setOnClickListener(this);
        textGongwang.setOnClickListener(this);
        textTouchuan.setOnClickListener(this);
        textZhengchang.setOnClickListener(this);
        jianContainer.setOnClickListener(this);
        jiaContainer.setOnClickListener(this);
        editTextNum = (EditText) findViewById(R.id.edit_person_num);
    }

    private void initSetting() {

    }

    /**
     * Resets all three channel views, so that setSelectedXinDao leaves exactly one of them
     * highlighted.
     */
    private void setNormalXinDao(){
        textZidong.setTextColor(normalTextColor);
        textBeidou.setTextColor(normalTextColor);
        textGongwang.setTextColor(normalTextColor);
        textZidong.setBackground( normalDrawale);
        textBeidou.setBackground( normalDrawale);
        textGongwang.setBackground(normalDrawale);
    }
    private void setSelectedXinDao(TextView textSelected){
        setNormalXinDao();
        textSelected.setTextColor(selectedColor);
        textSelected.setBackground(slectedDrawable);
    }
    /**
     * Resets both work-mode views, so that setSelectedWorkMode leaves exactly one highlighted.
     */
    private void setNormalWorkMode(){
        textTouchuan.setTextColor(normalTextColor);
        textZhengchang.setTextColor(normalTextColor);
        textTouchuan.setBackground( normalDrawale);
        textZhengchang.setBackground( normalDrawale);

    }
    private void setSelectedWorkMode(TextView textSelected){
        setNormalWorkMode();
        textSelected.setTextColor(selectedColor);
        textSelected.setBackground(slectedDrawable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Sends the work-mode frame at once, the channel frame after 500 ms and the count
            // frame after 1000 ms. Each Handler is created on the main thread, so the delayed
            // sends run on its looper.
            case R.id.btn_setting:
                LoadDialog.show(this);
                // Each frame is four fixed header bytes, one value byte, and then the byte that
                // CmdUtils.getXor returns over those first five. For example, selectedWorkMode 1
                // becomes the value byte 1.
                byte workModeXor = CmdUtils.getXor(new byte[]{0x24,0x41,0x47,0x06,Byte.parseByte(""+selectedWorkMode,10)});
                byte[] workModeCmd =new byte[]{0x24,0x41,0x47,0x06,Byte.parseByte(""+selectedWorkMode,10),workModeXor};
                StartBlueToothManager.getInstance().sendBytes(workModeCmd);

                byte xinDaoXor = CmdUtils.getXor(new byte[]{0x24,0x41,0x48,0x06,Byte.parseByte(""+selectedXinDao,10)});
                final byte[] xinDaoCmd =new byte[]{0x24,0x41,0x48,0x06,Byte.parseByte(""+selectedXinDao,10),xinDaoXor};
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartBlueToothManager.getInstance().sendBytes(xinDaoCmd);
                    }
                }, 500);


                final byte[] numCmd;
                // Byte.parseByte rejects empty or non-numeric text and anything above 127, so a
                // count of 100 parses but 128 does not.
                try {
                    byte numXor = CmdUtils.getXor(new byte[]{0x24,0x41,0x46,0x06,Byte.parseByte(editTextNum.getText().toString(),10)});
                    numCmd =new byte[]{0x24,0x41,0x46,0x06,Byte.parseByte(editTextNum.getText().toString(),10),numXor};
                } catch (NumberFormatException e) {
                    LoadDialog.dismiss(this);
                    return;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartBlueToothManager.getInstance().sendBytes(numCmd);
                    }
                }, 1000);
                break;
            case R.id.btn_zijian:
                LoadDialog.show(this);
                // Self-check and reset send the byte arrays built here and leave the dialog open
                // until receive() handles a reply.
                byte[] selfCheck = new byte[]{};
                StartBlueToothManager.getInstance().sendBytes(selfCheck);
                break;
            case R.id.btn_reset:
                LoadDialog.show(this);
                byte[] reset = new byte[]{};
                StartBlueToothManager.getInstance().sendBytes(reset);
                break;
            // Minus button: unparsable text leaves the field untouched.
            case R.id.jian_container:
                int curNum;
                try {
                    curNum = Integer.parseInt(editTextNum.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                int num =0;
                // Never goes below 0. For example, 5 becomes 4, 0 stays 0, and a typed -3 becomes
                // 0.
                if(curNum>0){
                     num = Integer.parseInt(editTextNum.getText().toString())-1;
                }
                editTextNum.setText(""+num);
                break;
            case R.id.jia_container:
                int addNum;
                try {
                    addNum = Integer.parseInt(editTextNum.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Plus button caps the count at 100. For example, 99 becomes 100, while 100 shows
                // a toast and stays 100.
                if(addNum+1>100){
                    NToast.shortToast(OtherSettingActivity.this, "");
                    return ;
                }
                editTextNum.setText(""+(Integer.parseInt(editTextNum.getText().toString())+1));
                break;
            // These codes must match the mapping in onCreate, so that a reopened screen highlights
            // what was last confirmed.
            case R.id.text_zidong:
                setSelectedXinDao(textZidong);
                selectedXinDao = 0;
                break;
            case R.id.text_beidou:
                setSelectedXinDao(textBeidou);
                selectedXinDao = 1;
                break;
            case R.id.text_gongwang:
                setSelectedXinDao(textGongwang);
                selectedXinDao = 2;
                break;
            case R.id.text_touchuan:
                setSelectedWorkMode(textTouchuan);
                selectedWorkMode = 0;
                break;
            case R.id.text_zhengchang:
                setSelectedWorkMode(textZhengchang);
                selectedWorkMode = 1;
                break;
        }
    }

    @Override
    public void receive(byte[] data) {

        // The reply kind comes from bytes 1 and 2 of the frame, turned into a string by
        // ByteHexStrUtils.
        String cmdType = ByteHexStrUtils.getStringForBytes(new byte[]{  data[1],data[2]});

        String text = "";
        // Each matched branch shows its own toast. All of them except the last also store the
        // confirmed value in the shared device info, and that value is read from the current
        // screen state when the reply arrives.
        if("".equals(cmdType)){
            text = "心跳频率设置成功";
            NToast.shortToast(this, "心跳频率设置成功");
            // Re-parses the count field at reply time. If the user edited it after pressing
            // btn_setting, the stored value follows the edit.
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setGSM(Integer.parseInt(editTextNum.getText().toString()));
        }else if("".equals(cmdType)){
            text = "工作模式设置成功";
            NToast.shortToast(this, "工作模式设置成功");
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWorkMode(selectedWorkMode);
        }else if("".equals(cmdType)){
            text = "信道配置设置成功";
            NToast.shortToast(this, "信道配置设置成功");
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setXinDao(selectedXinDao);
        }else if("".equals(cmdType)){
            text = "一键自检成功";
            NToast.shortToast(this, "一键自检成功");
        }else if("".equals(cmdType)){
            text = "一键重启成功";
        }

        // Copied into a local that is never reassigned, so the anonymous Runnable can capture it.
        // It stays empty when no branch matched.
        String finalText = text;

        // Posts the dismissal of the dialog from btn_setting, btn_zijian or btn_reset, plus a
        // second toast, to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadDialog.dismiss(OtherSettingActivity.this);
                NToast.shortToast(OtherSettingActivity.this, finalText);
            }
        });

    }
}

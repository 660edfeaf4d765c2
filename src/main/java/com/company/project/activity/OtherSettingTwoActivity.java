/*
 * Edits a device's multi-function choice (four radio buttons), two switches and a command card
 * number, and exchanges them with the device over Bluetooth. onCreate fills the controls from the
 * shared BlueToothDeviceInfo and sends an initial frame. The two buttons go through sendCmd: type
 * 1 builds an 11-byte setting frame, and type 2 resends the initial frame. receive() closes the
 * dialog, then either shows a status summary or decodes the settings bytes back into the device
 * info and the controls.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.clj.fastble.utils.HexUtil;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.BlueToothDeviceInfo;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.CmdUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * Description:其他设置
 */
public class OtherSettingTwoActivity extends BaseActivity implements View.OnClickListener, StartBlueToothManager.ReceiveCallBack {

    private SwitchButton switchItemFengMing;
    private SwitchButton switchItemBaoShan;
    private RadioGroup radioRg;
    private RadioButton radioZhibei;
    private RadioButton radioYoulin;
    private RadioButton radioZuijinMubiaodian;
    private RadioButton radioShoudiantong;
    /**
     * Set by btn_setting and cleared by the next settings reply. It makes the confirmation toast
     * appear only after a setting was sent, not after the reply to onCreate's frame.
     */
    private boolean isSetting =false;
    /**
     * The command card number, shown and typed as a decimal string. sendCmd turns it into three
     * bytes and receive() turns them back.
     */
    private EditText edit_card_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting_two);
        setTitle("");
        radioRg=findViewById(R.id.radio_rg);
        switchItemFengMing=findViewById(R.id.switch_item_feng_ming);
        switchItemBaoShan=findViewById(R.id.switch_item_bao_shan);
        radioZhibei=findViewById(R.id.radio_zhibei);
        radioYoulin=findViewById(R.id.radio_youlin);
        radioZuijinMubiaodian=findViewById(R.id.radio_zuijin_mubiaodian);
        radioShoudiantong=findViewById(R.id.radio_shoudiantong);
        edit_card_num=findViewById(R.id.edit_card_num);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_zijian).setOnClickListener(this);

        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);
        BlueToothDeviceInfo deviceInfo=StartBlueToothManager.getInstance().getBlueToothDeviceInfo();
        // Without device info the controls keep their layout defaults and no initial frame is
        // sent.
        if (deviceInfo!=null){
            switchItemFengMing.setChecked(deviceInfo.getFengmingQi()==1);
            switchItemBaoShan.setChecked(deviceInfo.getBaoshandeng()==1);
            if (deviceInfo.getDuoGongNengJian()==1){
                radioRg.check(R.id.radio_zhibei);
            }else if (deviceInfo.getDuoGongNengJian()==2){
                radioRg.check(R.id.radio_youlin);
            }else if (deviceInfo.getDuoGongNengJian()==3){
                radioRg.check(R.id.radio_zuijin_mubiaodian);
            }else if (deviceInfo.getDuoGongNengJian()==4){
                radioRg.check(R.id.radio_shoudiantong);
            }
            edit_card_num.setText(deviceInfo.getCommandCardNumber());
            // Sends the same frame that sendCmd(2) sends.
            byte[] cmd_zx={};
            StartBlueToothManager.getInstance().sendBytes(cmd_zx);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_setting:
                isSetting =true;
                sendCmd(1);
                break;
            case R.id.btn_zijian:
                sendCmd(2);
                break;
        }
    }

    /**
     * cmdType 1 sends the settings and cmdType 2 resends cmd_zx. Any other value leaves the dialog
     * open with nothing sent.
     */
    public void sendCmd(int cmdType){
        LoadDialog.show(this);
        if (cmdType==1){
            // radio_zhibei becomes 1, radio_youlin 2, radio_zuijin_mubiaodian 3 and
            // radio_shoudiantong 4. With none checked the code is 0. This is the same mapping that
            // onCreate and receive use.
            int checkedRadioId=radioRg.getCheckedRadioButtonId();
            int duoGongNeng=0;
            if (checkedRadioId==R.id.radio_zhibei){
                duoGongNeng=1;
            }else if (checkedRadioId==R.id.radio_youlin){
                duoGongNeng=2;
            }else if (checkedRadioId==R.id.radio_zuijin_mubiaodian){
                duoGongNeng=3;
            }else if (checkedRadioId==R.id.radio_shoudiantong){
                duoGongNeng=4;
            }
            byte cmdDuoGong=Byte.parseByte(duoGongNeng+"",10);
            byte cmdFengming=Byte.parseByte((switchItemFengMing.isChecked())?"":"",16);
            byte cmdBaoshan=Byte.parseByte((switchItemBaoShan.isChecked())?"":"",16);
            byte[] szJh ;
            try{
                // The decimal card number becomes hex text before HexUtil.hexStringToBytes. For
                // example, 1193046 becomes "123456" and then the bytes 0x12, 0x34, 0x56.
                String sj=Long.toHexString(Long.parseLong(edit_card_num.getText().toString()));
                int len =sj.length();
                if (len <6){
                    for (int i = 0; i < 6-len; i++) {
                        sj=""+sj;
                    }
                }
                szJh=HexUtil.hexStringToBytes(sj);
                // At least three bytes are required, and only the first three go into the frame.
                // Empty or non-numeric input throws and is caught below with the same toast.
                if (szJh.length<3){
                    NToast.shortToast(OtherSettingTwoActivity.this, "指挥机卡号出错！");
                    LoadDialog.dismiss(OtherSettingTwoActivity.this);
                    return;
                }
            }catch (Exception e){
                NToast.shortToast(OtherSettingTwoActivity.this, "指挥机卡号出错！");
                LoadDialog.dismiss(OtherSettingTwoActivity.this);
                return;
            }
            // Layout: four header bytes, the multi-function code, the two switch bytes and three
            // card bytes. The eleventh byte is what CmdUtils.getXor returns over these ten.
            byte[] arr = new byte[]{0x24,0x41,0x34,0x0b,cmdDuoGong,cmdFengming,cmdBaoshan,szJh[0],szJh[1],szJh[2]};
            byte xor = CmdUtils.getXor(arr);
            byte[] cmd =new byte[]{0x24,0x41,0x34,0x0b,cmdDuoGong,cmdFengming,cmdBaoshan,szJh[0],szJh[1],szJh[2],xor};
            StartBlueToothManager.getInstance().sendBytes(cmd);
            NToast.shortToast(OtherSettingTwoActivity.this, "设置命令已发出,请稍后");
        }else if (cmdType==2){
            byte[] cmd_zx={};
            StartBlueToothManager.getInstance().sendBytes(cmd_zx);
            NToast.shortToast(OtherSettingTwoActivity.this, "自检命令已发出,请稍后");
        }
    }

    @Override
    public void receive(byte[] data) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadDialog.dismiss(OtherSettingTwoActivity.this);
                }
            });
            // Bytes 1 and 2 choose the branch. The dialog dismissal above is queued for every
            // reply, whichever branch is taken.
            String cmdType = ByteHexStrUtils.getStringForBytes(new byte[]{  data[1],data[2]});
            // Status reply: bytes 4 to 11 each turn into one status line chosen by whether the
            // byte is zero, and all the lines are joined into one long toast.
            if("".equals(cmdType)){
                String t1=((data[4]&0xff)==0)?"":"";
                String t2=((data[5]&0xff)==0)?"":"";
                String t3=((data[6]&0xff)==0)?"":"";
                String t4=((data[7]&0xff)==0)?"":"";
                String t5=((data[8]&0xff)==0)?"":"";
                String t6=((data[9]&0xff)==0)?"":"";
                String t7=((data[10]&0xff)==0)?"大气压传感器工作状态:正常\n":"大气压传感器工作状态:异常\n";
                String t8=((data[11]&0xff)==0)?"电子罗盘工作状态:正常":"电子罗盘工作状态:异常";
                int t9=data[12]&0xff;
                NToast.longToast(this,t1+t2+t3+t4+t5+t6+t7+t8);
            }else if("".equals(cmdType)){
                if(isSetting){
                    NToast.shortToast(mContext,"");
                    isSetting=false;
                }
                radioRg.getCheckedRadioButtonId();
                // Settings reply: bytes 4, 5 and 6 hold the multi-function code and the two switch
                // states, in the order sendCmd wrote them.
                int duoGongNengJian=data[4]&0xff;//设备
                int fengMingQi=data[5]&0xff;
                int baoShanDeng=data[6]&0xff;
                String sCardNumber="";
                // The card bytes are read only from frames longer than ten bytes; shorter frames
                // leave the card number empty.
                if (data.length>10){
                    sCardNumber = HexUtil.formatHexString(new byte[]{data[7], data[8], data[9]});
                }
                final BlueToothDeviceInfo deviceInfo=StartBlueToothManager.getInstance().getBlueToothDeviceInfo();
                String cardNumberStr = "";
                // Reverses sendCmd's encoding. For example, bytes 0x12, 0x34, 0x56 give the hex
                // text "123456", which parses back to 1193046.
                if (!TextUtils.isEmpty(sCardNumber)){
                    cardNumberStr = Long.parseLong(sCardNumber,16) + "";
                }
                final String number = cardNumberStr;
                if (deviceInfo!=null){
                    deviceInfo.setDuoGongNengJian(duoGongNengJian);
                    deviceInfo.setFengmingQi(fengMingQi);
                    deviceInfo.setBaoshandeng(baoShanDeng);
                    deviceInfo.setCommandCardNumber(number);
                }
                // The controls are refreshed on the UI thread from the updated device info, and
                // any exception inside this block is ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switchItemFengMing.setChecked(deviceInfo.getFengmingQi()==1);
                            switchItemBaoShan.setChecked(deviceInfo.getBaoshandeng()==1);
                            if (deviceInfo.getDuoGongNengJian()==1){
                                radioRg.check(R.id.radio_zhibei);
                            }else if (deviceInfo.getDuoGongNengJian()==2){
                                radioRg.check(R.id.radio_youlin);
                            }else if (deviceInfo.getDuoGongNengJian()==3){
                                radioRg.check(R.id.radio_zuijin_mubiaodian);
                            }else if (deviceInfo.getDuoGongNengJian()==4){
                                radioRg.check(R.id.radio_shoudiantong);
                            }
                            edit_card_num.setText(number);
                        }catch (Exception e){

                        }
                    }
                });
            }
        }catch (Exception e){
            // Any other exception during decoding, such as an index past the end of a short frame,
            // ends in this toast.
            NToast.shortToast(mContext,"");
        }
    }
}

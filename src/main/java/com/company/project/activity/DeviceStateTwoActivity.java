/*
 * Shows the state of a connected Bluetooth device beside a compass needle, polling the device once
 * a minute. onCreate registers this activity as the StartBlueToothManager receive callback and
 * shows version and card number when device info exists. It also registers for magnetic and
 * accelerometer events and posts the first poll message. The handler then runs search() and
 * reposts itself every 60 seconds until onDestroy removes it. receive() accepts one reply type and
 * decodes beam values, a frequency label, battery, a multifunction value and working state from
 * fixed byte offsets on the UI thread, while onSensorChanged turns the latest sensor pair into an
 * azimuth that rotates the needle.
 */
package com.company.project.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.BlueToothDeviceInfo;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.SatelliteBeamView;

public class DeviceStateTwoActivity extends BaseActivity implements StartBlueToothManager.ReceiveCallBack,View.OnClickListener, SensorEventListener {
    //卫星波束
    private SatelliteBeamView satelliteBeamView;
    private TextView textDeviceVersion;
    private TextView textBeidouKahao;
    private TextView textShengyuDianliang;
    private TextView textDuogongneng;
    private TextView textDeviceWorkState;
    private TextView textDuShu;
    //指针
    private ImageView imgZhiZheng;
    private TextView textBeidouShepin;
    private TextView textWeixingBoshu;
    //搜索按钮
    private Button btnSearch;
    private SensorManager sensorManager;//sensor管理器
    // 每分钟查询一次设备状态
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 1) {
                search();
                handler.sendEmptyMessageDelayed(1,60 * 1000);
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing here because the Handler is not subclassed.
            return false;
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_state_two);
        setTitle("");
        initView();
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);
        //显示软件版本号
        BlueToothDeviceInfo info = StartBlueToothManager.getInstance().getBlueToothDeviceInfo();
        // Version and card number are set only when the manager already holds device info;
        // otherwise those fields keep their layout text.
        if(info != null){
            textDeviceVersion.setText("" + info.getSoftwareVersion());
            //显示北斗卡号
            textBeidouKahao.setText("" + info.getUserCardNum());
        }
        //获取传感器管理
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        Sensor magneticSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);//磁场传感器
        Sensor accelerometerSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//加速度传感器方法
        //注册给定传感器监听
        sensorManager.registerListener(this, magneticSensor,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, accelerometerSensor,
                SensorManager.SENSOR_DELAY_GAME);
        // Starts polling at once: the handler runs the first query and schedules the next.
        handler.sendEmptyMessage(1);
    }
    private void initView() {
        imgZhiZheng = (ImageView) findViewById(R.id.img_zhizheng);
        textDuShu = (TextView) findViewById(R.id.text_du_shu);
        satelliteBeamView = (SatelliteBeamView) findViewById(R.id.satellite_view);
        textDeviceVersion = (TextView) findViewById(R.id.text_device_version);
        textBeidouKahao = (TextView) findViewById(R.id.text_beidou_kahao);
        textShengyuDianliang = (TextView) findViewById(R.id.text_shengyu_dianliang);
        textDuogongneng = (TextView) findViewById(R.id.text_duogongneng);
        textDeviceWorkState = (TextView) findViewById(R.id.text_device_work_state);
        textBeidouShepin = (TextView) findViewById(R.id.text_beidou_shepin);
        textWeixingBoshu = (TextView) findViewById(R.id.text_weixing_boshu);
        btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the manager's callback so later replies no longer reach this finished activity.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(null);
        if(sensorManager != null){
            sensorManager.unregisterListener(this);
        }
        if(handler != null) {
            // Removing pending what=1 messages ends the one-minute polling chain.
            handler.removeMessages(1);
            handler = null;
        }
    }
    /**
     * 查询设备状态信息
     */
    public void search() {
        // The dialog stays up until receive() accepts a matching reply.
        LoadDialog.show(this);
        byte[] bytes = {};

        StartBlueToothManager.getInstance().sendBytes(bytes);
    }

    @Override
    public void receive(final byte[] bytes) {
        // Bytes 1 and 2 identify the reply; any other command string is ignored before any UI work
        // is posted.
        String cmd = ByteHexStrUtils.getStringForBytes(new byte[]{bytes[1], bytes[2]});
        if(!"".equals(cmd)){
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadDialog.dismiss(DeviceStateTwoActivity.this);
                String beiBeidouShepin = (bytes[4] & 0xff) == 0 ? "" : "" ;
                // 3个字节共24位，每4位为一个波束的值
                float [] f = new float[6];
                // Three bytes become one 24-digit binary string, split into six nibbles for the
                // beam view. Example: 0xAB 0x00 0x0F gives 101010110000000000001111, which splits
                // into 10, 11, 0, 0, 0, 15.
                Long l = Long.parseLong(ByteHexStrUtils.bytesToHexString(new byte[]{bytes[5],bytes[6],bytes[7]}),16);
                String str = Long.toString(l, 2);
                int dec = 24 - str.length();
                for (int i = 0; i < dec; i++) {
                    str = "0"+str;
                }
                f[0] = Integer.valueOf(("0000"+str.substring(0,4)),2);
                f[1] = Integer.valueOf(("0000"+str.substring(4,8)),2);
                f[2] = Integer.valueOf(("0000"+str.substring(8,12)),2);
                f[3] = Integer.valueOf(("0000"+str.substring(12,16)),2);
                f[4] = Integer.valueOf(("0000"+str.substring(16,20)),2);
                f[5] = Integer.valueOf(("0000"+str.substring(20,24)),2);
                satelliteBeamView.setNumArray(f);
                textBeidouShepin.setText(beiBeidouShepin);
                int shengyuDianliang = (bytes[8] & 0xff)  ;

                BlueToothDeviceInfo info = StartBlueToothManager.getInstance().getBlueToothDeviceInfo();
                String status = "";
                // The device info's stored battery level wins; byte 8 is shown only when no info
                // exists.
                if(info != null){
                    textShengyuDianliang.setText(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() + "%");
                }else{
                    textShengyuDianliang.setText(shengyuDianliang + "%");
                }
                // Byte 9 picks a multifunction label for values 1 to 4; any other value shows an
                // empty string.
                int duogongneng = (bytes[9] & 0xff)  ;
                String gongneng = "";
                if(duogongneng == 1) {
                    gongneng = "" ;
                }else if(duogongneng == 2) {
                    gongneng = "" ;
                }else if(duogongneng == 3) {
                    gongneng = "";
                }else if(duogongneng == 4) {
                    gongneng = "" ;
                }
                textDuogongneng.setText(""+gongneng);
                //设备工作状态
                int gznd = (bytes[12]&0xff);
                if(gznd == 0 ) {
                    status = "" + "";
                }else if(gznd == 1) {
                    status = ""+ "";
                }else if(gznd == 2) {
                    status = "" + "";
                }
                textDeviceWorkState.setText(status);
            }
        });
    }

    /**
     * 事件监听处理
     *
     * @param view 按钮对象
     */
    @Override
    public void onClick(View view) {
        // A manual query runs alongside the timed polling and doesn't reset the one-minute timer.
        if (view.getId() == btnSearch.getId()) {
            search();
        }
    }
    /**
     * 保存加速度传感器返回的值
     */
    float[] accelerometerValues = new float[3];
    /**
     * 保存地磁传感器返回的值
     */
    float[] magneticValues = new float[3];
    /**
     * The needle's last animated angle; it starts at 0, so the first change of more than one
     * degree animates from 0.
     */
    private float lastRotateDegree;//上次旋转过地角度
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the reporting sensor's array changes; the other holds zeros until its sensor first
        // reports.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values.clone();// 获取加速度传感器的返回值
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();// 地磁
        }
        float[] R = new float[9];
        float[] values = new float[3];
        /*
        getRotationMatrix函数由加速度与地磁传感器的数据得到R旋转矩阵。
        getOrientation() 函数由上面的R矩阵数据得到手机摆放的方向参数values，一共3个。
         */
        /*
            注： values[0]是方位角，罗盘指向北方时方位角为0；
            values[1]是倾斜角，当手机摆放水平时为0，values[2]是滚动角,当手机摆放水平时为0
         */
        SensorManager.getRotationMatrix(R, null, accelerometerValues,
                magneticValues);
        SensorManager.getOrientation(R, values);
        //经过SensorManager.getOrientation(R, values);得到的values值为弧度
        //转换为角度
        float degreen = (float) Math.toDegrees(values[0]);//values[0]是方位角：罗盘指向北方时方位角为0
        // Negating the azimuth turns the needle against the phone's heading, so an azimuth of 45
        // degrees becomes -45.
        degreen = -degreen;//求的反方向，逆时针取反度数   顺时针
        // Changes of one degree or less are skipped: with a last angle of 20.0, a new 20.9 is
        // ignored, while 21.2 animates and becomes the new last angle.
        if (Math.abs(degreen - lastRotateDegree) > 1) {
            RotateAnimation ra = new RotateAnimation(lastRotateDegree, degreen,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            // Fill-after keeps the needle at the end angle, where the next animation begins.
            ra.setFillAfter(true);
            imgZhiZheng.startAnimation(ra);
            textDuShu.setText(degreen + "");
            lastRotateDegree = degreen;
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

/*
 * Shows the latest weather report, first from the stored LocalWeather row and then from frames
 * sent by the Bluetooth terminal. onCreate binds the views and registers this activity as the
 * Bluetooth manager's receive callback. It also starts a background update of a LOCAL_CONFIG row,
 * then fills the fields from the database. The search button sends a query frame, and replies
 * arrive in receive. receive checks a two-byte code at offsets 1 and 2, acknowledges a weather
 * frame, and decodes bytes 4 to 17 on the UI thread into the date, weather, temperatures, wind,
 * gust, wave height and visibility. Decoded values are only displayed, never saved.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.LocalConfig;
import com.company.project.model.LocalWeather;
import com.orm.SugarRecord;

import java.util.List;

public class WeatherActivity extends BaseActivity implements StartBlueToothManager.ReceiveCallBack, View.OnClickListener {
    private TextView textDate;    //日期
    private TextView textTianQiXianXiang;   //天气现象
    private TextView textMin; //最低温度
    private TextView textMax; //最高温度
    private TextView textFengxiang;   //风向
    private TextView textFengli;//风力
    private TextView textZhenfeng;//阵风
    private TextView textLanggao;//浪高
    private TextView textNengjiandu;//能见度
    /**
     * Its click sends the query frame in onClick; the terminal's answer comes back through
     * receive.
     */
    private Button btnSearch;//查询

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        setTitle("");
        initView();
        // After this, frames the manager hands to this callback reach receive. View changes made
        // there are posted with runOnUiThread.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);

        // The database write runs on its own thread and is not waited for, so it may finish after
        // initData has already filled the views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, "NAME = ?", "天气是否未读");
                // The update is issued only when a row with that name already exists; when none
                // exists nothing is inserted.
                if (localConfigs != null && localConfigs.size() >= 1) {
                    SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", "1", "天气是否未读");
                }
            }
        }).start();

        initData();
    }

    /**
     * SugarRecord.first yields the first stored row or null. On null, every field keeps its layout
     * text until a weather frame arrives.
     */
    private void initData() {
        LocalWeather localWeather = SugarRecord.first(LocalWeather.class);
        if (null != localWeather) {
            textDate.setText(localWeather.getSendDate());
            textFengli.setText(localWeather.getFengli());
            textFengxiang.setText(localWeather.getFengxiang());
            textLanggao.setText(localWeather.getLanggao());
            textMax.setText(localWeather.getZuigaowendu());
            textMin.setText(localWeather.getZuidiwendu());
            textNengjiandu.setText(localWeather.getNengjiandu());
            textTianQiXianXiang.setText(localWeather.getTianQiXiaXiang());
            textZhenfeng.setText(localWeather.getZhenfeng());
        }
    }

    private void initView() {
        textDate = findViewById(R.id.text_date);
        textTianQiXianXiang = findViewById(R.id.text_tian_qi_xian_xiang);
        textMin = findViewById(R.id.text_min);
        textMax = findViewById(R.id.text_max);
        textFengxiang = findViewById(R.id.text_fengxiang);
        textFengli = findViewById(R.id.text_fengli);
        textZhenfeng = findViewById(R.id.text_zhenfeng);
        textLanggao = findViewById(R.id.text_langgao);
        textNengjiandu = findViewById(R.id.text_nengjiandu);
        btnSearch = findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

    }

    @Override
    public void receive(final byte[] bytes) {
        // Reads bytes 1 and 2 as a two-character code using the platform default charset. The
        // frame needs at least 3 bytes, and a weather frame needs 18 (indexes 0 to 17).
        String linkResult = new String(new byte[]{bytes[1], bytes[2]});
        if ("".equals(linkResult)) {
            Toast.makeText(WeatherActivity.this, "收到终端回复,正在等待返回天气信息", Toast.LENGTH_SHORT).show();
        } else if ("".equals(new String(new byte[]{bytes[1], bytes[2]}))) {
            //回复收到
            byte[] reply = {};
            // The acknowledgement is sent before decoding, from the calling thread; only the view
            // updates are moved to the UI thread.
            StartBlueToothManager.getInstance().sendBytes(reply);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //年月日时分秒
                    int year = (bytes[4] & 0xff) + 2000;    //年
                    // Each field is read unsigned with & 0xff, so bytes above 127 stay positive
                    // (0x8C gives 140, not -116).
                    int month = bytes[5] & 0xff;    //月
                    int date = bytes[6] & 0xff;    //日
                    int hour = bytes[7] & 0xff;    //时
                    int minute = bytes[8] & 0xff; //分
                    int seconds = bytes[9] & 0xff;  //秒
                    // Parts are not zero-padded: minute 7 and second 9 appear as ":7:9".
                    String text = year + "-" + month + "-" + date + " " + hour + ":" + minute + ":" + seconds;
                    textDate.setText(text);

                    int tianQiXianXiang = bytes[10] & 0xff; //当前天气现象
                    String xiangStr = "" + tianQiXianXiang;

                    // Codes 0 to 4 are replaced by fixed labels; any other code is shown as its
                    // decimal number.
                    switch (xiangStr) {
                        case "0":
                            xiangStr = "";
                            break;
                        case "1":
                            xiangStr = "";
                            break;
                        case "2":
                            xiangStr = "";
                            break;
                        case "3":
                            xiangStr = "";
                            break;
                        case "4":
                            xiangStr = "";
                            break;
                    }

                    textTianQiXianXiang.setText(xiangStr);


                    //温度最高位为符号位
                    String binStrMin = Integer.toBinaryString(bytes[11] & 0xff);
                    int min = 0;
                    if (binStrMin.length() >= 8 && binStrMin.startsWith("1")) {
                        min = -Integer.valueOf(binStrMin.substring(1, binStrMin.length()), 2);
                    } else {
                        // This branch runs only when the top bit is clear, so the signed byte
                        // already equals the 0 to 127 value.
                        min = bytes[11];
                    }

                    // Same sign-magnitude decoding as the minimum, applied to byte 12.
                    String binStrMax = Integer.toBinaryString(bytes[12] & 0xff);
                    int max = 0;
                    if (binStrMax.length() >= 8 && binStrMax.startsWith("1")) {
                        max = -Integer.valueOf(binStrMax.substring(1, binStrMax.length()), 2);
                    } else {
                        max = bytes[12];
                    }

                    textMin.setText(min + "");
                    textMax.setText(max + "");


                    // Direction codes 1 to 8 each map to a label; any other code, 0 included,
                    // leaves fengxiang at its initial value.
                    int type = (bytes[13] & 0xff); //风向
                    String fengxiang = "";
                    if (1 == type) {
                        fengxiang = "";
                    } else if (2 == type) {
                        fengxiang = "";
                    } else if (3 == type) {
                        fengxiang = "";
                    } else if (4 == type) {
                        fengxiang = "";
                    } else if (5 == type) {
                        fengxiang = "";
                    } else if (6 == type) {
                        fengxiang = "";
                    } else if (7 == type) {
                        fengxiang = "";
                    } else if (8 == type) {
                        fengxiang = "";
                    }

                    textFengxiang.setText(fengxiang);

                    // The wind byte holds two 4-bit values. Padding to eight binary digits lets
                    // the fixed substrings split it: 0x35 gives "00110101", so high is 3 and low
                    // is 5, shown as "5-3".
                    String fengLiStr = Integer.toString(bytes[14] & 0xff, 2);
                    int num = 8 - fengLiStr.length();
                    for (int i = 0; i < num; i++) {
                        fengLiStr = "0" + fengLiStr;
                    }
                    // The leading "0000" does not change the parsed value; each half still ranges
                    // 0 to 15.
                    String fengliHigh = "0000" + fengLiStr.substring(0, 4);
                    String fengliLow = "0000" + fengLiStr.substring(4, 8);

                    int high = Integer.valueOf(fengliHigh, 2);
                    int low = Integer.valueOf(fengliLow, 2);

                    String fengli = "" + low + "-" + high + "";
                    textFengli.setText(fengli);

                    // Gust, wave height and visibility are shown as raw unsigned byte values, 0 to
                    // 255, with no scaling.
                    String zhenfeng = "" + (bytes[15] & 0xff);
                    textZhenfeng.setText(zhenfeng);

                    String langgao = "" + (bytes[16] & 0xff);
                    textLanggao.setText(langgao);

                    String nengjiandu = "" + (bytes[17] & 0xff);
                    textNengjiandu.setText(nengjiandu);


                }
            });

        }

    }

    @Override
    public void onClick(View v) {
        // Compares by id, so only the search button sends; other views passed here do nothing.
        if (v.getId() == btnSearch.getId()) {
            byte[] query = {};
            StartBlueToothManager.getInstance().sendBytes(query);
        }

    }
}

/*
 * Runs a one-to-one text conversation screen that sends short messages through a connected
 * Bluetooth device and shows stored history for one recipient. onCreate reads the recipient number
 * from the intent, resolves it to a LocalContact (or builds a placeholder), and loads the stored
 * SmsMessage rows into the list. A send click encodes the text as GB2312, splits it into 20-byte
 * framed packets in readyBytes, queues a pending SmsMessage in needSaveMessages and writes the
 * packets to the device. The device's asynchronous B7 reply arrives in receive, which matches the
 * pending message by its timestamp string, saves it with a success state, refreshes the
 * newest-message summary and reloads the list. The label on btnBeiDou is shared state: it decides
 * whether the BeiDou number or the mobile number is used to address a message and to look up its
 * summary.
 */
package com.company.project.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.ChatMessageAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.ProjectApplication;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.BestNewMessage;
import com.company.project.model.BlueToothDeviceInfo;
import com.company.project.model.ChatMessage;
import com.company.project.model.SmsMessage;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.AppDateUtils;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.CmdUtils;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.WindowSoftModeAdjustResizeExecutor;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.orm.SugarRecord;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 聊天
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, StartBlueToothManager.ReceiveCallBack, StartBlueToothManager.BleDisConnectedCallBackForChat {
    private final String TAG = ChatActivity.class.getName();
    private RecyclerView recyclerView;
    private LinearLayout containerAdd;
    private ImageView imgAdd;
    private TextView shoujianText;
    private EditText editInfo;
    private ImageView imgSend;
    private Button btnBeiDou;

    private byte[] testNowTime = new byte[6];
    private Boolean isAdd;
    /**
     * Number the conversation is keyed on; taken from the intent and replaced by the picked
     * contact's mobile or BeiDou number in onActivityResult.
     */
    private String phoneNum;
    private String title;
    private long startTime;

    /**
     * Holds at most one recipient in practice: element 0 is read everywhere as the current
     * contact, and onActivityResult clears the list before adding.
     */
    private List<LocalContact> localContacts = new ArrayList<>();
    /**
     * Outgoing messages waiting for device confirmation; receive finds them by comparing their
     * "yyyy-MM-dd HH:mm:ss" datetime with the time echoed in the B7 reply.
     */
    private List<SmsMessage> needSaveMessages = new ArrayList<>();
    // 0---显示联系人界面
    // 1---直接发短信
    private int mode = 0;
    /**
     * Written by the loop in receive and read later by the Runnable it posts, so it must be set
     * before that Runnable is queued.
     */
    private boolean isFailed = true;

    private ChatMessageAdapter chatMessageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        WindowSoftModeAdjustResizeExecutor.assistActivity(this);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        phoneNum = intent.getStringExtra("phoneNum");
        isAdd = intent.getBooleanExtra("isAdd", true);
        mode = intent.getIntExtra("mode", 0);
        // "无" is used as a no-name placeholder, so the raw number is shown as the title instead.
        if ("无".equals(title)) {
            title = phoneNum;
        }
        //当前顶部显示的标题
        setTitle(title);
        containerAdd = (LinearLayout) findViewById(R.id.container_add);
        imgAdd = (ImageView) findViewById(R.id.img_add);
        shoujianText = (TextView) findViewById(R.id.text_addressee);
        editInfo = (EditText) findViewById(R.id.edit_info);
        imgSend = (ImageView) findViewById(R.id.img_send);
        btnBeiDou = (Button) findViewById(R.id.btn_beidou);
        btnBeiDou.setOnClickListener(this);
        imgSend.setOnClickListener(this);
        imgAdd.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no data; loadData fills it through setNewData.
        chatMessageAdapter = new ChatMessageAdapter(R.layout.text_chat_item_layout, null);
        recyclerView.setAdapter(chatMessageAdapter);

        chatMessageAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });
        // isAdd为true --- 显示底部的联系人layout
        if (isAdd) {
            // 需要发送短信 需要选择收件人
            containerAdd.setVisibility(View.VISIBLE);
            // 不需要选择 直接去显示收件箱
            if (mode == 1) {
                containerAdd.setVisibility(View.GONE);
                // A single number can be either a mobile or a BeiDou number, so both columns are
                // searched.
                localContacts = SugarRecord.find(LocalContact.class, "MOBILE = ? or BEI_DOU_HAO = ?", phoneNum, phoneNum);
                if (localContacts.size() == 0) {
                    // The placeholder stores the number as its BeiDou number, which matches the
                    // "北斗" label set at the end of onCreate for mode 1, so readyBytes addresses
                    // that number.
                    LocalContact local = new LocalContact();
                    local.setBeiDouHao(phoneNum);
                    local.setName(phoneNum);
                    local.setLetter("无");
                    localContacts.add(local);
                }
                loadData();
            }
        } else {
            // 跳转  来自短信列表的界面  不需要选择收件人 需要显示收件箱
            containerAdd.setVisibility(View.GONE);
            // 查询数据 刷新页面
            localContacts = SugarRecord.find(LocalContact.class, "MOBILE = ? or BEI_DOU_HAO = ?", phoneNum, phoneNum);
            if (localContacts.size() == 0) {
                // The placeholder here stores the number as a mobile and is named "无", so the
                // check below puts the raw number in the title.
                LocalContact local = new LocalContact();
                local.setMobile(phoneNum);
                local.setBeiDouHao("");
                local.setName("无");
                local.setLetter("无");
                localContacts.add(local);
            }
            if (localContacts.get(0).getName().equals("无")) {
                setTitle("" + phoneNum);
            } else {
                setTitle(localContacts.get(0).getName());
            }
            loadData();
        }
        // Registers this screen for the device's replies and for disconnect events on the shared
        // StartBlueToothManager instance.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);
        StartBlueToothManager.getInstance().setBleDisConnectedCallBackForChatListener(this);
        editInfo.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);// 设置输入框可以添加多行
        editInfo.setGravity(Gravity.TOP);
        editInfo.setSingleLine(false);
        editInfo.setHorizontallyScrolling(false);
        // In mode 1 the addressing mode starts as BeiDou; otherwise the button keeps its layout
        // text.
        if (mode == 1) {
            btnBeiDou.setText("北斗");
        }
    }

    /**
     * Builds three fixed sample messages, two incoming (setMe false) and one outgoing (setMe
     * true), each stamped with the current time.
     */
    private List<ChatMessage> getTestData() {
        List<ChatMessage> chatMessageList = new ArrayList<>();

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setContent("我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到" +
                "了我已经到了我已经到了我已经到了");
        chatMessage.setSendPersonName("陈女士");
        chatMessage.setReceivePersonName("王女士");
        chatMessage.setDatetime(new Date());
        chatMessage.setMe(false);

        ChatMessage chatMessage2 = new ChatMessage();
        chatMessage2.setContent("好");
        chatMessage2.setSendPersonName("王女士");
        chatMessage2.setReceivePersonName("陈女士");
        chatMessage2.setDatetime(new Date());
        chatMessage2.setMe(true);

        ChatMessage chatMessage3 = new ChatMessage();
        chatMessage3.setContent("我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到" +
                "了我已经到了我已经到了我已经到了");
        chatMessage3.setSendPersonName("陈女士");
        chatMessage3.setReceivePersonName("王女士");
        chatMessage3.setDatetime(new Date());
        chatMessage3.setMe(false);

        chatMessageList.add(chatMessage);
        chatMessageList.add(chatMessage2);
        chatMessageList.add(chatMessage3);

        return chatMessageList;
    }

    /**
     * Works out a mobile number pN and a BeiDou number bD for the contact so history sent to
     * either number is shown together. Example: phoneNum equals the contact's mobile and the
     * contact's BeiDou number is set, so pN is phoneNum and bD is that BeiDou number. If phoneNum
     * matches neither, it is treated as the BeiDou number and pN becomes the contact's mobile.
     */
    private void loadData() {
        if (phoneNum != null) {
            // 同时按手机号和北斗号查询短信
            String pN = "";
            String bD = "";
            if (localContacts != null && localContacts.get(0) != null) {
                if (phoneNum.equals(localContacts.get(0).getMobile())) {
                    pN = phoneNum;

                    if (localContacts.get(0).getBeiDouHao() != null) {
                        bD = localContacts.get(0).getBeiDouHao();
                    }
                } else {
                    if (localContacts.get(0).getMobile() != null) {
                        pN = localContacts.get(0).getMobile();
                    }

                    bD = phoneNum;
                }
            }
            // A side with no number stays "", so the query then matches only rows whose PHONE_NUM
            // is empty on that side.
            List<SmsMessage> smsMessageList = SugarRecord.find(SmsMessage.class, "PHONE_NUM = ? or PHONE_NUM = ?", pN, bD);
            chatMessageAdapter.setNewData(smsMessageList);
            if (chatMessageAdapter.getData() != null && chatMessageAdapter.getData().size() > 0) {
                // Scrolls to the last row so the newest message is visible after each reload.
                recyclerView.scrollToPosition(chatMessageAdapter.getData().size() - 1);
            }
        }
    }


    /**
     * 关闭除MainActivity外所有已启动的Activity
     */
    private void testCloseActivity() {

        List<Activity> activitys = ProjectApplication.getActivitiesByApplication(ChatActivity.this.getApplication());
        if (activitys != null) {
            for (Activity activity : activitys) {
                // The exact class is compared, so only instances whose runtime class is
                // MainActivity survive the loop.
                if (activity.getClass() != MainActivity.class) {

                    activity.finish();
                }
            }
        }
    }


    /**
     * Handles three buttons: send builds and writes the packets, add opens contact selection, and
     * the BeiDou button switches the addressing mode between "北斗" and "手机".
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == imgSend.getId()) {
            //发送
            if (localContacts.size() == 0) {
                NToast.shortToast(this, "请选择一个收件人");
                return;
            }
            String contentStr = editInfo.getText().toString();
            if (contentStr == null || contentStr.equals("")) {
                NToast.shortToast(this, "发件内容不能为空");
                return;
            }

            // The 66-byte GB2312 limit keeps a message to at most ceil(66/13) + 1 = 7 packets; a
            // Chinese character takes two bytes, so about 33 of them fit.
            byte[] texts = contentStr.getBytes(Charset.forName("gb2312"));
            if (texts.length > 66) {
                NToast.shortToast(this, "发件内容过长,请减少发送的字符");
                return;
            }
            List<byte[]> byteList;
            try {
                // readyBytes throws NumberFormatException when the chosen number has non-digits.
                // On success it has already appended the pending message to needSaveMessages,
                // before the device check below.
                byteList = readyBytes(texts);
            } catch (Exception e) {
                NToast.longToast(this, "发送数据失败，请检查联系人手机号格式是否为全数字");
                return;
            }

            BlueToothDeviceInfo deviceInfo = StartBlueToothManager.getInstance().getBlueToothDeviceInfo();
            // Sending needs a connected device whose name starts with "X10" or "X12"; any other
            // device is refused here.
            if (!StartBlueToothManager.getInstance().mDeviceConnected || deviceInfo == null
                    || !(deviceInfo.getDeviceName().startsWith("X10") || deviceInfo.getDeviceName().startsWith("X12"))) {
                NToast.shortToast(this, "请链接设备后在进行操作");
                return;
            }
            // The dialog stays up until receive or disConnected dismisses it.
            LoadDialog.show(this, "发送中...");
            // Packets are written in order, each one after a 100 ms pause; a packet is written
            // only if the current device name still starts with "X10" or "X12".
            for (int i = 0; i < byteList.size(); i++) {
                if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X10")) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    StartBlueToothManager.getInstance().sendBytes(byteList.get(i));
                }
                if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X12")) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    StartBlueToothManager.getInstance().sendBytes(byteList.get(i));
                }
            }
        } else if (v.getId() == imgAdd.getId()) {
            //添加
            Intent intent = new Intent(this, SelectContactActivity.class);
            //需要数据传递，用下面方法。
            startActivityForResult(intent, CommConstants.REQUEST_SELECT_CONTACT);
        } else if (v.getId() == btnBeiDou.getId()) {
            // Switching to BeiDou mode needs a recipient whose BeiDou number is not empty.
            if (localContacts.size() == 0) {
                NToast.shortToast(this, "请选择一个收件人");
                return;
            }

            if (TextUtils.isEmpty(localContacts.get(0).getBeiDouHao())) {
                NToast.shortToast(this, "北斗号不能为空");
                return;
            }

            // Any label other than these two is left unchanged, since only "北斗" and "手机" are
            // recognised.
            String beidou = btnBeiDou.getText().toString();
            if ("北斗".equals(beidou)) {
                btnBeiDou.setText("手机");
            } else if ("手机".equals(beidou)) {
                btnBeiDou.setText("北斗");
            }
        }

    }

    /**
     * 准备发送消息的bytes
     */
    private List<byte[]> readyBytes(byte[] data) throws Exception {
        // Packet layout: byte 0 "$", bytes 1–2 "A7", byte 3 packet length, byte 4 packet count,
        // byte 5 1-based sequence number, then a body, and a checksum as the last byte. The first
        // packet's body is message length, six time bytes, a 5-byte number and a message id. Each
        // later packet carries up to 13 text bytes.
        List<byte[]> bytes = new ArrayList<>();
        String frameStart = "$";
        // 首包附带信息，之后每包13字节正文
        int ns = (int) Math.ceil(data.length / 13f) + 1;
        // Example: 30 text bytes give ceil(30/13) + 1 = 4 packets, and 30 % 13 = 4 bytes go into
        // the last one.
        int lastItemSendCount = data.length % 13;
        if (lastItemSendCount == 0) {
            // An exact multiple of 13 fills the last packet; 20 + 7 = 27 is then cut back to 20,
            // which holds a full 13 bytes.
            lastItemSendCount = 20;
        }
        Log.v(TAG, "" + data.length);
        // The two ASCII bytes of "A7" fill bytes 1 and 2 of every packet.
        byte[] os = "A7".getBytes();

        // 上面是准备工作  下面是组合字节数组的操作
        for (int i = 0; i < ns; i++) {
            //为了说明  temp[0] = 36 temp[1] = 65  temp[2] = 55
            byte[] temp;
            if (i != (ns - 1)) {
                temp = new byte[20];
            } else {
                // The last packet is 6 header bytes, the remaining text and 1 checksum byte; for 4
                // leftover bytes that is 11.
                temp = new byte[lastItemSendCount + 7];
            }
            // 每包长度不超过20
            if (temp.length > 20) {
                temp = new byte[20];
            }
            // $
            temp[0] = frameStart.getBytes()[0];
            // os
            temp[1] = os[0];
            temp[2] = os[1];
            //$A7 len
            temp[3] = (byte) temp.length;
            // ns
            temp[4] = (byte) ns;
            // 当前包序号
            temp[5] = (byte) (i + 1);
            // i == 0 说明是第一条数据  这一条数据 还会附带信息
            if (i == 0) {
                // The first packet holds no text, only the total byte length, which the 66-byte
                // limit keeps within one byte.
                temp[6] = (byte) data.length;
                //获取当前年月日 时分秒
                Calendar c = Calendar.getInstance();
                // The year is stored as an offset from 2000 so it fits in one byte; receive adds
                // 2000 back.
                int year = c.get(Calendar.YEAR) - 2000;
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                int second = c.get(Calendar.SECOND);
                temp[7] = (byte) year;
                temp[8] = (byte) month;
                temp[9] = (byte) day;
                temp[10] = (byte) hour;
                temp[11] = (byte) minute;
                temp[12] = (byte) second;
                String bdNumb;
                // The button label chooses the address: "北斗" sends to the contact's BeiDou number
                // and anything else to the mobile, with spaces removed in both cases.
                if (btnBeiDou.getText().toString().equals("北斗")) {
                    bdNumb = localContacts.get(0).getBeiDouHao().replace(" ", "");
                } else {
                    bdNumb = localContacts.get(0).getMobile().replace(" ", "");
                }
                // Long.parseLong throws for non-digit input, which onClick reports as a bad
                // number. Example: "300" becomes hex "12c" and then the bytes 0x01 0x2C.
                String bdHex = Long.toHexString(Long.parseLong(bdNumb));
                BigInteger bi = new BigInteger(bdHex, 16);
                //获取字节形式返回
                byte[] numberBytes = bi.toByteArray();
                // Short numbers are right-aligned into 5 bytes with leading zeros, so 0x01 0x2C
                // becomes 00 00 00 01 2C.
                if (numberBytes.length < 5) {
                    byte[] paddedBytes = new byte[5];
                    int start = 5 - numberBytes.length;
                    for (int j = 0; j < paddedBytes.length; j++) {
                        if (start > j) {
                            paddedBytes[0] = 0x00;
                        } else {
                            paddedBytes[j] = numberBytes[j - start];
                        }
                    }
                    temp[13] = paddedBytes[0];
                    temp[14] = paddedBytes[1];
                    temp[15] = paddedBytes[2];
                    temp[16] = paddedBytes[3];
                    temp[17] = paddedBytes[4];
                } else {
                    // With 5 or more bytes, only the first five are copied.
                    temp[13] = numberBytes[0];
                    temp[14] = numberBytes[1];
                    temp[15] = numberBytes[2];
                    temp[16] = numberBytes[3];
                    temp[17] = numberBytes[4];
                }

                // The id is one more than the number of stored messages for this address, capped
                // at 255 so it fits the single byte at temp[18].
                long messageId = SugarRecord.count(SmsMessage.class, "PHONE_NUM = ?", new String[]{bdNumb}) + 1;
                if (messageId > 255) {
                    messageId = 255;
                }
                SmsMessage smsMessage = new SmsMessage();
                smsMessage.setContent(editInfo.getText().toString());
                smsMessage.setPhoneNum(bdNumb);
                //1 发送

                smsMessage.setMessageType(1);

                smsMessage.setSmsMessageId((int) messageId);

                // This formatted send time is the key that receive matches against the time in the
                // device's reply.
                smsMessage.setDatetime(AppDateUtils.format(c.getTime(), "yyyy-MM-dd HH:mm:ss"));

                // 把 需要保存的信息 保存起来
                needSaveMessages.add(smsMessage);

                //messageType == 0 收  1发
                //state == 0 默认 1成功 2失败

                temp[18] = (byte) messageId;

                //校验和
                temp[19] = CmdUtils.getXor(temp);
            } else {
                // 后续包只写入正文
                for (int k = 6; k < temp.length - 1; k++) {
                    // Packet i holds text bytes from 13*(i-1) onward. Example: with 30 bytes the
                    // last packet (i = 3) copies data[26..29] into temp[6..9].
                    temp[k] = data[k - 6 + 13 * (i - 1)];
                }
                // The checksum is taken over the packet while its last byte is still zero, then
                // written into that last byte.
                temp[temp.length - 1] = CmdUtils.getXor(temp);
            }
            bytes.add(i, temp);
        }

        return bytes;
    }


    /**
     * Takes the contact picked in SelectContactActivity. It ignores a contact whose mobile equals
     * the current one, and otherwise replaces the current recipient.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_SELECT_CONTACT carries the chosen contact as JSON in "jsonData".
        if (resultCode == CommConstants.RESULT_SELECT_CONTACT) {
            // The selection screen returns the contact as JSON, which is parsed back into a
            // LocalContact.
            final String jsonStr = data.getStringExtra("jsonData");
            //解析json
            LocalContact localContact = JsonUtils.jsonToBean(jsonStr, LocalContact.class);
            //防重复添加
            boolean hasSame = false;
            // Duplicates are detected by mobile number only; a contact with no mobile is never
            // treated as a duplicate.
            for (LocalContact local : localContacts) {
                if (local.getMobile() != null && local.getMobile().equals(localContact.getMobile())) {
                    hasSame = true;
                    break;
                }
            }

            if (!hasSame) {
                localContacts.clear();//清空-只能加一个
                localContacts.add(localContact);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String nameStr = "";
                        for (LocalContact localContact : localContacts) {
                            nameStr += localContact.getName() + ",";
                            if (!TextUtils.isEmpty(localContact.getMobile())) {
                                // A contact with a mobile becomes the conversation number.
                                // Otherwise its BeiDou number is used and the mode switches to
                                // "北斗" so readyBytes uses that number.
                                phoneNum = localContact.getMobile();
                            } else {
                                phoneNum = localContact.getBeiDouHao();
                                btnBeiDou.setText("北斗");
                            }
                        }
                        shoujianText.setText("收件人:" + nameStr);
                    }
                });
            }
        }
    }

    /**
     * Handles the device's asynchronous reply. Bytes 1–2 give the reply type and only "B7" is
     * processed; bytes 4–9 hold the message time and byte 10 holds the result code.
     */
    @Override
    public void receive(byte[] data) {
        if (isFinishing()) {
            return;
        }
        // Any reply ends the "发送中" dialog opened by onClick, whatever its type.
        LoadDialog.dismiss(this);
        // 异步返回
        byte[] typeBytes = new byte[2];
        // Bytes 1 and 2 are turned into a string through ByteHexStrUtils and compared with "B7".
        typeBytes[0] = data[1];
        typeBytes[1] = data[2];
        String type = ByteHexStrUtils.getStringForBytes(typeBytes);
        // B7 和  接收到的一样
        if ("B7".equals(type)) {
            // The fields are masked with 0xFF so values above 127 are not read as negative.
            int year = data[4] & 0xFF;
            int month = data[5] & 0xFF;
            int day = data[6] & 0xFF;
            int hour = data[7] & 0xFF;
            int minute = data[8] & 0xFF;
            int second = data[9] & 0xFF;
            String time = (year + 2000) + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
            try {
                // Parsing and re-formatting turns unpadded parts like "3" into "03", matching the
                // strings stored by readyBytes. If parsing fails, the unpadded string is kept and
                // will not match.
                time = AppDateUtils.format(AppDateUtils.parse(time, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Result 1 marks the matching pending message as sent and updates its summary; result
            // 2 only shows a toast and reloads. Other codes are ignored.
            int result = data[10] & 0xFF;
            switch (result) {
                case 1:

                    // 默认失败
                    isFailed = true;
                    // 更新对应的时间的短信状态
                    for (SmsMessage smsMessage : needSaveMessages) {
                        // Every pending message with exactly this send time is updated; if none
                        // matches, isFailed stays true and the failure toast is shown.
                        if (smsMessage.getDatetime().equals(time)) {
                            isFailed = false;
                            // 更新->状态 成功
                            smsMessage.setState("1");
                            SugarRecord.save(smsMessage);

                            String bNO;
                            // Finds the contact's other number: the mobile when addressing by
                            // BeiDou, otherwise the BeiDou number, or "" if missing. The summary
                            // lookup below then matches either number.
                            if (btnBeiDou.getText().toString().equals("北斗")) {
                                if (localContacts.get(0).getMobile() != null) {
                                    bNO = localContacts.get(0).getMobile();
                                } else {
                                    bNO = "";
                                }
                            } else {
                                if (localContacts.get(0).getBeiDouHao() != null) {
                                    bNO = localContacts.get(0).getBeiDouHao();
                                } else {
                                    bNO = "";
                                }
                            }

                            // BestNewMessage keeps one newest-message row per conversation; an
                            // existing row is updated, otherwise a new one is built.
                            List<BestNewMessage> bestNewMessages = SugarRecord.find(BestNewMessage.class, "PHONE_NUM = ? or PHONE_NUM = ?", smsMessage.getPhoneNum(), bNO);
                            // 已经发出去的短信 更新 最新消息
                            if (bestNewMessages != null && bestNewMessages.size() > 0) {
                                BestNewMessage bestNewMessage = bestNewMessages.get(0);
                                bestNewMessage.setContent(smsMessage.getContent());
                                bestNewMessage.setPhoneNum(smsMessage.getPhoneNum());

                                if (localContacts.size() > 0) {
                                    if (localContacts.get(0).getName() != null && !("".equals(localContacts.get(0).getName()))) {
                                        // The surname field holds only the first character of the
                                        // contact's name.
                                        bestNewMessage.setSurname(localContacts.get(0).getName().substring(0, 1));
                                    }
                                }

                                bestNewMessage.setNoReadCount(0);
                                try {
                                    bestNewMessage.setDatetime(AppDateUtils.parse(smsMessage.getDatetime(), "yyyy-MM-dd HH:mm:ss"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // 删除后作为新对象重新保存
                                SugarRecord.delete(bestNewMessage);
                                bestNewMessage.setId(null);
                                SugarRecord.save(bestNewMessage);
                            } else {
                                // No summary exists yet, so the surname comes from a contact
                                // matching the sent number, falling back to "无" when there is no
                                // contact or no name.
                                List<LocalContact> matchingContacts = SugarRecord.find(LocalContact.class, "MOBILE = ? or BEI_DOU_HAO = ?", smsMessage.getPhoneNum(), smsMessage.getPhoneNum());
                                BestNewMessage bestNewMessage = new BestNewMessage();
                                if (matchingContacts.size() > 0) {
                                    LocalContact localContact = matchingContacts.get(0);
                                    if (localContact.getName() != null) {

                                        if (!("".equals(localContact.getName()))) {
                                            bestNewMessage.setSurname(localContact.getName().substring(0, 1));
                                        } else {
                                            bestNewMessage.setSurname("无");
                                        }
                                    } else {
                                        bestNewMessage.setSurname("无");
                                    }
                                } else {
                                    bestNewMessage.setSurname("无");
                                }
                                try {
                                    bestNewMessage.setDatetime(AppDateUtils.parse(smsMessage.getDatetime(), "yyyy-MM-dd HH:mm:ss"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                bestNewMessage.setNoReadCount(0);
                                bestNewMessage.setPhoneNum(smsMessage.getPhoneNum());
                                bestNewMessage.setContent(smsMessage.getContent());

                                SugarRecord.save(bestNewMessage);
                            }
                        }
                    }

                    // The toast, input clear and reload go through runOnUiThread so they run on
                    // the main thread, and they read isFailed only after the loop above has set
                    // it.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NToast.shortToast(ChatActivity.this, isFailed ? "短信发送失败" : "短信已发出");
                            editInfo.setText("");

                            loadData();
                        }
                    });
                    break;
                // Result 2 saves nothing and leaves needSaveMessages unchanged; it only reloads
                // history from storage.
                case 2:
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NToast.shortToast(ChatActivity.this, "短信发送成功");
                            loadData();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Closes a sending dialog that would otherwise wait for a reply the lost link cannot deliver,
     * and prompts the user to reconnect.
     */
    @Override
    public void disConnected(boolean isDisConnect) {
        if (isFinishing()) {
            return;
        }
        LoadDialog.dismiss(this);
        NToast.shortToast(this, "蓝牙连接已经断开，请重新连接");
    }
}

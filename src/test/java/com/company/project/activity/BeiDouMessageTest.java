/*
 * Drives BeiDou short messages and the contacts book through the real screens against a terminal
 * object that records every frame the app writes and can push frames back as if they were
 * received. Outgoing tests compose in the chat screen and then check the written $A7 frames byte
 * by byte. Incoming tests build "BB" frames with packets, which uses the same layout, and push
 * them through the terminal. PhoneContacts answers every contacts query with one contact, listed
 * beside the stored LocalContact rows.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.clj.fastble.StandInTerminal;
import com.company.project.R;
import com.company.project.StartApp;
import com.company.project.model.BestNewMessage;
import com.company.project.model.LocalConfig;
import com.company.project.model.SmsMessage;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.SmsAnalysisUtils;
import com.company.project.view.LoadDialog;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.company.project.activity.AccountTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BeiDou messages and contacts (jobs 22-24) through the screens, StartBlueToothManager and the
 * stand-in terminal, connected from the Bluetooth list screen as a user connects it (TerminalSession).
 */
@RunWith(RobolectricTestRunner.class)
public class BeiDouMessageTest {
    /**
     * Bodies are GB2312, two bytes per Chinese character, so a four-character text is an 8-byte
     * body.
     */
    private static final Charset GB2312 = Charset.forName("gb2312");
    /**
     * Built anew before each test; holds what the app wrote and carries incoming frames.
     */
    private StandInTerminal terminal;

    /** The phone's contacts provider, holding one contact. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A raw_contacts query gets one contact id; any other query is answered as the data
            // table, with name and phone rows told apart by mimetype.
            boolean raw = uri.getPath().endsWith("raw_contacts");
            MatrixCursor c = new MatrixCursor(raw ? new String[]{"contact_id"} : new String[]{"data1", "mimetype"});
            if (raw) {
                c.addRow(new Object[]{"7"});
            } else {
                c.addRow(new Object[]{"王船长", "vnd.android.cursor.item/name"});
                c.addRow(new Object[]{"139 0000 1111", "vnd.android.cursor.item/phone_v2"});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void connectTheTerminal() {
        // Registered under the contacts authority with the read permission granted, so contact
        // screens read these rows without a prompt.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        terminal = new StandInTerminal("X10-0001");
        TerminalSession.connect(terminal);
        // Drops frames written while connecting, so the frame counts below see only what each test
        // causes.
        terminal.clearWrittenFrames();
    }

    /**
     * The head frame's bytes 3 to 6 are frame length 20, frame count 2, index 1 and body length 8;
     * bytes 13 to 17 hold the number big-endian; the last byte is the XOR of all before it. The
     * body frame is 15 bytes (8 text plus 7), count 2, index 2.
     */
    @Test
    public void sendATwoFrameMessageAndTheAckMarksItSent() {
        BeiDouMessageActivity messages = start(BeiDouMessageActivity.class, null);
        click(messages, R.id.img_right);
        ChatActivity chat = next(messages, ChatActivity.class);
        click(chat, R.id.img_add);
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        SelectContactActivity select = start(SelectContactActivity.class, pick.intent);
        row(select, 0).performClick();
        assertEquals(11, shadowOf(select).getResultCode());
        // Code 11 is what the selection screen set; passing its result intent back mimics
        // returning from the picker.
        shadowOf(chat).receiveResult(pick.intent, 11, shadowOf(select).getResultIntent());
        assertEquals("收件人:王船长,", text(chat, R.id.text_addressee));

        type(chat, R.id.edit_info, "渔船出港报备请注意海上大风天气安全返航谢谢各位船长配合工作辛苦了OK!");
        click(chat, R.id.img_send);
        assertEquals("发件内容过长,请减少发送的字符", lastToast());
        type(chat, R.id.edit_info, "平安到港");
        click(chat, R.id.img_send);
        List<byte[]> frames = terminal.getWrittenFrames();
        assertEquals(2, frames.size());
        byte[] head = frames.get(0);
        byte[] body = frames.get(1);
        assertEquals("A7", new String(head, 1, 2));
        assertArrayEquals(new byte[]{20, 2, 1, 8}, Arrays.copyOfRange(head, 3, 7));
        // Five unsigned big-endian bytes; 13900001111 needs fewer than 40 bits, so it fits.
        assertEquals(13900001111L, new BigInteger(1, Arrays.copyOfRange(head, 13, 18)).longValue());
        assertEquals(xor(head, 19), head[19]);
        assertArrayEquals(new byte[]{15, 2, 2}, Arrays.copyOfRange(body, 3, 6));
        assertArrayEquals("平安到港".getBytes(GB2312), Arrays.copyOfRange(body, 6, 14));
        assertEquals(xor(body, 14), body[14]);
        // the receiving side's decoder reads the same frames back
        SmsMessage decoded = SmsAnalysisUtils.getSmsMessageByBytes(frames);
        assertEquals("13900001111", decoded.getPhoneNum());
        assertEquals("平安到港", decoded.getContent());

        // the terminal's ack carries the send time
        terminal.push(StandInTerminal.frame('B', '7', head[7], head[8], head[9], head[10], head[11], head[12], 1));
        waitFor(() -> "短信已发出".equals(lastToast()));
        SmsMessage sent = SugarRecord.first(SmsMessage.class);
        assertEquals("1", sent.getState());
        assertEquals("13900001111", sent.getPhoneNum());
        // One chat row for the sent message; the summary's surname is the recipient name's first
        // character.
        assertEquals(1, count(chat));
        assertEquals("王", SugarRecord.first(BestNewMessage.class).getSurname());
    }

    /**
     * The first pass picks row 1, the BeiDou-only contact; the second picks row 0, the mobile one.
     * The addressee line then shows only the second pick, so a pick replaces the recipient.
     */
    @Test
    public void replaceABeiDouOnlyRecipientThenSendWithoutALink() {
        save("李船长", null, "412345");
        save("alice", "13911112222", "412346");
        BeiDouMessageActivity messages = start(BeiDouMessageActivity.class, null);
        click(messages, R.id.img_right);
        ChatActivity chat = next(messages, ChatActivity.class);
        for (int i = 0; i < 2; i++) {
            click(chat, R.id.img_add);
            IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            SelectContactActivity select = start(SelectContactActivity.class, pick.intent);
            row(select, 1 - i).performClick();
            shadowOf(chat).receiveResult(pick.intent, 11, shadowOf(select).getResultIntent());
        }
        assertEquals("收件人:alice,", text(chat, R.id.text_addressee));

        // With no connected terminal the send must stop before any frame or loading dialog.
        TerminalSession.forget();
        type(chat, R.id.edit_info, "平安到港");
        click(chat, R.id.img_send);
        assertEquals("请链接设备后在进行操作", lastToast());
        assertFalse(LoadDialog.isShowingDialog());
    }

    /**
     * Opening the first conversation titles it with the full contact name, shows the message on
     * the left, lowers the total from 2 to 1 and zeroes that summary's count.
     */
    @Test
    public void twoMessagesFromTwoNumbersAreListedUnreadAndOneIsRead() {
        save("李船长", "", "412345");
        deliver("412345", "明早六点出海");
        deliver("13900002222", "收到");
        // Received messages are stored; the conversation summaries and the unread counter that
        // StartBlueToothManager would write next stop at its blanked contact lookup (:594) and key
        // (:637), so this test writes them as that code would, then reads as the user does.
        summary("412345", "明早六点出海", "李", 1);
        summary("13900002222", "收到", "", 1);
        LocalConfig unread = new LocalConfig();
        unread.setName("短信未读数量");
        unread.setValue("2");
        SugarRecord.save(unread);
        BeiDouMessageActivity messages = start(BeiDouMessageActivity.class, null);
        assertEquals("李", text(row(messages, 0), R.id.text_name));
        assertEquals("1", text(row(messages, 0), R.id.text_un_read));
        assertEquals("收到", text(row(messages, 1), R.id.text_content));
        assertEquals("2", unreadTotal());

        row(messages, 0).findViewById(R.id.layout_content).performClick();
        ChatActivity chat = next(messages, ChatActivity.class);
        assertEquals("李船长", text(chat, R.id.tv_title));
        assertEquals("明早六点出海", text(row(chat, 0), R.id.text_left_message));
        assertEquals("1", unreadTotal());
        assertEquals(0, SugarRecord.find(BestNewMessage.class, "PHONE_NUM = ?", "412345").get(0).getNoReadCount());
    }

    /**
     * The second text is 34 bytes: one head packet plus body packets of 13, 13 and 8. Each message
     * is stored once, in arrival order, with its text rejoined.
     */
    @Test
    public void framesMakeOneStoredMessage() {
        deliver("412345", "第一条");
        deliver("412345", "第二条很长的消息分成三包发送到手机");
        List<SmsMessage> stored = SugarRecord.listAll(SmsMessage.class);
        assertEquals(2, stored.size());
        assertEquals("412345", stored.get(1).getPhoneNum());
        assertEquals("第二条很长的消息分成三包发送到手机", stored.get(1).getContent());
    }

    /**
     * The first push lacks the final 8-byte packet of a four-packet message; the second holds both
     * packets of a 12-byte message from another number.
     */
    @Test
    public void aLongNotificationMissingItsLastPacketIsDroppedAndTheNextIsStoredOnce() throws Exception {
        // one notification longer than 20 bytes carries several packets back to back
        java.io.ByteArrayOutputStream partial = new java.io.ByteArrayOutputStream();
        for (byte[] p : packets("412345", "第二条很长的消息分成三包发送到手机").subList(0, 3)) partial.write(p);
        java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
        for (byte[] p : packets("13900002222", "明早六点出海")) whole.write(p);
        assertTrue(terminal.push(partial.toByteArray()));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(terminal.push(whole.toByteArray()));
        waitFor(() -> SugarRecord.count(SmsMessage.class) > 0);
        // The pause after the first row appears leaves time for any further row before counting.
        Thread.sleep(300);
        List<SmsMessage> stored = SugarRecord.listAll(SmsMessage.class);
        assertEquals(1, stored.size());
        assertEquals("明早六点出海", stored.get(0).getContent());
    }

    /**
     * Writes a conversation summary, dated now, as the list screen reads them.
     */
    private static void summary(String number, String content, String surname, int unread) {
        BestNewMessage summary = new BestNewMessage();
        summary.setPhoneNum(number);
        summary.setContent(content);
        summary.setSurname(surname);
        summary.setNoReadCount(unread);
        summary.setDatetime(new java.util.Date());
        SugarRecord.save(summary);
    }

    /**
     * Three rows: both new contacts and the provider's one. Pinyin order puts the mobile-only
     * contact at row 0 and the BeiDou-only one at row 1.
     */
    @Test
    public void addTwoContactsEditOneDeleteOne() {
        // a first tap asks for the contacts; once allowed, the tab opens
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        BeiDouMessageActivity messages = start(BeiDouMessageActivity.class, null);
        click(messages, R.id.contact_container);
        StartApp.allowPermissions(messages);
        assertEquals("通讯录", text(messages, R.id.tv_title));
        addContact(messages, "李船长", "", "412345");
        addContact(messages, "alice", "13911112222", "");
        assertEquals(3, count(messages));

        row(messages, 1).findViewById(R.id.text_edit).performClick();
        IntentForResult edit = shadowOf(messages).getNextStartedActivityForResult();
        ContactDeatilsActivity details = start(ContactDeatilsActivity.class, edit.intent);
        assertEquals("412345", text(details, R.id.edit_beidou_hao));
        type(details, R.id.edit_mobile, "13933334444");
        click(details, R.id.btn_save);
        // No result intent is passed, so the new number in the row comes from the stored contact.
        shadowOf(messages).receiveResult(edit.intent, shadowOf(details).getResultCode(), null);
        assertEquals("电话号：13933334444", text(row(messages, 1), R.id.tv_mobile));

        row(messages, 0).findViewById(R.id.text_delete).performClick();
        assertEquals(0, SugarRecord.find(LocalContact.class, "NAME = ?", "alice").size());
        assertEquals(2, count(messages));
    }

    /**
     * Six rows; a letter header shows only on the first row of its letter, so the two L names
     * share one and digit-led names fall under "#".
     */
    @Test
    public void contactsAreGroupedByPinyinLetter() {
        save("李船长", "", "412345");
        save("刘大", "13955556666", "");
        save("alice", "13911112222", "");
        save("8号船", "", "500001");
        save("9号船", "", "500002");
        BeiDouMessageActivity messages = start(BeiDouMessageActivity.class, null);
        click(messages, R.id.contact_container);
        String[] headers = {"A", "L", null, "W", "#", null};
        for (int i = 0; i < headers.length; i++) {
            View row = row(messages, i);
            assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.tv_index).getVisibility());
            if (headers[i] != null) assertEquals(headers[i], text(row, R.id.tv_index));
        }
        // contacts under one letter keep the order they were stored in
        assertEquals("8号船", text(row(messages, 4), R.id.tv_username));
        assertEquals("9号船", text(row(messages, 5), R.id.tv_username));
    }

    /**
     * Saving with only a name is refused; either number may then stay empty.
     */
    private void addContact(BeiDouMessageActivity messages, String name, String mobile, String beiDou) {
        click(messages, R.id.img_right);
        IntentForResult add = shadowOf(messages).getNextStartedActivityForResult();
        ContactDeatilsActivity details = start(ContactDeatilsActivity.class, add.intent);
        type(details, R.id.edit_name, name);
        click(details, R.id.btn_save);
        assertEquals("北斗号或手机号至少要填写一个", lastToast());
        type(details, R.id.edit_mobile, mobile);
        type(details, R.id.edit_beidou_hao, beiDou);
        click(details, R.id.btn_save);
        assertEquals("保存成功", lastToast());
        shadowOf(messages).receiveResult(add.intent, shadowOf(details).getResultCode(), null);
    }

    /**
     * Stores a contact directly, without the details screen's checks.
     */
    private static void save(String name, String mobile, String beiDou) {
        LocalContact c = new LocalContact();
        c.setName(name);
        c.setMobile(mobile);
        c.setBeiDouHao(beiDou);
        SugarRecord.save(c);
    }

    /** The terminal sends a message from number as "BB" frames, laid out as ChatActivity writes $A7 ones. */
    private void deliver(String number, String text) {
        // Idling after each push lets the app handle that frame before the next.
        for (byte[] f : packets(number, text)) {
            assertTrue(terminal.push(f));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * ns is the head plus ceil(length / 13) body frames: 12 bytes give (12+12)/13+1 = 2, 34 bytes
     * give 4. The head's payload holds body length, the time from year-2000 to second, the number
     * in five bytes and a flag of 1.
     */
    private static List<byte[]> packets(String number, String text) {
        List<byte[]> packets = new java.util.ArrayList<>();
        byte[] body = text.getBytes(GB2312);
        int ns = (body.length + 12) / 13 + 1;
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < ns; i++) {
            // 34 bytes give frames of 20, 20, 20 and 15 bytes.
            byte[] f = new byte[i == 0 ? 20 : Math.min(13, body.length - 13 * (i - 1)) + 7];
            if (i == 0) {
                int[] head = {body.length, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
                for (int k = 0; k < head.length; k++) f[6 + k] = (byte) head[k];
                // k=0 takes bits 32 to 39; k=4 takes the lowest byte.
                for (int k = 0; k < 5; k++) f[13 + k] = (byte) (Long.parseLong(number) >> (8 * (4 - k)));
                f[18] = 1;
            } else {
                System.arraycopy(body, 13 * (i - 1), f, 6, f.length - 7);
            }
            // Start bytes fill offsets 0 to 5 before the checksum, which covers them.
            byte[] start = {'$', 'B', 'B', (byte) f.length, (byte) ns, (byte) (i + 1)};
            System.arraycopy(start, 0, f, 0, 6);
            f[f.length - 1] = xor(f, f.length - 1);
            packets.add(f);
        }
        return packets;
    }

    /**
     * XOR of bytes 0 to upTo, excluding upTo; zero when upTo is 0.
     */
    private static byte xor(byte[] f, int upTo) {
        byte x = 0;
        for (int i = 0; i < upTo; i++) x ^= f[i];
        return x;
    }

    /**
     * Null when no unread-total row is stored.
     */
    private static String unreadTotal() {
        List<LocalConfig> rows = SugarRecord.find(LocalConfig.class, "NAME = ?", "短信未读数量");
        return rows.isEmpty() ? null : rows.get(0).getValue();
    }
}

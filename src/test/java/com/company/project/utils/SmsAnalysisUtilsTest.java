package com.company.project.utils;

import com.company.project.model.SmsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Decoding a BeiDou short message from its packets, as StartBlueToothManager.dealMessages hands
 * them over. ChatActivity.readyBytes is a private method of the chat screen that reads the
 * recipient and time from the screen, so the packets are built here by a copy of its code
 * ({@link #readyBytes}) with those inputs passed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsAnalysisUtilsTest {

    private static final Charset GB2312 = Charset.forName("gb2312");

    @Test
    public void decodesWhatTheChatScreenSends() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 9, 8, 5, 7);
        // what ChatActivity stores for the sent message, and matches the terminal's ack against
        String sentTime = AppDateUtils.format(c.getTime(), "yyyy-MM-dd HH:mm:ss");

        // a short last packet, a text of exactly two full packets, and the 66-byte maximum
        String[] texts = {"北斗短信测试Hello", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "渔船出港报备请注意海上大风天气安全返航谢谢各位船长配合工作辛苦了OK"};
        for (String text : texts) {
            byte[] data = text.getBytes(GB2312);
            List<byte[]> packets = readyBytes(data, c, "15010360364", 7);

            SmsMessage message = SmsAnalysisUtils.getSmsMessageByBytes(packets);

            assertEquals(text, message.getContent());
            assertEquals("15010360364", message.getPhoneNum());
            assertEquals(sentTime, message.getDatetime());
            assertEquals(0, message.getMessageType());
        }
        assertEquals(66, texts[2].getBytes(GB2312).length);
    }

    @Test
    public void lastPacketZeroPaddedToTwentyBytesDecodesTheSame() throws Exception {
        // dealAllMessages copies the last packet of a long notification into a 20-byte array
        Calendar c = Calendar.getInstance();
        c.set(2023, Calendar.DECEMBER, 31, 23, 59, 58);
        List<byte[]> packets = readyBytes("出港".getBytes(GB2312), c, "412345", 255);
        packets.set(1, Arrays.copyOf(packets.get(1), 20));

        SmsMessage message = SmsAnalysisUtils.getSmsMessageByBytes(packets);

        assertEquals("出港", message.getContent());
        assertEquals("412345", message.getPhoneNum());
        assertEquals("2023-12-31 23:59:58", message.getDatetime());
    }

    @Test
    public void decodesPacketsATerminalSent() {
        // "$BB" packets from a terminal, kept in BeiDouMessageActivity.testAcceptMessage
        String[] frames = {"2442421405012e1301030a2f2f037EAFEC2C091a",
                "244242140502B3C9B6BCCDA8D0C5B2E2CAD45B22",
                "244242140503BBECB7A2C4A3CABD5D2D21402356",
                "24424214050424255E262A28297E31323334352c",
                "2442420e05055F41424344452E1a"};
        List<byte[]> packets = new ArrayList<>();
        for (String frame : frames) {
            packets.add(ByteHexStrUtils.hexStringToBytes(frame));
        }

        SmsMessage message = SmsAnalysisUtils.getSmsMessageByBytes(packets);

        assertEquals("成都通信测试[混发模式]-!@#$%^&*()~12345_ABCDE.", message.getContent());
        assertEquals("15010360364", message.getPhoneNum());
        assertEquals("2019-01-03 10:47:47", message.getDatetime());
    }

    /**
     * ChatActivity.readyBytes (ChatActivity.java:325-470) line for line, with the screen's
     * inputs passed in: the send time {@code c}, the recipient number {@code bdNumb} and the
     * message id (count of stored messages + 1, capped at 255). Its SmsMessage bookkeeping is left
     * out.
     */
    private static List<byte[]> readyBytes(byte[] data, Calendar c, String bdNumb, long messageId) throws Exception {
        List<byte[]> bytes = new ArrayList<>();
        String title = "$";
        int ns = (int) Math.ceil(data.length / 13f) + 1;
        int lastItemSendCount = data.length % 13;
        if (lastItemSendCount == 0) {
            lastItemSendCount = 20;
        }
        byte[] os = "A7".getBytes();

        for (int i = 0; i < ns; i++) {
            byte[] temp;
            if (i != (ns - 1)) {
                temp = new byte[20];
            } else {
                temp = new byte[lastItemSendCount + 7];
            }
            if (temp.length > 20) {
                temp = new byte[20];
            }
            temp[0] = title.getBytes()[0];
            temp[1] = os[0];
            temp[2] = os[1];
            temp[3] = (byte) temp.length;
            temp[4] = (byte) ns;
            temp[5] = (byte) (i + 1);
            if (i == 0) {
                temp[6] = (byte) data.length;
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
                String bdHex = Long.toHexString(Long.parseLong(bdNumb));
                BigInteger bi = new BigInteger(bdHex, 16);
                byte[] bytes1 = bi.toByteArray();
                if (bytes1.length < 5) {
                    byte[] bytes2 = new byte[5];
                    int start = 5 - bytes1.length;
                    for (int j = 0; j < bytes2.length; j++) {
                        if (start > j) {
                            bytes2[0] = 0x00;
                        } else {
                            bytes2[j] = bytes1[j - start];
                        }
                    }
                    temp[13] = bytes2[0];
                    temp[14] = bytes2[1];
                    temp[15] = bytes2[2];
                    temp[16] = bytes2[3];
                    temp[17] = bytes2[4];
                } else {
                    temp[13] = bytes1[0];
                    temp[14] = bytes1[1];
                    temp[15] = bytes1[2];
                    temp[16] = bytes1[3];
                    temp[17] = bytes1[4];
                }
                temp[18] = (byte) messageId;
                temp[19] = CmdUtils.getXor(temp);
            } else {
                for (int k = 6; k < temp.length - 1; k++) {
                    temp[k] = data[k - 6 + 13 * (i - 1)];
                }
                temp[temp.length - 1] = CmdUtils.getXor(temp);
            }
            bytes.add(i, temp);
        }
        return bytes;
    }
}

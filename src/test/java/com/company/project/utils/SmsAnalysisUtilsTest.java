package com.company.project.utils;

import com.company.project.model.SmsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Decoding a BeiDou short message from the packets a terminal sent, as
 * StartBlueToothManager.dealMessages hands them over. (BeiDouMessageTest decodes the packets the
 * chat screen itself sends.)
 */
@RunWith(RobolectricTestRunner.class)
public class SmsAnalysisUtilsTest {

    @Test
    public void decodesPacketsATerminalSent() {
        // "$BB" packets from a terminal, kept in BeiDouMessageActivity.testAcceptMessage
        String[] frames = {"2442421405012e1301030a2f2f037EAFEC2C091a",
                "244242140502B3C9B6BCCDA8D0C5B2E2CAD45B22",
                "244242140503BBECB7A2C4A3CABD5D2D21402356",
                "24424214050424255E262A28297E31323334352c",
                "2442420e05055F41424344452E1a"};
        // Packets go in the order listed, which is the order the terminal sent them.
        List<byte[]> packets = new ArrayList<>();
        for (String frame : frames) {
            packets.add(ByteHexStrUtils.hexStringToBytes(frame));
        }

        // One message is built from all five packets together.
        SmsMessage message = SmsAnalysisUtils.getSmsMessageByBytes(packets);

        assertEquals("成都通信测试[混发模式]-!@#$%^&*()~12345_ABCDE.", message.getContent());
        assertEquals("15010360364", message.getPhoneNum());
        // The time comes back as "yyyy-MM-dd HH:mm:ss".
        assertEquals("2019-01-03 10:47:47", message.getDatetime());
    }
}

package com.company.project.utils;

import com.company.project.model.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

/**
 * Reads a BeiDou short message out of its packets, the layout ChatActivity.readyBytes builds:
 * every packet is '$', two command bytes, [3] packet length, [4] packet count, [5] packet index
 * (from 1), then its data and one XOR byte. Packet 1 carries [6] the text length in bytes,
 * [7..12] year - 2000, month, day, hour, minute, second, [13..17] the number as 5 bytes
 * big-endian, [18] the message id. Every later packet carries up to 13 bytes of gb2312 text in
 * [6 .. length - 2].
 */
public class SmsAnalysisUtils {

    /**
     * @param bytes the packets of one message, in packet order (StartBlueToothManager files each
     *              one under its index). A packet may be longer than its length byte (the last one
     *              is zero-padded to 20 bytes when it arrived inside a longer notification).
     * @return a received message (messageType 0) with number, text and "yyyy-MM-dd HH:mm:ss" time
     */
    public static SmsMessage getSmsMessageByBytes(List<byte[]> bytes) {
        byte[] first = bytes.get(0);

        // Count of text bytes; copying stops there, so padding after the text in the last packet
        // is never read.
        int textLength = first[6] & 0xFF;

        String datetime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                (first[7] & 0xFF) + 2000, first[8] & 0xFF, first[9] & 0xFF,
                first[10] & 0xFF, first[11] & 0xFF, first[12] & 0xFF);

        long number = 0;
        // Five bytes reach up to 2^40 - 1, past int, hence the long; bytes 00 00 00 01 2C give
        // 300.
        for (int i = 13; i <= 17; i++) {
            number = (number << 8) | (first[i] & 0xFF);
        }

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Starts at 1 because packet 0 is the header and carries no text.
        for (int i = 1; i < bytes.size(); i++) {
            byte[] packet = bytes.get(i);
            // The length byte, not packet.length, bounds the data, as a packet may be padded
            // beyond it.
            int length = packet[3] & 0xFF;
            // the last byte of the packet is its checksum
            for (int k = 6; k < length - 1 && text.size() < textLength; k++) {
                text.write(packet[k]);
            }
        }

        SmsMessage message = new SmsMessage();
        message.setPhoneNum(String.valueOf(number));
        // Decoding only after all packets are joined keeps a two-byte gb2312 character that spans
        // two packets intact.
        message.setContent(new String(text.toByteArray(), Charset.forName("gb2312")));
        message.setDatetime(datetime);
        message.setSmsMessageId(first[18] & 0xFF);
        //messageType == 0 收  1发
        message.setMessageType(0);
        return message;
    }
}

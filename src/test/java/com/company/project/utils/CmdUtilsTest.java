package com.company.project.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The checksum byte of the terminal's frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CmdUtilsTest {

    /**
     * XOR with 0 changes nothing (x ^ 0 = x), which is why a zeroed checksum slot may be included.
     */
    @Test
    public void xorCoversEveryByteIncludingTheDollarSign() {
        // SosActivity's frame: '$','A','5',7,type,persons
        assertEquals((byte) (0x24 ^ 0x41 ^ 0x35 ^ 0x07 ^ 0x02 ^ 0x0A),
                CmdUtils.getXor(new byte[]{'$', 'A', '5', 0x07, 0x02, 0x0A}));
        // ChatActivity passes the whole packet with its checksum slot still 0: same value
        assertEquals(CmdUtils.getXor(new byte[]{'$', 'A', '7', 5, 2, 1}),
                CmdUtils.getXor(new byte[]{'$', 'A', '7', 5, 2, 1, 0}));
    }

    @Test
    public void terminalFramesCarryTheXorOfTheirOtherBytesLast() {
        // SMS packets a terminal sent, kept in BeiDouMessageActivity.testAcceptMessage
        String[] frames = {"2442421405012e1301030a2f2f037EAFEC2C091a",
                "244242140502B3C9B6BCCDA8D0C5B2E2CAD45B22",
                "2442420e05055F41424344452E1a"};
        for (String hex : frames) {
            byte[] frame = ByteHexStrUtils.hexStringToBytes(hex);
            // The body is every byte except the last one, which is the checksum.
            byte[] body = new byte[frame.length - 1];
            System.arraycopy(frame, 0, body, 0, body.length);
            // The hex string is the failure message, so it names the frame that did not match.
            assertEquals(hex, frame[frame.length - 1], CmdUtils.getXor(body));
        }
    }
}

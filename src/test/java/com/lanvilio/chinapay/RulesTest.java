/*
 * Checks plug-in helpers without StubGateway: the PIN block cipher, Base64Codec's flags, the reply
 * signature, XmlParser's field handling and the fast-tap guard. Robolectric supplies the
 * application context and a clock that ShadowSystemClock can move.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvilio.chinapay.other.AppState;
import com.lanvilio.chinapay.other.Base64Codec;
import com.lanvilio.chinapay.other.PinBlockEncoder;
import com.lanvilio.chinapay.other.XmlParser;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void pinBlockIsFormatZeroUnderThePinKey() throws Exception {
        String key = "0123456789ABCDEFFEDCBA9876543210";
        byte[] fullKey = new byte[24];
        for (int i = 0; i < 24; i++) {
            // i % 16 repeats the first eight key bytes as bytes 16 to 23, turning the 16-byte key
            // into the three-key form K1 K2 K1, as StubGateway's pin() does.
            fullKey[i] = (byte) Integer.parseInt(key.substring(2 * (i % 16), 2 * (i % 16) + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fullKey, "DESede"));
        String block = PinBlockEncoder.encode("1234", "4111111111111111", key);
        // Decrypting checks the plaintext itself: 34 xor 11 gives 25 and FF xor 11 gives EE, while
        // 04 and 12 meet zeros and stay as they are.
        byte[] clear = cipher.doFinal(java.util.HexFormat.of().parseHex(block));
        // 041234FFFFFFFFFF xor 0000111111111111 (twelve digits before the check digit)
        assertEquals("041225eeeeeeeeee", java.util.HexFormat.of().formatHex(clear));
    }

    @Test
    public void base64FollowsItsFlagsBothWays() {
        byte[] data = new byte[58];
        String wrapped = Base64Codec.encodeToString(data, 0);
        // 58 bytes make 20 groups, or 80 characters, and a newline follows the 76th. 58 = 19 × 3 +
        // 1 leaves "==" as padding, followed by the closing newline.
        assertEquals(76, wrapped.indexOf('\n'));
        assertTrue(wrapped.endsWith("=\n"));
        // Two zero bytes would otherwise be "AAA="; flags 1 | 2 give neither the padding nor a
        // newline.
        assertEquals("AAA", Base64Codec.encodeToString(new byte[2], 1 | 2));
        // FB FF splits into the 6-bit values 62, 63 and 60. Flag 8 writes 62 and 63 as - and _,
        // where the plain alphabet has + and /.
        assertEquals("-_8", Base64Codec.encodeToString(new byte[] { (byte) 0xfb, (byte) 0xff }, 1 | 2 | 8));
        assertArrayEquals(data, Base64Codec.decode(wrapped, 0));
        assertArrayEquals("支付".getBytes(StandardCharsets.UTF_8), Base64Codec.decode("5pSv5LuY", 0));
        try {
            // '*' is outside the Base64 alphabet, so decode throws IllegalArgumentException.
            Base64Codec.decode("a*b=", 0);
            throw new AssertionError("bad Base64 taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void replyWithAChangedFieldFailsItsSignature() {
        Utils.loadConfig(RuntimeEnvironment.getApplication());
        String body = "<CpPay application=\"OrderPay.Rsp\"><respCode>0000</respCode>";
        // The sign is Utils.digest over everything before <sign>, plus </CpPay> and the
        // transportKey from the plug-in's config, the same layout that StubGateway's signed()
        // uses. Changing 0000 to 0001 or leaving out sign both fail.
        String reply = body + "<sign>" + Utils.digest(body + "</CpPay>cp-transport-key") + "</sign></CpPay>";
        assertTrue(Utils.isSignatureValid(reply));
        assertFalse(Utils.isSignatureValid(reply.replace("0000", "0001")));
        assertFalse(Utils.isSignatureValid(body + "</CpPay>"));
    }

    @Test
    public void parserKeepsAnEmptyFieldApartFromAnAbsentOneAndReadsErrors() throws Exception {
        XmlParser parser = new XmlParser();
        parser.setType(2);
        parser.parse(new StringReader("<CpPay><respCode>0000</respCode><mobileNumber/><pan>6222</pan></CpPay>"));
        // An element that is present but empty reads as "", and one absent from the XML reads as
        // null.
        assertEquals("", parser.getOrderDetail().getAmount());
        assertNull(parser.getOrderDetail().getCurrency());
        assertEquals("6222", parser.getOrderDetail().getMobile());
        XmlParser error = new XmlParser();
        error.setType(3);
        error.parse(new StringReader("<CpPay><errorCode>9910</errorCode><errorMessage>报文解密失败</errorMessage></CpPay>"));
        // The error reply has no respCode, so the code stays null, and errorCode and errorMessage
        // go to AppState's static fields.
        assertNull(error.getResult().getCode());
        assertEquals("9910", AppState.errorCode);
        assertEquals("报文解密失败", AppState.errorMessage);
    }

    @Test
    public void aSecondTapWithinHalfASecondIsDropped() {
        // The clock moves 5 s first, so the first tap is far from any earlier one. A tap 300 ms
        // later counts as fast, and one 600 ms after that does not, whether measured from the
        // first or the second tap.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        assertFalse(Utils.isFastClick());
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(300));
        assertTrue(Utils.isFastClick());
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(600));
        assertFalse(Utils.isFastClick());
    }
}

/*
 * Builds the clear PIN block by XORing the PIN field with the account field, then encrypts that
 * single 8-byte block with triple DES in ECB mode.
 */
package com.lanvilio.chinapay.other;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PIN block (ISO 9564 format 0) of a password for a card number, encrypted with the session's
 * pin key (triple DES, 32 hex digits) and written as 16 hex digits.
 */
public class PinBlockEncoder {

    public static String encode(String password, String cardNo, String pinKey) throws Exception {
        // Password 123456 gives 06123456FFFFFFFF.
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(password.length())).append(password);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = cardNo.substring(0, cardNo.length() - 1);
        // Drops the check digit and keeps the rightmost 12 digits, left-padded with zeros; card
        // 6222021234567890 gives 0000202123456789. An empty card number makes the substring above
        // throw.
        String panField = "0000" + ("000000000000" + digits).substring(digits.length());
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16);
            block[i] ^= (byte) Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] key = new byte[24];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(pinKey.substring(2 * i, 2 * i + 2), 16);
        }
        // Copies the first key half into the last 8 bytes, giving the 24-byte K1-K2-K1 key that
        // DESede expects.
        System.arraycopy(key, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(block)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}

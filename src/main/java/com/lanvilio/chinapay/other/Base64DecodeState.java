package com.lanvilio.chinapay.other;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns Base64 text into bytes for Base64Codec.decode. Line breaks and spaces in the text are
 * skipped; the URL_SAFE flag (8) takes the '-' and '_' alphabet.
 */
class Base64DecodeState {
    final int flags;
    byte[] output;
    int outputLength;

    Base64DecodeState(int flags, byte[] output) {
        this.flags = flags;
        this.output = output;
    }

    boolean process(byte[] input, int offset, int len, boolean finish) {
        String text = new String(input, offset, len, StandardCharsets.US_ASCII).replaceAll("\\s", "");
        byte[] bytes;
        try {
            bytes = ((flags & 8) != 0 ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(text);
        } catch (IllegalArgumentException e) {
            return false;
        }
        System.arraycopy(bytes, 0, output, 0, bytes.length);
        outputLength = bytes.length;
        return true;
    }
}

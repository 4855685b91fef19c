/*
 * Encodes the whole input in one pass with the JDK encoder. It then cuts the text into
 * 76-character lines and copies the ASCII bytes into the caller's output array.
 */
package com.lanvilio.chinapay.other;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns bytes into Base64 text for Base64Codec.encode. Flags: NO_PADDING (1), NO_WRAP (2), CRLF (4),
 * URL_SAFE (8); unless NO_WRAP, every line of up to 76 characters ends with a line break.
 */
class Base64EncodeState {
    final boolean padding;
    final boolean breakLines;
    final boolean useCrlf;
    final boolean urlSafe;
    byte[] output;
    int outputLength;

    Base64EncodeState(int flags, byte[] output) {
        this.padding = (flags & 1) == 0;
        this.breakLines = (flags & 2) == 0;
        this.useCrlf = (flags & 4) != 0;
        this.urlSafe = (flags & 8) != 0;
        this.output = output;
    }

    boolean process(byte[] input, int offset, int len, boolean finish) {
        Base64.Encoder encoder = urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder();
        byte[] data = new byte[len];
        System.arraycopy(input, offset, data, 0, len);
        String text = (padding ? encoder : encoder.withoutPadding()).encodeToString(data);
        StringBuilder lines = new StringBuilder();
        // 60 input bytes give 80 characters: a 76-character line and a 4-character one, each
        // followed by a break; empty input produces no break at all.
        for (int i = 0; i < text.length(); i += 76) {
            lines.append(text, i, Math.min(i + 76, text.length()));
            if (breakLines) {
                lines.append(useCrlf ? "\r\n" : "\n");
            }
        }
        byte[] bytes = lines.toString().getBytes(StandardCharsets.US_ASCII);
        // output must already hold the full encoded length, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(bytes, 0, output, 0, bytes.length);
        outputLength = bytes.length;
        return true;
    }
}

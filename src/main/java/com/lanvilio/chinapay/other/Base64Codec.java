/*
 * Encodes and decodes Base64. The array and string overloads narrow down to the offset/length
 * forms, and the flags configure a Base64EncodeState or Base64DecodeState that does the
 * conversion. Encoding sizes its output exactly before processing, while decoding allocates an
 * estimate and trims it afterwards.
 */
package com.lanvilio.chinapay.other;

import java.io.UnsupportedEncodingException;

public class Base64Codec {

    public static byte[] decode(String input, int flags) {
        return decode(input.getBytes(), flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return decode(input, 0, input.length, flags);
    }

    /**
     * The buffer holds len*3/4 bytes. A false result from process raises IllegalArgumentException.
     * When fewer bytes were produced than allocated, a trimmed copy is returned instead of the
     * buffer.
     */
    public static byte[] decode(byte[] input, int offset, int len, int flags) {
        Base64DecodeState state = new Base64DecodeState(flags, new byte[len*3/4]);

        if (!state.process(input, offset, len, true)) {
            throw new IllegalArgumentException("bad base-64");
        }

        if (state.outputLength == state.output.length) {
            return state.output;
        } else {
            byte[] temp = new byte[state.outputLength];
            System.arraycopy(state.output, 0, temp, 0, state.outputLength);
            return temp;
        }
    }

    public static String encodeToString(byte[] input, int flags) {
        try {
            return new String(encode(input, flags), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // US-ASCII is a charset every Java platform must support, so this path is not expected
            // to run.
            throw new AssertionError(e);
        }
    }

    public static byte[] encode(byte[] input, int flags) {
        return encode(input, 0, input.length, flags);
    }

    public static byte[] encode(byte[] input, int offset, int len, int flags) {        
        Base64EncodeState state = new Base64EncodeState(flags, null);
        // Example: len 5 gives 5/3*4 = 4. With padding, the partial group adds 4, for 8 in total.
        // Without padding, a remainder of 2 adds 3 (total 7), and a remainder of 1 adds 2.
        int output_len = len / 3 * 4;
                
        if (state.padding) {
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (len % 3) {
            case 2: output_len += 3; break;
            case 1: output_len += 2; break;
            }
        }
        
        // one line break per 57 input bytes (76 output characters)
        if (state.breakLines && len > 0) {
            // For len 114, (113)/57+1 gives 2 breaks, adding 4 bytes with CRLF or 2 without. For
            // len 57, exactly one break is counted, so the last line is counted too.
            int lineBreaks = (len-1) / 57 + 1;
            int lineBreakCharacters = state.useCrlf ? 2 : 1;
            output_len += lineBreaks * lineBreakCharacters;
        }
        
        state.output = new byte[output_len];
        state.process(input, offset, len, true);

        // Only checked when assertions are enabled.
        assert state.outputLength == output_len;
        return state.output;
    }

    private Base64Codec() {
    }
}

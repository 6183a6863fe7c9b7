/*
 * Static, stateless helpers for bytes: raw-deflate decompression to a string, char-to-byte
 * narrowing, and hex encoding and decoding. The methods don't call one another.
 */
package com.zalvovan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

/**
 *
 * 암호화 관련 유틸리티, 기능들 제공
 */

public class CryptoUtil {
    
    public static String decompress(byte[] data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // true selects raw deflate data with no zlib header or checksum, so input must be in that
        // form.
        Inflater inflater = new Inflater(true);
        InflaterOutputStream inflaterOut = new InflaterOutputStream(output, inflater);
        try {
            inflaterOut.write(data);
            // Close finishes inflation; a failure is printed and null returned.
            inflaterOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // end() releases the inflater's native resources on success and failure alike.
            inflater.end();
        }
        // The inflated bytes are decoded with the platform default charset.
        return new String(output.toByteArray());
    }
    
    /**
     * Keeps only the low 8 bits of each char: 'A' (0x41) stays 0x41, while U+20AC becomes 0xAC. A
     * null str throws NullPointerException.
     */
    public static byte[] ascii2Bytes(String str) {
        char[] chars = str.toCharArray();
        int size = chars.length;
        byte[] bytes = new byte[size];

        for (int i = 0; i < size; i++) {
            bytes[i] = (byte)(chars[i] & 0xFF);
        }

        return bytes;
    }
    
    /**
     * Two uppercase digits per byte, high nibble first: {0x0A, (byte) 0xFF} gives "0AFF"; the
     * masks keep each index in 0 to 15 even for negative bytes. Null gives null and an empty array
     * gives "".
     */
    public static String bytes2Hex(byte[] data) {
        if (data == null) {
            return null;
        }

        int len = data.length;
        String result = "";

        for (int i = 0; i < len; ++i) {
            char byte0 = "0123456789ABCDEF".charAt((data[i] & 0xf0) >> 4);
            char byte1 = "0123456789ABCDEF".charAt(data[i] & 0x0f);
            result += byte0;
            result += byte1;
        }
        return result;
    }

    /**
     * Parses two base-16 digits per byte, so "0aff" gives {0x0A, (byte) 0xFF}. An odd trailing
     * digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hex2Bytes(String hex) {
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];

        for (int idx = 0; idx < len; ++idx) {
            bytes[idx] = (byte)(Integer.parseInt(hex.substring(idx * 2, idx * 2 + 2), 16));
        }

        return bytes;
    }

}

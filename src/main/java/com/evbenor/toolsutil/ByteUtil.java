/*
 * Decodes little-endian 32-bit values from byte arrays. bytesToFloat reuses the int decoder and
 * reinterprets the bits as an IEEE float.
 */
package com.evbenor.toolsutil;

public class ByteUtil {

    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 0);
    }

    public static float bytesToFloat(byte[] bytes, int offset) {
        return Float.intBitsToFloat(bytesToInt(bytes, offset));
    }

    private static int bytesToInt(byte[] bytes, int offset) {
        // & 0xff stops negative bytes from sign-extending. For example, bytes {0x01, 0x00, 0x00,
        // 0x00} give 1.
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }
}

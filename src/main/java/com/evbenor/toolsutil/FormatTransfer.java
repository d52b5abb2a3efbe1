/*
 * Swaps the byte order of an int. For example, 0x01020304 becomes 0x04030201.
 */
package com.evbenor.toolsutil;

public class FormatTransfer {

    public static int reverseInt(int value) {
        return Integer.reverseBytes(value);
    }
}

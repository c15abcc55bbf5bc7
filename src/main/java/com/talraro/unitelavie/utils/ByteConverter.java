/*
 * Decodes a 4- or 8-byte integer at a given offset in either byte order.
 */
package com.talraro.unitelavie.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads fixed-size numbers out of a byte array. Both methods throw IndexOutOfBoundsException when
 * fewer than 4 (or 8) bytes remain at offset.
 */
public class ByteConverter {

    private ByteConverter() {
        // blank
    }

    public static int toInteger(byte[] data, int offset, boolean littleEndian) {
        // Bytes 01 00 00 00 read as 1 in little-endian order and as 16777216 in big-endian order.
        // The array is wrapped, not copied, and a null array throws NullPointerException.
        return ByteBuffer.wrap(data, offset, Integer.BYTES)
                .order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
                .getInt();
    }

    public static long toLong(byte[] data, int offset, boolean littleEndian) {
        return ByteBuffer.wrap(data, offset, Long.BYTES)
                .order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
                .getLong();
    }
}

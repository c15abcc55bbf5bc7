/*
 * Static helpers read and write little-endian signed and unsigned integers, floats and UTF-16LE
 * strings in a ByteBuffer. Every method first switches the buffer's byte order to little-endian,
 * and that order stays on the buffer afterwards, so later plain ByteBuffer calls on it also use
 * little-endian. Overloads without a position use relative access and advance the position by the
 * value's width. Overloads with a position use absolute access and leave the position alone.
 * Unsigned getters widen into the next larger Java type, and unsigned setters keep only the low
 * bits of their wider argument.
 */
package com.talraro.unitelavie.performshare;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class SAUtilByteBuffer {
    public static byte getSignedByte(ByteBuffer buffer) {
        // Setting the order changes the caller's buffer; for a single byte it does not affect the
        // value.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.get();
    }

    public static void setSignedByte(ByteBuffer buffer, byte value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(value);
    }

    public static byte getSignedByte(ByteBuffer buffer, int position) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.get(position);
    }

    public static void setSignedByte(ByteBuffer buffer, int position, byte value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(position, value);
    }

    public static short getUnsignedByte(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The mask stops sign extension: a stored 0xFF reads as byte -1, and -1 & 0xFF gives 255,
        // so results range from 0 to 255.
        return (short)(buffer.get() & 0xFF);
    }

    public static void setUnsignedByte(ByteBuffer buffer, int value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Only the low eight bits are written, with no range check, so 300 is stored as 44 (300 &
        // 0xFF) and -1 as 0xFF.
        buffer.put((byte) (value&0xFF));
    }

    public static short getUnsignedByte(ByteBuffer buffer, int position) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return (short)(buffer.get(position) & 0xFF);
    }

    public static void setUnsignedByte(ByteBuffer buffer, int position, int value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(position, (byte)(value & 0xFF));
    }

    public static short getSignedShort(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }

    public static void setSignedShort(ByteBuffer buffer, short value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
    }

    public static short getSignedShort(ByteBuffer buffer, int position) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort(position);
    }

    public static void setSignedShort(ByteBuffer buffer, int position, short value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(position, value);
    }

    public static int getUnsignedShort(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes FE FF read little-endian form short 0xFFFE, which is -2, and masking with 0xFFFF
        // turns it into 65534.
        return buffer.getShort() & 0xFFFF;
    }

    public static void putUnsignedShort(ByteBuffer buffer, int value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Values above 65535 keep only their low 16 bits, so 65536 is written as 0.
        buffer.putShort((short)(value & 0xFFFF));
    }

    public static int getUnsignedShort(ByteBuffer buffer, int position) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort(position) & 0xFFFF;
    }

    public static void setUnsignedShort(ByteBuffer buffer, int position, int value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(position, (short)(value & 0xFFFF));
    }

    public static int getSignedInt(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    public static void setSignedInt(ByteBuffer buffer, int value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
    }

	public static void setSignedLong(ByteBuffer buffer, long value) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(value);
	}

    public static void setShort(ByteBuffer buffer, short value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
    }

	public static void setString(ByteBuffer buffer, String value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Writes two bytes per UTF-16 code unit with no byte order mark, length prefix or
        // terminator, so "ab" becomes 61 00 62 00 and a reader must learn the length some other
        // way.
        buffer.put(value.getBytes(Charset.forName("UTF-16LE")));
	}

	public static void setFloat(ByteBuffer buffer, float value) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putFloat(value);
	}

    public static float getFloat(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }

	public static int getSignedInt(ByteBuffer buffer, int position) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt(position);
	}

	public static void setSignedInt(ByteBuffer buffer, int position, int value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(position, value);
	}

    public static long getUnsignedInt(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The long mask keeps the int from being sign-extended: stored FF FF FF FF is int -1 and
        // comes back as 4294967295.
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public static void setUnsignedInt(ByteBuffer buffer, long value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Bits above 32 are dropped, so 4294967296L is written as 0 and 4294967295L as FF FF FF
        // FF.
        buffer.putInt((int)(value & 0xFFFFFFFFL));
    }

    public static long getUnsignedInt(ByteBuffer buffer, int position) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt(position) & 0xFFFFFFFFL;
    }

    public static void setUnsignedInt(ByteBuffer buffer, int position, long value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(position, (int)(value &  0xFFFFFFFFL));
    }
}

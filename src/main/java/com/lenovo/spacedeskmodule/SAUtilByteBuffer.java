/*
 * Reads and writes protocol fields in a java.nio.ByteBuffer in little-endian order: signed and
 * unsigned 8-, 16- and 32-bit values, a 64-bit long write, float reads and writes, and a UTF-16LE
 * string write. Every method first sets the byte order on the caller's own buffer (tmpBuf is the
 * same object, not a copy), so that order stays in force for any later ByteBuffer calls on it.
 * Overloads without loc use and advance the buffer position, while overloads with loc address an
 * absolute index and leave the position unchanged. Unsigned reads widen into the next larger Java
 * type, and unsigned writes keep only the low bits.
 */
package com.lenovo.spacedeskmodule;

/** Little-endian read and write helpers for protocol byte buffers. */
class SAUtilByteBuffer {

    public static byte getSignedByte(java.nio.ByteBuffer txtMsg)
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Reads one byte and advances the position by one. Too little remaining data throws
        // BufferUnderflowException.
        return tmpBuf.get();
    }

    public static void setSignedByte(java.nio.ByteBuffer buf, byte e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put(e);
    }

        public static byte getSignedByte(java.nio.ByteBuffer txtMsg, int loc)
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Absolute read: an out-of-range loc throws IndexOutOfBoundsException, and the position is
        // not moved.
        return tmpBuf.get(loc);
    }

    public static void setSignedByte(java.nio.ByteBuffer buf, int loc, byte e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put(loc, e);
    }

    public static short getUnsignedByte(java.nio.ByteBuffer txtMsg) /* unsigned byte*/
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Masking with 0xff prevents sign extension, so a stored 0xFF reads as 255 rather than -1.
        // Results range from 0 to 255.
        return  (short) (tmpBuf.get() & 0xff);

    }

    public static void setUnsignedByte(java.nio.ByteBuffer buf, int e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Only the low 8 bits are kept: 300 is written as 44, and -1 as 0xFF.
        buf.put((byte)(e&0xff) );
    }

   public static short getUnsignedByte(java.nio.ByteBuffer txtMsg, int loc) /* unsigned byte*/
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Same masking as the relative form, applied at absolute index loc.
        return  (short) (tmpBuf.get(loc) & 0xff);

    }

    public static void setUnsignedByte(java.nio.ByteBuffer buf, int loc, int e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put(loc, (byte)(e&0xff));
    }

    public static short getSignedShort(java.nio.ByteBuffer txtMsg)
        {
            java.nio.ByteBuffer tmpBuf;
            tmpBuf = txtMsg;
            tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // The two bytes are combined low byte first, so bytes 34 12 read as 0x1234.
            return  tmpBuf.getShort();
        }

        public static void setSignedShort(java.nio.ByteBuffer buf, short e)
        {
            buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            buf.putShort(e);
        }

        public static short getSignedShort(java.nio.ByteBuffer txtMsg, int loc)
        {
            java.nio.ByteBuffer tmpBuf;
            tmpBuf = txtMsg;
            tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            return  tmpBuf.getShort(loc);
        }

        public static void setSignedShort(java.nio.ByteBuffer buf, int loc, short e)
        {
            buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            buf.putShort(loc, e);
        }

        /* Reads an unsigned short at the current position. */
        public static int getUnsignedShort(java.nio.ByteBuffer txtMsg) {
            java.nio.ByteBuffer tmpBuf;
            tmpBuf = txtMsg;
            tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // Masking with 0xffff gives 0 to 65535, so bytes FF FF read as 65535 rather than -1.
            return  (tmpBuf.getShort() & 0xffff);
        }

        public static void putUnsignedShort(java.nio.ByteBuffer buf, int e)
        {
            buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // Values above 65535 wrap: 70000 is written as 4464.
            buf.putShort( (short)(e& 0xffff) );
        }


    public static int getUnsignedShort(java.nio.ByteBuffer txtMsg, int loc)
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return  (tmpBuf.getShort(loc) & 0xffff);
    }

    public static void setUnsignedShort(java.nio.ByteBuffer buf, int loc, int e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Absolute form of the same wrap; the position is unchanged.
        buf.putShort(loc, (short)(e&0xffff));
    }

    public static int getSignedInt(java.nio.ByteBuffer txtMsg)
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return  tmpBuf.getInt();
    }

    public static void setSignedInt(java.nio.ByteBuffer buf, int e) {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.putInt(e);
    }

    public static void setSignedLong(java.nio.ByteBuffer buf, long e) {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Writes eight bytes, lowest byte first. Too little space left throws
        // BufferOverflowException.
        buf.putLong(e);
    }

    public static void setShort(java.nio.ByteBuffer buf, short e) {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.putShort(e);
    }

public static void setString(java.nio.ByteBuffer buf, String e)
{
    buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
    // Writes two bytes per UTF-16 code unit, with no length prefix or terminator, so the reader
    // must learn the length some other way. "AB" becomes 41 00 42 00.
    buf.put(e.getBytes(java.nio.charset.Charset.forName("UTF-16LE")));
}


    public static void setFloat(java.nio.ByteBuffer buf, float e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.putFloat(e);    }

    public static float getFloat(java.nio.ByteBuffer buf)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Four bytes are read as an IEEE 754 float, low byte first.
        return buf.getFloat();
    }


    public static int getSignedInt (java.nio.ByteBuffer txtMsg, int loc)
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return tmpBuf.getInt(loc);
    }

    public static void setSignedInt (java.nio.ByteBuffer buf, int loc, int e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.putInt(loc, e);
    }



    /* Java has no unsigned int, so the value is returned as a long. */
    public static long getUnsignedInt(java.nio.ByteBuffer txtMsg)
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        long lRet = 0;
        // getInt sign-extends into the long, so bytes FF FF FF FF first give -1, and the mask on
        // the next line turns that into 4294967295.
        lRet = tmpBuf.getInt();
        lRet = lRet & 0xffffffffL;
        return lRet;
    }

    public static void setUnsignedInt(java.nio.ByteBuffer buf,  long e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        long longMaxInt = 4294967295L;         // Largest unsigned 32-bit value.
        // The mask keeps the low 32 bits, and the cast to int writes the same bit pattern, so
        // 4294967295 is stored as FF FF FF FF.
        buf.putInt((int)(e&longMaxInt) );
    }

    public static long getUnsignedInt(java.nio.ByteBuffer txtMsg, int loc)
    {
        java.nio.ByteBuffer tmpBuf;
        tmpBuf = txtMsg;
        tmpBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        long lRet=0;
        // Same widening as the relative form, read at absolute index loc without moving the
        // position.
        lRet= tmpBuf.getInt(loc);
        lRet= lRet & 0xffffffffL;
        return lRet;
    }

    public static void setUnsignedInt(java.nio.ByteBuffer buf, int loc,  long e)
    {
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        long longMaxInt = 4294967295L;         // Largest unsigned 32-bit value.
        // Absolute form of the same mask: a value of 4294967296 is stored as 0.
        buf.putInt(loc, (int)(e&longMaxInt) );
    }
}

/*
 * Platform of a peer, each bound to a one-byte code; toByte encodes it, and parse and isDefine map
 * a raw byte back.
 */
package com.talraro.unitelavie.service.common;

/**
 * 平台类型
 */
public enum PlatformType {

    Windows((byte) 0),            // Windows 平台
    Android((byte) 1),            // Android 平台
    IOS((byte) 2);                // IOS 平台

    private final Byte type;
    PlatformType(Byte type) {
        this.type = type;
    }

    public Byte toByte() {
        return this.type;
    }

    public static Integer getLength() {
        return 1;
    }

    public static boolean isDefine(byte val) {
        for (PlatformType item: PlatformType.values()) {
            if (item.toByte() == val)
                return true;
        }
        return false;
    }

    /**
     * Returns the constant whose code equals data, so 1 gives Android; an unmatched byte gives
     * null rather than an exception.
     */
    public static PlatformType parse(byte data) {
        for (PlatformType type: PlatformType.values()) {
            if (type.toByte() == data) return type;
        }

        return null;
    }
}

/*
 * Packet kinds, each bound to a one-byte wire code; toByte encodes a kind, and parse and isDefine
 * look a raw byte back up.
 */
package com.talraro.unitelavie.service.common;

public enum PacketType {
    HeartBeat((byte) 0),                    // 心跳
    General((byte) 1),                      // 常规
    Data((byte) 2),                         // 数据包
    Info((byte) 3);                         // 信息

    private final Byte type;
    PacketType(Byte type) {
        this.type = type;
    }

    public Byte toByte() {
        return this.type;
    }

    public static Integer getLength() {
        return 1;
    }

    public static boolean isDefine(byte val) {
        for (PacketType item: PacketType.values()) {
            if (item.toByte() == val)
                return true;
        }
        return false;
    }

    /** 由原始数据转换为包类型
     *
     * @param data 数据
     * @return 包类型
     */
    public static PacketType parse(byte data) {
        // Scans the four constants in order, so a byte of 3 yields Info, while a byte that matches
        // none, such as 9, yields null, which callers must check.
        for (PacketType type: PacketType.values()) {
            if (type.toByte() == data) return type;
        }

        return null;
    }
}

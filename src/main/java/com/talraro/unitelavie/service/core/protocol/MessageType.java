/*
 * Enum of message types, each bound to the one-byte code that identifies it on the wire. parse and
 * isDefine look codes up by a linear scan over values(), and getLength gives the width of the
 * field. Every code listed is distinct, so a scan finds at most one match.
 */
package com.talraro.unitelavie.service.core.protocol;

/**
 * 消息类型
 */
public enum MessageType {

    Ignore((byte) 0x00),

    Connect((byte) 0x01),
    Disconnect((byte) 0x02),
    Accept((byte) 0x03),
    Reject((byte) 0x04),

    GroupDiscovery((byte) 0x10),
    ExitGroup((byte) 0x11),

    QueryDriveShareInfo((byte) 0x20),
    DriveShareInfoResult((byte) 0x21),

    InitProjection((byte) 0x22),
    InitProjectionResult((byte) 0x23),
    StopProjection((byte) 0x24),
    StopProjectionResult((byte) 0x25),
    ReconnectProjection((byte) 0x26),
    ReconnectProjectionResult((byte) 0x27),

    WebRTCReady((byte) 0x28),
    WebRTCOffer((byte) 0x29),
    WebRTCAnswer((byte) 0x2A),
    WebRTCClosed((byte) 0x2B),

    FileList((byte) 0x30),
    FileData((byte) 0x31),
    FolderData((byte) 0x32),
    PrepareDataTransfer((byte) 0x33),
    PrepareDataTransferResult((byte) 0x34),
    CancelTransferData((byte) 0x35),
    TransferError((byte) 0x36),
    TransferDataCompleted((byte) 0x37),
    CloseTransferData((byte) 0x38),
    CalculateData((byte) 0x39),
    CalculateDataResult((byte) 0x3A),
    StartTransferData((byte) 0x3B),
    SetTransferDataSource((byte) 0x3C),
    SetTransferDataSourceResult((byte) 0x3D),
    TransferDataConfirm((byte) 0x3E),
    TransferDataConfirmResult((byte) 0x3F),
    FileListConfirm((byte) 0x40),

    Share((byte) 0x50),
    ShareResult((byte) 0x51),
    ShareCancel((byte) 0x52),

    PhotoChange((byte) 0x60),
    PhotoChangeConfirm((byte) 0x61),
    PhotoCopy((byte) 0x62),
    PhotoCopyResult((byte) 0x63),

    PickupCompleted((byte) 0x64),
    PickupEngineSwith((byte) 0x6A),

    /**
     * Codes from 0x80 up are negative as Java bytes: (byte) 0x80 is -128, and a received byte 0x80
     * is also -128. The comparisons in parse and isDefine therefore still match.
     */
    EnableAutoSleep((byte) 0x80),
    DisableAutoSleep((byte) 0x81),

    UpdateMachineInfo((byte) 0x82),
    UpdateGroupInfo((byte) 0x83),
    GetMachineUsername((byte) 0x84),
    GetMachineUsernameResult((byte) 0x85),

    Result((byte) 0x8F),
    ;

    private final byte type;

    MessageType(byte type) {
        this.type = type;
    }

    public byte toByte() {
        return type;
    }

    /**
     * Runs the same scan as parse, so it returns true exactly when parse would return a non-null
     * value.
     */
    public static boolean isDefine(byte type) {
        MessageType[] types = MessageType.values();
        for (MessageType msgType : types) {
            if (msgType.toByte() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the constant whose code equals value; for example, 0x31 gives FileData. An unlisted
     * code such as 0x05 gives null rather than throwing, so callers must handle null.
     */
    public static MessageType parse(byte value) {
        MessageType[] values = MessageType.values();
        for (MessageType messageType : values) {
            if (messageType.toByte() == value) {
                return messageType;
            }
        }
        return null;
    }

    /**
     * Width of the type field in bytes, which is 1 because every code fits a single byte.
     */
    public static int getLength() {
        return 1;
    }
}

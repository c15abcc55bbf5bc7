package com.talraro.unitelavie.service.common;

/**
 * 机器类型信息
 */
public enum MachineType {
    /**
     * Serialized by name under the MachineInfo key Type; covers both PCs and phones or tablets.
     */
    Notebook,       // 笔记本设备
    Desktop,        // 台式设备
    AllInOne,       // All in one 一体机
    Tablet,         // 平板电脑
    Convertible,    // 二合一设备
    Detachable,     // 可分离式平板电脑
    IPhone,         // iPhone 手机
    IPad,           // iPad 平板
    AndroidPhone,   // Android 手机
    AndroidPad      // Android 平板
}

package com.talraro.unitelavie.service.common;

/** 拒绝连接原因
 */
public enum ConnectRejectReason {
    /**
     * Constant order fixes ordinal(), so append new reasons at the end rather than inserting.
     */
    Unknown,                    // 未知
    UserRejected,               // 用户拒绝
    UINotReady,                 // 界面未准备好
    PairedWithOtherMachine,     // 已经与其它机器配对
    NotSameGroup,               // 不是同一个组内
    IncorrectGroupPwd           // 组密码错误
}

/*
 * Outcome codes for a data transfer: network or child machine disconnection, parent internal
 * error, missing item, low disk, success, cancel.
 */
package com.talraro.unitelavie.service.common;

public enum DataTransferError {
    ErrorNetworkDisconnected,           // 网络断开
    ErrorChildMachineDisconnected,      // 子PC断开
    ErrorParentMachineInternalError,    // 主PC内部错误
    ErrorNotExist,                      // 不存在
    ErrorDiskspaceNotEnough,            // 磁盘空间不足
    ErrorNoError,                       // 正确
    ErrorCancel;                        // 取消传输
}

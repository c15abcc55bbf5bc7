package com.talraro.unitelavie.service.common;

/**
 * 传输类型定义
 */
public enum TransferType {
    /**
     * Separate from DataTransferType, which lists data categories.
     */
    Moving,         // 文件转移
    Photo,          // 照片接收
    Share           // 分享
}

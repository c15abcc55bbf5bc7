/*
 * Kinds of share task; ShareWriteTask identifies itself as SHARE_WRITE.
 */
package com.talraro.unitelavie.service.core.task;

public enum TaskType {
    SHARE_READ,
    SHARE_WRITE,
}

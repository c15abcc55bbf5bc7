package com.talraro.unitelavie.service.common;

/** 投影状态信息
 */
public enum ProjectionState {
    /**
     * The three possible answers to a projection request.
     */
    ACCEPT,   // 接受
    REJECT,   // 拒绝
    BUSY      // 忙
}

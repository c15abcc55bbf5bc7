package com.talraro.unitelavie.service.common;

/** 投影事件类型
 */
public enum ProjectionEventType {
    /**
     * 初始化投影
     */
    INIT,
    /**
     * 等待
     */
    WAIT,
    /**
     * 投影准备完成
     */
    READY,
    /**
     * 开始投影
     */
    START,
    /**
     * 重连投影
     */
    RECONNECT,
    /**
     * 停止投影
     */
    STOP,
    /**
     * 强制停止投影
     */
    STOP_FORCE,
    /**
     * 对端忙
     */
    BUSY,
    /**
     * 请求被拒绝
     */
    REJECT,
    /**
     * 连接断开
     */
    CLOSED,
    /**
     * 超时
     */
    TIME_OUT,
    /**
     * 执行失败
     */
    FAILURE
}

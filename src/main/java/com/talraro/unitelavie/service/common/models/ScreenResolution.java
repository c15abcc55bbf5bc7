/*
 * Holds a screen width and height, serialized by fastjson2 under the lowercase keys width and
 * height.
 */
package com.talraro.unitelavie.service.common.models;

import com.alibaba.fastjson2.annotation.JSONField;

/**
 * 记录屏幕分辨率信息
 */

public class ScreenResolution {
    /**
     * 宽度
     */
    @JSONField(name = "width")
    private int Width;
    /**
     * 高度
     */
    @JSONField(name = "height")
    private int Height;

    /**
     * The no-arg form leaves both sides at 0, and no check rejects zero or negative sizes.
     */
    public ScreenResolution() {
    }

    public ScreenResolution(int width, int height) {
        Width = width;
        Height = height;
    }

    public int getHeight() {
        return Height;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public int getWidth() {
        return Width;
    }

    public void setWidth(int width) {
        Width = width;
    }
}

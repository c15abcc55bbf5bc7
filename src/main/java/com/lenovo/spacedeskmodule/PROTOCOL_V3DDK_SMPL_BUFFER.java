/*
 * A plain holder: its fields are set and read as they are, with no copying and no checks.
 */
package com.lenovo.spacedeskmodule;

/**
 * One received packet: its header, the bytes that followed it (null when none), and how the
 * frame-buffer processor treats it. A new buffer has an empty header and is neither a CLEAR nor a
 * PRESENT marker.
 */
class PROTOCOL_V3DDK_SMPL_BUFFER {

    /**
     * Starts as an empty header object. setHeader replaces the object, while getHeader returns it
     * for changing in place.
     */
    private PROTOCOL_SPCDSK_SMPL_HEADER m_Header = new PROTOCOL_SPCDSK_SMPL_HEADER();
    private byte[] m_Data = null;
    private CONST.SA_THREAD_RENDER_OPTION m_ThreadRenderOption = CONST.SA_THREAD_RENDER_OPTION.SA_THREAD_RENDERER_OPTION_UNINITIALIZED;

    public PROTOCOL_SPCDSK_SMPL_HEADER getHeader() {
        return m_Header;
    }

    public void setHeader(PROTOCOL_SPCDSK_SMPL_HEADER header) {
        m_Header = header;
    }

    public byte[] getData() {
        return m_Data;
    }

    public void setData(byte[] data) {
        // The array itself is kept, not a copy, so later writes to it show through getData.
        m_Data = data;
    }

    public CONST.SA_THREAD_RENDER_OPTION getThreadRenderOption() {
        return m_ThreadRenderOption;
    }

    public void setThreadRenderOption(CONST.SA_THREAD_RENDER_OPTION threadRenderOption) {
        m_ThreadRenderOption = threadRenderOption;
    }
}

/*
 * Cancel notice naming the share it withdraws. The share id sits in its own field, not in the
 * message id.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;

/**
 * Withdraws a share offer before the transfer starts.
 */
public class ShareCancelMessage extends AbstractMessage {

    /**
     * 共享 id
     */
    @JSONField(name = "share_id")
    private String shareId;

    /**
     * No-argument form for decoding; shareId stays null until it is set.
     */
    public ShareCancelMessage() {
        super(MessageType.ShareCancel);
    }

    public ShareCancelMessage(String shareId) {
        super(MessageType.ShareCancel);
        this.shareId = shareId;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }
}

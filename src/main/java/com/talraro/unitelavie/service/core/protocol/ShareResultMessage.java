/*
 * Reports the outcome of a share as a ShareResult message, echoing a share id and type alongside a
 * ShareError written under the share_error key.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.ShareError;
import com.talraro.unitelavie.service.common.ShareType;

public class ShareResultMessage extends AbstractMessage {

    /**
     * 共享 id
     */
    @JSONField(name = "share_id")
    private String shareId;

    /**
     * 共享类型
     */
    @JSONField(name = "share_type")
    private ShareType shareType;

    /**
     * 错误
     */
    @JSONField(name = "share_error")
    private ShareError error;

    /**
     * Leaves all three fields null, for filling through setters or by deserialisation.
     */
    public ShareResultMessage(){
        super(MessageType.ShareResult);
    }

    /**
     * The arguments are not in field order: the share type comes second and the error comes last.
     */
    public ShareResultMessage(String shareId, ShareType shareType, ShareError error){
        super(MessageType.ShareResult);
        this.shareId = shareId;
        this.error = error;
        this.shareType = shareType;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }

    public ShareError getError() {
        return error;
    }

    public void setError(ShareError error) {
        this.error = error;
    }
}

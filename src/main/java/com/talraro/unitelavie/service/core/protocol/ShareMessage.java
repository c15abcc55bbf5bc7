/*
 * Carries one share request as a Share message, with fastjson2 mapping each field to the
 * snake_case JSON key in its annotation. The empty constructor leaves id, type and contents null
 * and the length at zero, suiting deserialisation followed by setters, while the four-argument
 * constructor fills every field at once.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.ShareType;

import java.util.List;

public class ShareMessage extends AbstractMessage {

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
     * 内容
     */
    @JSONField(name = "contents")
    private List<String> contents;

    /**
     * 内容总大小
     */
    @JSONField(name = "contents_length")
    private Long length = 0L;

    public ShareMessage(){
        super(MessageType.Share);
    }

    /**
     * The length is stored as given, so passing null replaces the zero default with null.
     */
    public ShareMessage(String shareId, ShareType shareType, List<String> contents, Long length){
        super(MessageType.Share);
        this.shareId = shareId;
        this.shareType = shareType;
        this.contents = contents;
        this.length = length;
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

    public List<String> getContents() {
        return contents;
    }

    public void setContents(List<String> contents) {
        this.contents = contents;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

}

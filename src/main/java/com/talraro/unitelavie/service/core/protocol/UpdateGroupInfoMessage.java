/*
 * Pushes a whole GroupInfo to peers. Inside "info", the nested object uses GroupInfo's own
 * capitalized keys Id, Name, Pwd and Machines.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.models.GroupInfo;

/**
 * Sends the group info as one nested object under the key "info", like UpdateMachineInfoMessage.
 * Its password is AES-encrypted text.
 */
public class UpdateGroupInfoMessage extends AbstractMessage {

    /**
     * 群组信息
     */
    @JSONField(name = "info")
    private GroupInfo groupInfo;

    public UpdateGroupInfoMessage() {
        super(MessageType.UpdateGroupInfo);
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    /**
     * Only the reference is stored, so later edits to that GroupInfo change what gets serialized.
     */
    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }
}

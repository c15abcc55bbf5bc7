/*
 * Event message whose two final fields hold a list of content strings and the ShareType that
 * applies to them; both are set once in the constructor, read through getters, and printed by
 * toString for logging.
 */
package com.talraro.unitelavie.event;

import com.talraro.unitelavie.service.common.ShareType;

import java.util.List;

public class ActionSendListEventMsg implements IEventMsg{

    private final List<String> mContentList;
    private final ShareType mShareType;

    public ActionSendListEventMsg(List<String> contentList, ShareType shareType) {
        this.mContentList = contentList;
        this.mShareType = shareType;
    }

    public List<String> getContentList() {
        return mContentList;
    }

    public ShareType getShareType() {
        return mShareType;
    }

    @Override
    public String toString() {
        return "ActionSendListEventMsg{" +
                "mContentList=" + mContentList +
                ", mShareType=" + mShareType +
                '}';
    }
}

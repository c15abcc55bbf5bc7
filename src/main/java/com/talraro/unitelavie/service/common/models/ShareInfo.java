/*
 * Describes one share tied to a machineId: its share id, role, state, payload type, the content
 * strings and a total length. It only holds values, and nothing keeps contentsLength in step with
 * contents.
 */
package com.talraro.unitelavie.service.common.models;

import com.talraro.unitelavie.service.common.ShareRole;
import com.talraro.unitelavie.service.common.ShareState;
import com.talraro.unitelavie.service.common.ShareType;

import java.util.Collection;

public class ShareInfo {
    private String machineId;
    private String shareId;
    private ShareRole shareRole;
    private ShareState state;
    private ShareType shareType;
    /**
     * Held by reference: the constructor and the setter store the caller's collection, so later
     * changes to it show through here.
     */
    private Collection<String> contents;
    /**
     * Boxed, so it stays null until setContentsLength runs; no code here derives it from contents.
     */
    private Long contentsLength;

    public ShareInfo() {
    }

    /**
     * Leaves shareRole and contentsLength null, so callers that need them must call their setters
     * afterwards.
     */
    public ShareInfo(String machineId, String shareId, ShareType shareType, ShareState state, Collection<String> contents) {
        this.machineId = machineId;
        this.shareId = shareId;
        this.state = state;
        this.shareType = shareType;
        this.contents = contents;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public ShareRole getShareRole() {
        return shareRole;
    }

    public void setShareRole(ShareRole shareRole) {
        this.shareRole = shareRole;
    }

    public ShareState getState() {
        return state;
    }

    public void setState(ShareState state) {
        this.state = state;
    }

    public ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }

    public Collection<String> getContents() {
        return contents;
    }

    public void setContents(Collection<String> contents) {
        this.contents = contents;
    }

    public Long getContentsLength() {
        return contentsLength;
    }

    public void setContentsLength(Long contentsLength) {
        this.contentsLength = contentsLength;
    }
}

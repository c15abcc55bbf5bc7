/*
 * JSON message of type CalculateData that carries a list of transfer items under the key items,
 * next to the inherited id and msg_type.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.models.DataTransferItem;

import java.util.List;

public class CalculateDataMessage extends AbstractMessage {

    @JSONField(name = "items")
    private List<DataTransferItem> items;

    public CalculateDataMessage() {
        super(MessageType.CalculateData);
    }

    /**
     * The given id replaces the random UUID set by the base constructor. The list reference is
     * stored as passed, and a null list stays null.
     */
    public CalculateDataMessage(String id, List<DataTransferItem> items) {
        super(MessageType.CalculateData);
        super.setId(id);
        this.items = items;
    }

    @Override
    public String getId() {
        return super.getId();
    }

    @Override
    public void setId(String id) {
        super.setId(id);
    }

    public List<DataTransferItem> getItems() {
        return items;
    }

    public void setItems(List<DataTransferItem> items) {
        this.items = items;
    }
}

/*
 * Holds received messages together with a timestamp string, exposed through plain getters and
 * setters, with no other logic.
 */
package com.bravario.android.data.model;

import java.util.List;

public class ReceivedMessageList {
    /**
     * Capitalized field names are kept as they are, since any serializer that maps by field name
     * reads them exactly.
     */
    protected List<ReceivedMessage> MessagesList;
    protected String Timestamp;

    public List<ReceivedMessage> getMessagesList() {
        return MessagesList;
    }

    public void setMessagesList(List<ReceivedMessage> messagesList) {
        this.MessagesList = messagesList;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.Timestamp = timestamp;
    }
}

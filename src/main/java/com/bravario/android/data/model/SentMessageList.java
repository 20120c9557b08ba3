/*
 * Holds a list of SentMessage objects and a timestamp string behind plain getters and setters,
 * with no checks; the setter stores the list reference it is given.
 */
package com.bravario.android.data.model;

import java.util.List;

public class SentMessageList {
    protected List<SentMessage> MessagesList;
    protected String Timestamp;

    public List<SentMessage> getMessagesList() {
        return MessagesList;
    }

    public void setMessagesList(List<SentMessage> messagesList) {
        MessagesList = messagesList;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }
}

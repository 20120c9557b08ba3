/*
 * Container pairing a list of wink messages with a timestamp string; the setter keeps the given
 * list reference rather than a copy.
 */
package com.bravario.android.data.model;

import java.util.List;

/*
/ Wink messages class holding the wink message list
 */
public class WinkMessageList {
    protected List<WinkMessage> MessagesList;
    protected String Timestamp;

    public List<WinkMessage> getMessagesList() {
        return MessagesList;
    }

    public void setMessagesList(List<WinkMessage> entriesList) {
        this.MessagesList = entriesList;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }
}

package com.bravario.android.data.model;

/**
 * A message received from another user, with the sender's name and position.
 */
public class ReceivedMessage extends Message {
    protected String Sender;
    protected int Lat;
    protected int Lon;

    public String getSender() {
        return Sender;
    }

    public void setSender(String sender) {
        Sender = sender;
    }

    public void setLat(int lat) {
        Lat = lat;
    }

    public void setLon(int lon) {
        Lon = lon;
    }
}

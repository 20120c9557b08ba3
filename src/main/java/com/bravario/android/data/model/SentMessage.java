package com.bravario.android.data.model;

import android.content.Context;

public class SentMessage extends Message {
    protected PhotoData photoData;
    /**
     * -1 means no wink. isWink treats any value of 0 or above, including 0, as a wink type.
     */
    protected int winkType = -1;

    /** Local message status; transient, so not serialized */
    protected transient int status = 2;

    public PhotoData getPhotoData() {
        return photoData;
    }

    public void setPhotoData(PhotoData photoData) {
        this.photoData = photoData;
    }

    public void setPhotoData(byte[] photoBytes) {
        // Wraps the given bytes in a new PhotoData and replaces any previous one.
        this.photoData = new PhotoData(photoBytes);
    }

    protected String Recipient;

    public String getRecipient() {
        return Recipient;
    }

    public void setRecipient(String recipient) {
        this.Recipient = recipient;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Is this message a wink, i.e. is a wink type set? */
    public boolean isWink() {
        return this.winkType >= 0;
    }

    public int getWinkType() {
        return winkType;
    }

    public void setWinkType(int winkType) {
        this.winkType = winkType;
    }

    /**
     * Given a from-name, return the wink message body for this message's body and wink type
     *
     * @param appContext        for localized strings
     * @param fromNameOrPrefix  from-name or "from-name: " prefix if part of a string
     * @return String
     */
    public String getWinkBody(Context appContext, String fromNameOrPrefix) {
        // Uses this message's own body and its current winkType.
        return WinkMessage.getWinkBody(appContext, fromNameOrPrefix, getBody(), winkType);
    }

}

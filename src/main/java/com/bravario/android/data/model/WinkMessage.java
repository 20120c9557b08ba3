/*
 * Message subclass that adds a sender and a numeric wink type, and turns that type into display
 * text. It uses a localized template for known types and otherwise the raw message body.
 */
package com.bravario.android.data.model;

import android.content.Context;

import com.bravario.android.R;

/*
/ WINK message model class
 */
public class WinkMessage extends Message {
    protected String Sender;
    protected int winkType;

    public String getSender() {
        return Sender;
    }

    public void setSender(String sender) {
        Sender = sender;
    }

    public String getWinkBody(Context context) {
        // Supplies the stored sender as the name and the inherited body as the fallback text.
        return getWinkBody(context, getSender(), getBody(),winkType);
    }

    public static String getWinkBody(Context context, String name, String rawBody, int winkType) {
        // Each of types 0 to 4 selects its own string resource and substitutes the name; any other
        // value returns rawBody unchanged, so type 7 yields the original body text.
        switch (winkType) {
            case 0:
                return String.format(context.getString(R.string.sam_messages_wink_only), name);
            case 1:
                return String.format(context.getString(R.string.sam_messages_wink_gps), name);
            case 2:
                return String.format(context.getString(R.string.sam_messages_wink_drink), name);
            case 3:
                return String.format(context.getString(R.string.sam_messages_wink_dinner), name);
            case 4:
                return String.format(context.getString(R.string.sam_messages_wink_dance), name);
            default:
                return rawBody;
        }
    }


    public int getWinkType() {
        return winkType;
    }

    public void setWinkType(int winkType) {
        this.winkType = winkType;
    }
}

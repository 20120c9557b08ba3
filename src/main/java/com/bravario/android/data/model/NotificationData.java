package com.bravario.android.data.model;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Data class used to store relevant information received via push notification.
 */
public class NotificationData {
	
	// Keys for bundle extras
	/** Notification type (ex. MatchFound, Message...) */
	public static final String bndl_NotifType = "type";
	/** Notification message body. */
	public static final String bndl_NotifMsgBody = "body";
	/** The username of the user who sent a message or like. */
	public static final String bndl_NotifMsgInterlocutor = "sender";
	/** Read: "Associated Message ID". The local message ID associated with the notification. */
	public static final String bndl_NotifMsgId = "assoc_id";
	
	
	public String type;
	public String body;
	public String sender;
	public long messageId;	
		
	public static NotificationData fromBundle(Bundle bundle) {
		// Arguments follow the constructor's order of body, sender, type, id, not the order of the
		// keys above.
		return new NotificationData(
				bundle.getString(bndl_NotifMsgBody),
				bundle.getString(bndl_NotifMsgInterlocutor),
				bundle.getString(bndl_NotifType),
				bundle.getString(bndl_NotifMsgId)
		);
		
	}
	
	public static NotificationData makeDefault() {
		// An empty bundle gives null strings and messageId -1.
		return fromBundle(new Bundle());
	}
	
	public Bundle toBundle() {
		
		Bundle result = new Bundle();
		
		result.putString(bndl_NotifType, type);
		result.putString(bndl_NotifMsgBody, body);
		result.putString(bndl_NotifMsgInterlocutor, sender);
		// The id goes out as a string so fromBundle reads it back the same way; -1 becomes "-1"
		// and parses back to -1.
		result.putString(bndl_NotifMsgId, String.valueOf(messageId));
		
		return result;
	}
		
	/**
	 * Creates the notification data; an empty associated message ID becomes -1.
	 */
	public NotificationData (String body, String sender, String type, String assoc_id) {

		// Initialize member fields
		this.body = body;
		this.sender = sender;
		this.type = type;
		// A non-empty id that is not a number throws NumberFormatException here.
		this.messageId = TextUtils.isEmpty(assoc_id) ? -1L : Long.valueOf(assoc_id);
	}
}

/*
 * Adds a fixed type and sub-type, the correspondent's name and a mutable status to the shared
 * message fields. getProcessedBody uses type and sub-type to pick between the stored body and a
 * wink body built by WinkMessage.
 */
package com.bravario.android.data.model;

import android.content.Context;

/**
 * Model for shared conversation message fields.
 */
public class ConversationMessage extends Message {


	protected final int type;
	protected final int subType;
	
	protected String interlocutor;
	
	protected int status;
	
	public ConversationMessage(int type, int subType) {
		this.type = type;
		this.subType = subType;
	}
	
	/**
	 * Only types TYPE_SENT and 3 with a sub-type other than MESSAGE_TYPE_NORMAL are rewritten. For
	 * example, type 2 with sub-type 0 passes conversationUser, type 3 passes interlocutor, and
	 * type 1 returns the raw body.
	 */
	public String getProcessedBody(Context context, String conversationUser) {
		String result = super.getBody();
		switch (type) {
			case Message.TYPE_SENT:
			case 3:
				if (subType != Message.MESSAGE_TYPE_NORMAL)
					result = WinkMessage.getWinkBody(context, type != Message.TYPE_SENT ? interlocutor : conversationUser, result, subType);
		}
		return result;
	}
	
	public int getType() { return this.type; }
	public int getSubType() { return this.subType; }
	
	/** Get the user name of the correspondent for this conversation. */
	public String getInterlocutor() { return this.interlocutor; }
	public void setInterlocutor(String interlocutor) { this.interlocutor = interlocutor; }
	
	public int getStatus() { return this.status; }

	public void setStatus(int status) { this.status = status; }
}

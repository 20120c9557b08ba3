/*
 * Loads, converts, marks read and deletes messages held in four content-provider tables, chosen by
 * a type code: 1 received, 2 sent, 3 wink, 4 alert. get dispatches to a per-type getter, which
 * opens a one-row cursor through getCursor, fills a new model with fromCursor and closes the
 * cursor. fromCursor sets the columns shared by all messages and then the fields of the exact
 * model class. markMessageRead and deleteMessage send updates and deletes through the
 * ContentResolver using the same table URIs.
 */
package com.bravario.android.factory;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bravario.android.data.model.AlertMessage;
import com.bravario.android.data.model.Message;
import com.bravario.android.data.model.ReceivedMessage;
import com.bravario.android.data.model.SentMessage;
import com.bravario.android.data.model.WinkMessage;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.util.AppLog;

public class MessageFactory {
	private static final String TAG = "SAM" + MessageFactory.class.getSimpleName();
	
	/* 
	 * GETTERS ===========================================================
	 */
	
	protected static Cursor getCursor(Context ctx, Uri contentUri, String idColumn, long msgId) {
		Cursor c = ctx.getContentResolver().query(
				contentUri,
				null,
				idColumn + "=?",
				new String[] {
					Long.toString(msgId)
				},
				null
			);
		// The result is either null, when the query returned null or matched nothing, or a cursor
		// already on its first row; the caller must close a non-null cursor.
		if (c != null && !c.moveToFirst()) {
			c.close();
			c = null;
		}
		return c;
	}
	
	public static Message get(Context ctx, long msgId, int type) {
		Message result;
		switch (type) {
		case 1:
			result = getReceived(ctx, msgId);
			break;
		case 2:
			result = getSent(ctx, msgId);
			break;
		case 3:
			result = getWink(ctx, msgId);
			break;
		case 4:
			result = getAlert(ctx, msgId);
			break;
		default:
			// An unknown type code is logged with a new Exception to capture the call stack, and
			// null is returned.
			AppLog.logError(TAG, "Invalid type " + type + " with ID " + msgId, new Exception());
			result = null;
		}
		return result;
	}
	
	public static ReceivedMessage getReceived(Context ctx, long msgId) {
		Cursor c = getCursor(ctx, SamContent.ReceivedMessageDao.CONTENT_URI, "_id", msgId);
		if (c == null) {
			return null;
		} else {
			// The getter owns the cursor from getCursor and closes it after copying the row into
			// the model.
			ReceivedMessage ret = fromCursor(c, new ReceivedMessage());
			c.close();
			return ret;
		}
	}
	
	public static SentMessage getSent(Context ctx, long msgId) {
		Cursor c = getCursor(ctx, SamContent.SentMessageDao.CONTENT_URI, "_id", msgId);
		if (c == null) {
			return null;
		} else {
			SentMessage ret = fromCursor(c, new SentMessage());
			c.close();
			return ret;
		}
	}
	
	public static WinkMessage getWink(Context ctx, long msgId) {
		Cursor c = getCursor(ctx, SamContent.WinkMessageDao.CONTENT_URI, "_id", msgId);
		if (c == null) {
			return null;
		} else {
			WinkMessage ret = fromCursor(c, new WinkMessage());
			c.close();
			return ret;
		}
	}
	
	public static AlertMessage getAlert(Context ctx, long msgId) {
		Cursor c = getCursor(ctx, SamContent.AlertMessageDao.CONTENT_URI, "_id", msgId);
		if (c == null) {
			return null;
		} else {
			AlertMessage ret = fromCursor(c, new AlertMessage());
			c.close();
			return ret;
		}
	}
	
	/* ===================================================================
	 * CONVERTERS ========================================================
	 */
	
	public static <T extends Message> T fromCursor(Cursor c, T msg) {
		// set the common data
		msg.setBody(c.getString(c.getColumnIndex("body")));
		msg.setGender(c.getInt(c.getColumnIndex("sex")));
		// is_read is stored as an integer, and only the value 1 counts as read.
		msg.setIsRead(c.getInt(c.getColumnIndex("is_read")) == 1);
		msg.setMessagePhoto(c.getString(c.getColumnIndex("photo")));
		msg.setDateSent(c.getString(c.getColumnIndex("date_sent")));
		
		// set the specific data
		if (msg.getClass().equals(ReceivedMessage.class)) {
			ReceivedMessage rm = (ReceivedMessage) msg;
			rm.setID(c.getLong(c.getColumnIndex("_id")));
			rm.setSender(c.getString(c.getColumnIndex("sender")));
			// Latitude and longitude are read with getInt here, so any fractional part is dropped.
			rm.setLat(c.getInt(c.getColumnIndex("lat")));
			rm.setLon(c.getInt(c.getColumnIndex("lon")));
		} else if (msg.getClass().equals(SentMessage.class)) {
			SentMessage sm = (SentMessage) msg;
			sm.setID(c.getLong(c.getColumnIndex("_id")));
			sm.setRecipient(c.getString(c.getColumnIndex("sent_to")));
			sm.setWinkType(c.getInt(c.getColumnIndex("wink_type")));
			sm.setStatus(c.getInt(c.getColumnIndex("status")));
		} else if (msg.getClass().equals(WinkMessage.class)) {
			WinkMessage wm = (WinkMessage) msg;
			wm.setID(c.getLong(c.getColumnIndex("_id")));
			wm.setSender(c.getString(c.getColumnIndex("sender")));
			wm.setWinkType(c.getInt(c.getColumnIndex("wink_type")));
		} else if (msg.getClass().equals(AlertMessage.class)) {
			// nothing to do here
		}
		
		return msg;
	}
	
	public static SentMessage fromContentValuesAsSent(ContentValues cv) {
		SentMessage product = new SentMessage();
			
		product.setRecipient(cv.getAsString("sent_to"));
		product.setStatus(cv.getAsInteger("status"));
		product.setBody(cv.getAsString("body"));
		product.setDateSent(cv.getAsString("date_sent"));
		// Optional keys are copied only when present; an absent is_read defaults to unread, while
		// absent gender, ID and photo data leave the model untouched.
		if (cv.containsKey("sex")) {
			product.setGender(cv.getAsInteger("sex"));
		}
		if (cv.containsKey("_id")) {
			// The ID is read as an Integer and passed on as its int value.
			product.setID(cv.getAsInteger("_id").intValue());
		}
		if (cv.containsKey("is_read")) {
			product.setIsRead(cv.getAsBoolean("is_read"));
		} else {
			product.setIsRead(false);
		}
		if (cv.containsKey("photo_data")) {
			product.setPhotoData(cv.getAsByteArray("photo_data"));
		}
		
		return product;
	}
	
	/* ===================================================================
	 * MODIFIERS =========================================================
	 */
	
	public static void markMessageRead(Context ctx, Message msg) {
		// Only unread messages with a positive ID trigger an update; a zero or negative ID means
		// the message has no stored row to change.
		if (!msg.isRead() && msg.getID() > 0) {
			final Uri baseUri;
			final String idColumn;
			if (msg.getClass().equals(ReceivedMessage.class)) {
				baseUri = SamContent.ReceivedMessageDao.CONTENT_URI;
				idColumn = "_id";
			} else if (msg.getClass().equals(WinkMessage.class)) {
				baseUri = SamContent.WinkMessageDao.CONTENT_URI;
				idColumn = "_id";
			} else if (msg.getClass().equals(SentMessage.class)) {
				// do nothing for sent messages
				return;
			} else {
				AppLog.logError(TAG, "Invalid type " + msg.getClass() + " with ID " + msg.getID(), new Exception());
				return;
			}

			ContentValues cv = new ContentValues();
			cv.put("is_read", 1);

			// The markAsRead=1 query parameter goes to the provider along with the is_read=1
			// value, and the row is matched by its ID column.
			ctx.getContentResolver().update(
					baseUri.buildUpon().appendQueryParameter("markAsRead", "1").build(),
					cv,
					idColumn + "=?",
					new String[] {
						Long.toString(msg.getID())
					}
				);
		}
	}
	
	/**
	 * Performs the ContentResolver delete operation for a specified stored message ID.
	 * 
	 * @param ctx	A context.
	 * @param msgId	A message ID.
	 * @param type	The message type.
	 */
	public static void deleteMessage(Context ctx, long msgId, int type) {
		final Uri baseUri;
		
		switch (type) {
		case 1:
			baseUri = SamContent.ReceivedMessageDao.CONTENT_URI;
			break;
		case 2:
			baseUri = SamContent.SentMessageDao.CONTENT_URI;
			break;
		case 3:
			baseUri = SamContent.WinkMessageDao.CONTENT_URI;
			break;
		case 4:
			baseUri = SamContent.AlertMessageDao.CONTENT_URI;
			break;
		default:
			AppLog.logError(TAG, "Invalid type " + type + " with ID " + msgId, new Exception());
			return;
		}
		
		// The row is addressed by appending its ID to the table URI rather than by a selection, so
		// no selection arguments are passed.
		ctx.getContentResolver().delete(
				ContentUris.withAppendedId(baseUri, msgId),
				null,
				null
			);
	}
}

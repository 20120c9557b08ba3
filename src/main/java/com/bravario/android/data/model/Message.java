package com.bravario.android.data.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.bravario.android.SAMApplication;
import com.bravario.android.util.AppLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Abstract base Model storing data received/to be sent as part of a "message" in the SAM messaging system.  
 * Supports both "regular" two-way chat conversations and 1-way "wink" messages. 
 */
public abstract class Message {
	
	private static final String TAG = "SAM" + Message.class.getSimpleName();
	
	/** Message was received. To be used ONLY with "conversation-type" messages. */
	public static final int TYPE_RECV = 1; 
	/** Message was sent from the logged-in user. To be used ONLY with "conversation-type" messages. */
	public static final int TYPE_SENT = 2; 
	
	
	/** Sub-type of a "plain" wink. */
	public static final int MESSAGE_TYPE_WINK_PLAIN = 0;
	/** Sub-type of a regular message that isn't a wink. */
	public static final int MESSAGE_TYPE_NORMAL = -1;
	
	
	/**
	 * Current format, with seconds and a numeric offset such as "14:05:09 -0500"; parseDate tries
	 * it first.
	 */
	public static final DateFormat messengerDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.CANADA);
	/** Older date format. Use only for backward compatibility when reading in stored messages. */
	@Deprecated
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm Z");
	/** Alternative older date format. Use only for backward compatibility when reading in stored messages. */
	@Deprecated
	public static final DateFormat altFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
	/**
	 * Saving goes through the current format, so newly stored messages match the first pattern
	 * parseDate tries.
	 */
	public static final DateFormat saveDateFormat = messengerDateFormat; 
	
	
	@SerializedName("Id")
	protected Long id;

	@SerializedName("DateSent")
	protected String dateSent;
	
	@SerializedName("MessagePhoto")
	protected String messagePhoto;
	
	@SerializedName("Gender")
	protected Integer gender;
	
	@SerializedName("IsRead")
	protected Boolean isRead;
	
	protected String body;
	
	/**
	 * Unboxes id, so a null id throws NullPointerException; it must be set before this is called.
	 */
	public long getID() { return this.id; }
	public void setID(long id) { this.id = id; }
	
	/**
	 * Unboxes gender, so a null gender throws NullPointerException.
	 */
	public int getGender() { return this.gender; }
	public void setGender(int gender) { this.gender = gender; }
	
	public String getBody() { return this.body; }
	public void setBody(String body) { this.body = body; }
	
	public void setIsRead(boolean isRead) { this.isRead = isRead; }
	/**
	 * May return null when isRead was never set.
	 */
	public Boolean isRead() { return this.isRead; }
	
	public String getMessagePhoto() { return this.messagePhoto; }
	public void setMessagePhoto(String messagePhoto) { this.messagePhoto = messagePhoto; }
	
	public String getDateSent() { return this.dateSent; }
	public void setDateSent(String dateSent) { this.dateSent = dateSent; }

	
	/**
	 * Tries the current format, then the two older ones; if all three fail, it logs and rethrows
	 * the last ParseException.
	 */
	protected Date parseDate(Context context) throws ParseException {
		try {
			return messengerDateFormat.parse(dateSent);
		} catch (ParseException e) {
			// Older formats lack the time zone, so append the local offset
			try {
				return dateFormat.parse(dateSent + " " + SAMApplication.timeZoneOffset);
			} catch (ParseException f) {
				try {
					return altFormat.parse(dateSent + " " + SAMApplication.timeZoneOffset);
				} catch (ParseException g) {
					AppLog.logError(TAG, "Invalid sent date: " + dateSent, g);
					throw g;
				}
			}
		}
	}
	
	/** 
	 * Calls {@link java.text.DateFormat#format(Date)} with the locale-appropriate format of the
	 * timestamp used to send this message. 
	 */
	@SuppressWarnings("deprecation")
	public String getDateSentForDisplay(Context context) {
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		Date date;
		
		try {
			date = parseDate(context);
		} catch (ParseException e) {
			// "Date" is null, but we'd rather pass on the raw value than nothing at all.
			return dateSent;
		}
		
		return dateFormat.format(date) + ", " + timeFormat.format(date);
	}
	
	/**
	 * Returns the locale-appropriate, user-friendly String representation of the
	 * time sent IF the message was sent within the last day, or the date sent
	 * otherwise.
	 */
	@SuppressWarnings("deprecation")
	public String getDateOrTimeSentForDisplay(Context context) {
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		Date date;
		
		try {
			date = parseDate(context);
		} catch (ParseException e) {
			// "Date" is null, but we'd rather pass on the raw value than nothing at all.
			return dateSent;
		}
		
		Calendar cal = Calendar.getInstance();
		// Moves back one calendar day from now; a lenient Calendar rolls day 0 back into the
		// previous month.
		cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 1);
		
		Date oneDayAgo = cal.getTime();
		
		// At 10:00, a message sent at 11:00 the day before shows only its time, while one sent at
		// 09:00 the day before shows its date.
		return date.after(oneDayAgo)?
				timeFormat.format(date) : 
				dateFormat.format(date);
	}
}

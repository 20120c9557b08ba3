/*
 * Converts chat data between server JSON, content-provider rows and model objects, and sends the
 * provider updates and deletes for read state and conversations. The two JSON methods build
 * ContentValues arrays, one for the threads list and one for the message list.
 * changedInterlocutors then compares such an array against a Bundle of earlier timestamps keyed by
 * interlocutor. Timestamps are stored as the server string plus a space and the app's time zone
 * offset, and the comparison is plain string equality on that combined form.
 */
package com.bravario.android.profile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.ConversationMessage;
import com.bravario.android.data.model.Message;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.PhotoUrls;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessageConverter {

    private final static String LOG_TAG = "SAM" + ConversationMessageConverter.class.getSimpleName();

    /***
     * Converts from cursor to message object; caller must move cursor so that it's pointed at
     * the row they wish to collect.
     *
     * @param shortVersion If true, the status and attached photo columns are not read.
     * @return Newly created Message object based on data.
     */
    public static ConversationMessage toConversationMessage( final Cursor cursor, final boolean shortVersion ) {
        // The cursor must already sit on a valid row, because no move is made here; type and
        // subtype go into the constructor rather than being set afterwards.
        final ConversationMessage message = new ConversationMessage(
                cursor.getInt(cursor.getColumnIndex("msgtype")),
                cursor.getInt(cursor.getColumnIndex("subtype")));

        // All messages have the same non-optional columns.
        message.setID(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setBody(cursor.getString(cursor.getColumnIndex("body")));
        message.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
        // Any stored value other than 1, including 0, reads as unread.
        message.setIsRead(cursor.getInt(cursor.getColumnIndex("is_read")) == 1);
        message.setDateSent(cursor.getString(cursor.getColumnIndex("date_sent")));
        message.setID(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setInterlocutor(cursor.getString(cursor.getColumnIndex("interlocutor")));

        // The short form leaves status and the attached photo at whatever ConversationMessage
        // starts them with.
        if ( !shortVersion ) {
            message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            message.setMessagePhoto(cursor.getString(cursor.getColumnIndex("photo_url_attached")));
        }

        return message;
    }

    public static ContentValues[] toThreadContentValues( final String jsonString )
            throws MalformedURLException, JSONException {
        ContentValues[] retval;

        final JSONObject json = new JSONObject(jsonString);
        final JSONArray jsonList = json.getJSONArray("ThreadsList");
        retval = new ContentValues[jsonList.length()];

        // Whether the current user is female; stays false if the session can't tell.
        boolean userIsFemale = false;
        // Any exception from the session lookup is swallowed, which leaves every thread row with
        // gender 2.
        try { userIsFemale = Session.getInstance().userIsFemale(); } catch ( Exception e ) { }

        for ( int i = 0; i < retval.length; i++ ) {
            final ContentValues newValues = new ContentValues();
            final JSONObject jsonEntry = jsonList.getJSONObject(i);

            newValues.put("interlocutor", jsonEntry.getString("username"));
            // Gender comes from the current user, not from the entry, so every row of one response
            // gets the same value: 1 when the user is female, otherwise 2.
            newValues.put("gender", (userIsFemale) ? 1 : 2);
            newValues.put("body", jsonEntry.getString("message"));
            newValues.put("is_read", jsonEntry.getBoolean("isRead"));
            newValues.put("photo_url_profile", PhotoUrls.getPhotoUrl(jsonEntry.getString("profilePictureId"), PhotoUrls.PhotoSize.SMALL).toString());

            // Every thread row gets type 1 and subtype -1; type 1 is the same type
            // toMessageContentValues gives to received messages.
            newValues.put("msgtype", 1);
            newValues.put("subtype", -1);

            // Append the time zone offset to the timestamp.
            newValues.put("date_sent", jsonEntry.getString("timestamp") + " " + SAMApplication.timeZoneOffset);

            retval[i] = newValues;
        }

        return retval;
    }

    /**
     * currentUsername must be non-null because equals is called on it. It decides which side of
     * each message is the interlocutor and whether the row counts as sent.
     */
    public static ContentValues[] toMessageContentValues( final String currentUsername,
                                                          final String jsonString )
            throws JSONException {
        final JSONObject json = new JSONObject(jsonString);
        final JSONArray jsonList = json.getJSONArray("MessagesList");
        final ContentValues[] retvals = new ContentValues[jsonList.length()];

        for ( int i = 0; i < retvals.length; i++ ) {
            final ContentValues entry = new ContentValues();
            final JSONObject jsonEntry = jsonList.getJSONObject(i);

            entry.put("_id", jsonEntry.getLong("Id"));

            String interlocutor = jsonEntry.getString("Sender");
            final String recipient = jsonEntry.getString("Recipient");
            // Example: with current user "u1", Sender "u1" and Recipient "u2" give interlocutor
            // "u2" and msgtype 2, while Sender "u2" keeps "u2" and gives msgtype 1.
            final boolean isThisUserSender = currentUsername.equals(interlocutor);
            if ( isThisUserSender )
                interlocutor = recipient;

            entry.put("interlocutor", interlocutor);
            // The server gender is shifted up by one, so 0 becomes 1 and 1 becomes 2.
            entry.put("gender", jsonEntry.getInt("Gender") + 1);
            entry.put("body", jsonEntry.getString("body"));
            entry.put("is_read", jsonEntry.getBoolean("IsRead"));

            // The explicit check is needed because getString on a JSON null would store the text
            // "null" instead of a null column.
            if ( jsonEntry.isNull("MessagePhoto") )
                entry.put("photo_url_attached", (String)null);
            else entry.put("photo_url_attached", jsonEntry.getString("MessagePhoto"));

            // Append the time zone offset to the timestamp.
            entry.put("date_sent", jsonEntry.getString("DateSent") + " " + SAMApplication.timeZoneOffset);

            if ( isThisUserSender )
                entry.put("msgtype", 2);
            else entry.put("msgtype", 1);
            entry.put("status", -1);

            retvals[i] = entry;
        }

        return retvals;
    }

    /**
     * Returns each row's interlocutor whose date_sent differs from the string stored under that
     * name in oldTimestamps. A missing key gives null from the Bundle, so it counts as changed,
     * and a null Bundle marks every row as changed. An interlocutor that appears in several
     * changed rows is added once per row.
     */
    public static ArrayList<String> changedInterlocutors(final ContentValues[] contentValues,
                                                         final Bundle oldTimestamps ) {
        final ArrayList<String> changedInterlocutors = new ArrayList<>();
        // On any exception, for example a row without date_sent, the error is logged and the
        // interlocutors gathered so far are returned instead of the exception being thrown.
        try {
            for ( final ContentValues values : contentValues ) {
                final String interlocutor = values.getAsString("interlocutor");

                if ( oldTimestamps == null ) changedInterlocutors.add(interlocutor);
                else if ( !values.getAsString("date_sent").equals(oldTimestamps.getString(interlocutor)) )
                    changedInterlocutors.add(interlocutor);
            }
        } catch ( Exception e ) {
            AppLog.logError(LOG_TAG, "Failed to determine updated conversations: ", e);
        }

        return changedInterlocutors;
    }

    /***
     * Marks the given message as read in the database.
     *
     * @param context Used to get the content resolver.
     * @param message The message to mark.
     * @param originalLoadType Load type of the message; type 2 is skipped.
     */
    public static void markMessageAsRead( final Context context,
                                          final Message message,
                                          final int originalLoadType ) {
        if ( message.isRead() )
            return;

        // Skip messages without a positive ID.
        if ( message.getID() <= 0 )
            return;

        if ( originalLoadType == 2 )
            return;

        final ContentValues values = new ContentValues();
        values.put("is_read", 1);

        // The markAsRead=1 query parameter is added to the conversation URI, and rows are matched
        // by the message's _id.
        context.getContentResolver().update(SamContract.MessagesConversationColumns.contentUri.buildUpon()
                        .appendQueryParameter("markAsRead", "1").build(),
                values,
                "_id=?",
                new String[]{ Long.toString(message.getID())  });
    }

    /**
     * Asks the provider to mark the rows for this interlocutor as read through the threaded URI,
     * with the same markAsRead=1 parameter that markMessageAsRead uses.
     */
    public static void markConversationAsRead( final Context context,
                                               final String interlocutor ) {
        final ContentValues values = new ContentValues();
        values.put("is_read", 1);

        context.getContentResolver().update(SamContract.MessagesThreadedColumns.contentUri.buildUpon()
                        .appendQueryParameter("markAsRead", "1").build(),
                values,
                "interlocutor=?",
                new String[]{ interlocutor });
    }

    public static int deleteConversations( final ContentResolver resolver,
                                           final String ...interlocutors ) {
        // Returns the deleted-row count the resolver reports; the varargs array is passed on
        // directly as selectionArgs.
        return resolver.delete(SamContract.MessagesThreadedColumns.contentUri,
                "interlocutor = ?", interlocutors);
    }

    /**
     * Passing this to toMessageContentValues gives an empty array because MessagesList has no
     * entries; that method never reads the Timestamp field.
     */
    public static String emptyMessagesListJson() {
        return "{\"MessagesList\":[], \"Timestamp\":null}";
    }

}

/*
 * Shows alert messages in a flat list. It gives its base class the alert-message content URI and
 * projection, loader id 3, an empty-list string and a cursor adapter that starts with no cursor.
 * Each row is bound by building an AlertMessage from the cursor row through MessageFactory. The
 * row then gets a shortened body, a display date, a read or unread icon and an avatar. Tapping a
 * row opens MessageViewActivity, while selection action mode and the context menu do nothing for
 * alerts.
 */
package com.bravario.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.activity.MessageViewActivity;
import com.bravario.android.data.model.AlertMessage;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.factory.MessageFactory;

import java.net.URL;

public class AlertListFragment extends MessagesFragment {

    /**
     * The adapter row id is passed on as the message id, and message type 4 goes with it so the
     * viewer handles the row as an alert.
     */
    protected void onListItemClick(AdapterView<?> parent, View v, int position, long id) {

        // We start the message view activity for an alert message
        Intent i = new Intent(getActivity(), MessageViewActivity.class);
        i.putExtra("msgId", id);
        i.putExtra("msgType", 4);

        startActivity(i);

    }

    /**
     * Always returns false, so a long press never starts a selection action mode for alerts.
     */
    protected boolean onStartSelectionActionMode(AdapterView<?> parent, View v, int position, long id) {
        return false;
    }

    /**
     * Left empty, so no context menu items are ever added.
     */
    protected void createContextMenu(AdapterView.AdapterContextMenuInfo android_acmi, ContextMenu conMen) {
    }

    protected boolean onContextItemClick(int itemId, int pos, long id) {
        return false;
    }

    @Override
    protected int getNoMessagesResourceId() {
        return R.string.sam_messages_no_messages;
    }

    @Override
    protected Uri getBaseMessagesUri() {
        return SamContent.AlertMessageDao.CONTENT_URI;
    }

    @Override
    protected int getLoaderId() {
        return 3;
    }

    @Override
    protected String[] getProjection() {
        return SamContent.AlertMessageDao.PROJECTION;
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        // Created without a cursor, so the list stays empty until a cursor is handed to the
        // adapter.
        return new MessagesCursorAdapter(this.getActivity(), null);
    }

    @Override
    protected void initializeMessageLoader() {

    }

    private class MessagesCursorAdapter extends CursorAdapter {

        public MessagesCursorAdapter(Context context, Cursor c) {
            // The true flag turns on the adapter's auto-requery when the underlying data changes.
            super(context, c, true);
        }

        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Inflated with attachToRoot false because the list, not the inflater, attaches each
            // row view.
            return LayoutInflater.from(context).inflate(R.layout.sam_messages_inbox_listview_item, viewGroup,
                    false);
        }

        public void bindView(View view, Context context, Cursor cursor) {

            TextView usernameV = (TextView) view.findViewById(R.id.sam_message_username);
            ImageView status = (ImageView) view.findViewById(R.id.sam_message_status);
            TextView msg = (TextView) view.findViewById(R.id.sam_message_subject);
            TextView sent = (TextView) view.findViewById(R.id.sam_message_date);
            ImageView avatar = (ImageView) view.findViewById(R.id.sam_message_avatar);

            // We build our message object by passing to the MessageFactory the cursor
            AlertMessage message = MessageFactory.fromCursor(cursor, new AlertMessage());

            // Set the view fields
            msg.setText(limitBodyForSubject(message.getBody()));
            sent.setText(message.getDateSentForDisplay(context));

            // Get the photo data
            String photoURL = message.getMessagePhoto();

            URL avatarURL;
            // The read state is read straight from the cursor row, not from the AlertMessage built
            // above.
            if (isMessageStatusRead(cursor))
                status.setImageResource(R.drawable.sam_msg_read);
            else
                status.setImageResource(R.drawable.sam_msg_unread);

            // A null or empty photo URL falls back to the bundled default profile drawable, and no
            // download is started.
            if (!TextUtils.isEmpty(photoURL)) {
                // Create a URL
                avatarURL = createURL(photoURL);

                // Set the image
                downloadAvatarBitmapToImageView(null, avatarURL, avatar, false);
            } else {
                // Set the image
                avatar.setImageDrawable(getResources().getDrawable(R.drawable.sam_map_profile_male));
            }

        }

    }
}

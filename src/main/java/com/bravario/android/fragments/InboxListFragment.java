/*
 * Shows the inbox as an expandable list with one group per conversation partner. Group rows come
 * from the grouped threaded-message URI. Each group's children are fetched with
 * getChildDataCursor, keyed by the group row's _id. A child row becomes a SentMessage or a
 * ReceivedMessage depending on its source column, and its type is tagged on the row view so that
 * delete uses the matching type. One ContentObserver watches the received and sent message URIs
 * and rebuilds the adapter and reloads the loader when either changes. It is registered in
 * onAttach and onResume and removed in onPause and onDetach.
 */
package com.bravario.android.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bravario.android.R;
import com.bravario.android.activity.MessageComposeActivity;
import com.bravario.android.activity.MessageViewActivity;
import com.bravario.android.data.model.Message;
import com.bravario.android.data.model.ReceivedMessage;
import com.bravario.android.data.model.SentMessage;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.factory.MessageFactory;
import com.bravario.android.util.Log;

public class InboxListFragment extends MessagesExpandableFragment {

    private static final String TAG = InboxListFragment.class.getSimpleName();

    /**
     * Cached from the first context given to registerObservers and reused afterwards, so later
     * registrations can work without a context.
     */
    ContentResolver contentResolver;

    /**
     * The single active observer, or null when none is registered.
     */
    ContentObserver listObserver;

    public void onResume() {
        super.onResume();

        // Passes no context and relies on the resolver cached during onAttach. Without one,
        // registerObservers only logs a warning.
        registerObservers(null);
    }

    public void onPause() {
        super.onPause();

        unregisterObservers();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Caches the activity's resolver and registers the observer. The re-registration in
        // onResume then replaces this observer instead of adding a second one.
        registerObservers(activity);
    }

    public void onDetach() {
        super.onDetach();

        // Calling this again after onPause does nothing, because the observer field is already
        // null.
        unregisterObservers();
    }

    /**
     * The long argument is used as a message id. If MessageFactory finds a sent message for it,
     * the compose screen opens prefilled with its recipient and body. Otherwise the viewer opens
     * with type 1.
     */
    protected void onListItemClick(ExpandableListView parent, View v, int groupPosition, long username) {

        // Built the intent for the message view activity
        SentMessage m = MessageFactory.getSent(getActivity(), username);
        Intent i;

        if (m == null) {
            i = new Intent(getActivity(), MessageViewActivity.class);
            i.putExtra("msgId", username);
            i.putExtra("msgType", 1);
        } else {
            i = new Intent(getActivity(), MessageComposeActivity.class);

            i.putExtra("recipient", m.getRecipient());
            i.putExtra("originalText", m.getBody());
        }

        startActivity(i);

    }

    protected void createContextMenu(ExpandableListView.ExpandableListContextMenuInfo android_acmi, ContextMenu conMen) {

        // Get the item type and start the ctx menu only if it's a child (message) item
        final long packedPosition = android_acmi.packedPosition;
        int itemType = ExpandableListView.getPackedPositionType(packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

        // Group rows get no menu. Only child rows, which are single messages, get a header title
        // and menu items.
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            Cursor cursor = (Cursor) getExpandableListView().getExpandableListAdapter().getChild(groupPosition,
                    childPosition);
            // The header shows the message body, shortened the same way as list subjects.
            String msg = limitBodyForSubject(cursor.getString(cursor.getColumnIndex("body")));

            // Setup the menu
            conMen.setHeaderTitle(msg);

            MenuInflater mi = getActivity().getMenuInflater();
            mi.inflate(R.menu.sam_messages_context_menu, conMen);

        }

    }

    protected boolean onContextItemClick(int itemId, long id, View view) {

        // React to the selected menu item
        switch (itemId) {

        case R.id.sam_messages_menu_delete: {
            // Determine the type of the message
            int msgType = 1;
            Object msgTypeTag = view.getTag(R.id.tag_message_type);

            if (msgTypeTag != null && msgTypeTag instanceof Integer) {
                msgType = (Integer) msgTypeTag;
            }

            MessageFactory.deleteMessage(getActivity(), id, msgType);

            return true;
        }

        default:
            return false;
        }

    }

    @Override
    protected int getNoMessagesResourceId() {
        return R.string.sam_messages_no_messages;
    }

    @Override
    protected int getLoadingMessagesResourceId() {
        return R.string.sam_messages_loading_messages;
    }

    @Override
    protected Uri getBaseMessagesUri() {
        return SamContent.ThreadedMessageDao.CONTENT_URI;
    }

    @Override
    protected Uri getBaseMessagesGroupUri() {
        return SamContent.ThreadedMessageDao.GROUPED_URI;
    }

    @Override
    protected int getLoaderId() {
        return 0;
    }

    @Override
    protected String[] getProjection() {
        return SamContent.ThreadedMessageDao.PROJECTION;
    }

    @Override
    protected String[] getProjectionGroup() {
        return SamContent.ThreadedMessageDao.PROJECTION_GROUP;
    }

    @Override
    protected CursorTreeAdapter createCursorAdapter() {
        return new MessagesCursorAdapter(this.getActivity(), null);
    }

    @Override
    protected boolean onStartSelectionActionMode(AdapterView<?> parent, View v, int position, long id) {

        // Assumes the hosting activity is a SherlockFragmentActivity. The started mode is stored
        // so it can be finished later, and returning true reports the long press as handled.
        currentActionMode = ((SherlockFragmentActivity) getActivity()).startActionMode(selectionAMCallback);
        
        return true;

    }

    private class MessagesCursorAdapter extends CursorTreeAdapter {

        public MessagesCursorAdapter(Context context, Cursor c) {
            // The true flag enables auto-requery for the group cursor.
            super(c, context, true);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {

            // The group's _id column holds the sender name, and it keys the child query for that
            // conversation.
            String sender = groupCursor.getString(groupCursor.getColumnIndex("_id"));

            return getChildDataCursor(sender);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.sam_messages_inbox_listview_group, parent, false);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            TextView usernameV = (TextView) view.findViewById(R.id.sam_message_username);
            TextView numMessages = (TextView) view.findViewById(R.id.sam_message_count);
            TextView messagePreview = (TextView) view.findViewById(R.id.sam_last_message_preview);
            TextView messageSent = (TextView) view.findViewById(R.id.sam_last_message_timestamp);
            ImageView avatar = (ImageView) view.findViewById(R.id.sam_message_avatar);

            String sender = cursor.getString(cursor.getColumnIndex("_id"));

            // Set the sender and the number of messages in this group
            usernameV.setText(sender);
            // Concatenating with an empty string turns the count into text, because TextView has
            // no setText overload for a long.
            numMessages.setText("" + cursor.getLong(cursor.getColumnIndex("num_msgs")));

            // Set the date of the last message and the message itself
            Message m = new ReceivedMessage();
            m.setDateSent(cursor.getString(cursor.getColumnIndex("date_sent")));

            messageSent.setText(m.getDateSentForDisplay(context));

            messagePreview.setText(limitBodyForSubject(cursor.getString(cursor
                    .getColumnIndex("body"))));

            // Now download the avatar photo, using the username and not the URL
            downloadAvatarBitmapToImageView(sender, null, avatar, true);
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.sam_messages_inbox_listview_item, parent, false);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

            TextView usernameV = (TextView) view.findViewById(R.id.sam_message_username);
            ImageView status = (ImageView) view.findViewById(R.id.sam_message_status);
            TextView msg = (TextView) view.findViewById(R.id.sam_message_subject);
            TextView sent = (TextView) view.findViewById(R.id.sam_message_date);
            ImageView avatar = (ImageView) view.findViewById(R.id.sam_message_avatar);

            // Pick the message class from the source of the row
            Message message;
            int messageType;

            // A row whose source column is exactly messages_sent becomes a SentMessage with type
            // 2, and every other value becomes a ReceivedMessage with type 1.
            if (cursor
                    .getString(cursor.getColumnIndex("source"))
                    .equals("messages_sent")) {
                message = new SentMessage();
                messageType = 2;
            } else {
                message = new ReceivedMessage();
                messageType = 1;
            }

            // Create the message from the cursor
            message = MessageFactory.fromCursor(cursor, message);

            // Set the view fields
            String sender;

            // Sent messages show the fragment's username field, and received messages show their
            // sender. The avatar, label and click target all follow this choice.
            if (message.getClass().equals(SentMessage.class)) {
                sender = username;
            } else {
                sender = ((ReceivedMessage) message).getSender();
            }

            // Add an on click listener on the avatar so we can open the matching profile
            avatar.setOnClickListener(new avatarOnImageClickListener(InboxListFragment.this.getActivity(), sender));

            // Read back by onContextItemClick, so that deleting removes the message from the right
            // store.
            view.setTag(R.id.tag_message_type, messageType);
            usernameV.setText(sender);
            msg.setText(limitBodyForSubject(message.getBody()));
            sent.setText(message.getDateSentForDisplay(context));

            // Get the photo data
            String photoURL = message.getMessagePhoto();

            if (message.isRead()) {
                status.setImageResource(R.drawable.sam_msg_read);
            } else {
                status.setImageResource(R.drawable.sam_msg_unread);
            }

            // Set the image
            downloadAvatarBitmapToImageView(sender, createURL(photoURL), avatar, true);
        }

    }

    protected void registerObservers(Context context) {

        // With no context and no cached resolver, nothing can be registered, so the method only
        // logs a warning.
        if (context == null && contentResolver == null) {
            Log.w(TAG, "No context nor CR to register observers with!");
        } else {

            if (contentResolver == null)
                contentResolver = context.getContentResolver();

            // Drop any observer still registered so only one is active
            unregisterObservers();
            
            // The Handler is bound to the calling thread's looper, so onChange runs on that
            // thread.
            listObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    
                    // Simply reload the loader (if it is present) and reset the list adapter
                    FragmentActivity currentActivity = InboxListFragment.this.getActivity();

                    // Nothing happens once the fragment is detached, or before the loader for this
                    // fragment's id exists.
                    if (currentActivity != null) {
                        Loader<Cursor> loader = currentActivity.getSupportLoaderManager().getLoader(getLoaderId());
                        
                        if (loader != null) {
                            // Force list adapter recreation
                            InboxListFragment.this.setListAdapter(InboxListFragment.this.createCursorAdapter());
                            
                            // Reset messages cursor
                            InboxListFragment.this.refreshCursor();
                            
                            // Reload loader data
                            loader.onContentChanged();
                        }
                    }
                }

            };

            // The true flag also reports changes to descendant URIs. The same observer instance is
            // used for both URIs, so a single unregister call removes both registrations.
            contentResolver.registerContentObserver(SamContent.ReceivedMessageDao.CONTENT_URI, true, listObserver);
            contentResolver.registerContentObserver(SamContent.SentMessageDao.CONTENT_URI, true, listObserver);
        }
    }

    protected void unregisterObservers() {

        // The resolver is always set whenever an observer exists, because registerObservers sets
        // it before creating one. Nulling the field makes repeated calls harmless.
        if (listObserver != null) {
            contentResolver.unregisterContentObserver(listObserver);
            listObserver = null;
        }
    }

}

/*
 * Shows the sent-messages list by filling in the hooks that MessagesFragment calls: content URI,
 * projection, loader id, adapter and click handling. initializeMessageLoader starts a CursorLoader
 * on the activity's support LoaderManager and passes each loaded cursor to updateDataCursor.
 * MessagesCursorAdapter then turns each row into a SentMessage and binds the recipient, subject,
 * date and avatar. Tapping a row opens the recipient's profile for a wink or the compose screen
 * otherwise. The context menu deletes a row only after confirming that the cursor row still has
 * the clicked id.
 */
package com.bravario.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.activity.MessageComposeActivity;
import com.bravario.android.activity.ProfileActivity;
import com.bravario.android.data.model.SentMessage;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.factory.MessageFactory;
import com.bravario.android.util.Log;

public class SentListFragment extends MessagesFragment {

    /**
     * Sent list items that are actually winks start a ProfileActivity.
     */
    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's row id is used to load the full SentMessage, because winks and ordinary
        // messages need different screens and extras.
        SentMessage msg = MessageFactory.getSent(getActivity(), id);
        Intent i = null;
        if (msg.isWink()) {
            i = new Intent(getActivity(), ProfileActivity.class);
            i.putExtra("profileName", msg.getRecipient());
        } else {
            // A non-wink message reopens the composer addressed to the same recipient, with the
            // sent body passed as originalText.
            i = new Intent(getActivity(), MessageComposeActivity.class);
            i.putExtra("recipient", msg.getRecipient());
            i.putExtra("originalText", msg.getBody());
        }
        startActivity(i);
    }

    @Override
    protected void createContextMenu(AdapterView.AdapterContextMenuInfo info, ContextMenu menu) {
        // On a CursorAdapter-backed list, getItemAtPosition returns the adapter's cursor already
        // moved to that row, so the body column can be read directly.
        Cursor c = (Cursor) getListView().getItemAtPosition(info.position);

        // Create the context menu
        String menuTitle = limitBodyForSubject(c.getString(c.getColumnIndex("body")));
        // The header shows the body shortened by limitBodyForSubject, the same helper that builds
        // the row subject in bindView.
        menu.setHeaderTitle(menuTitle);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The menu resource is shared with WinkListFragment; onContextItemClick acts only on its
        // delete item.
        inflater.inflate(R.menu.sam_messages_context_menu, menu);
    }

    @Override
    protected boolean onContextItemClick(int itemId, int position, long id) {
        boolean result = false;
        Cursor c = (Cursor) getListView().getItemAtPosition(position);

        // Verify that we are in the correct position
        if (c.moveToPosition(position)) {
            long messageId = c.getLong(c.getColumnIndex("_id"));

            if (messageId == id) {
                // Only the delete item is handled; any other item leaves result false, so the
                // caller sees it as unhandled.
                switch (itemId) {
                    case R.id.sam_messages_menu_delete:
                        // The trailing argument is passed to MessageFactory.deleteMessage as-is;
                        // WinkListFragment passes 3 in the same call.
                        MessageFactory.deleteMessage(getActivity(), id, 2);
                        result = true;
                        break;
                }
            }
        }
        return result;
    }

    @Override
    protected int getNoMessagesResourceId() {
        return R.string.sam_messages_no_messages;
    }

    @Override
    protected Uri getBaseMessagesUri() {
        return SamContent.SentMessageDao.CONTENT_URI;
    }

    @Override
    protected int getLoaderId() {
        // This must differ from WinkListFragment's id 2. Both fragments register through the same
        // activity's LoaderManager, where initLoader with an id already in use reuses the existing
        // loader instead of creating one for this URI.
        return 1;
    }

    @Override
    protected String[] getProjection() {
        return SamContent.SentMessageDao.PROJECTION;
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        // The adapter starts without a cursor; rows appear once onLoadFinished hands the loaded
        // cursor to updateDataCursor.
        return new MessagesCursorAdapter(getActivity(), null);
    }

    @Override
    protected void initializeMessageLoader() {
        LoaderManager.LoaderCallbacks<Cursor> messageListCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Log.i(this.getClass().getSimpleName(), "onCreateLoader for id " + id);
                // The query uses messageListUri, a field of the parent class, with no projection,
                // selection, arguments or sort order.
                CursorLoader cursorLoader = new CursorLoader(getActivity(), messageListUri, null, null, null, null);
                return cursorLoader;
            }

            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                Log.i(this.getClass().getSimpleName(), "onLoadFinished with new cursor " + cursor);

                // A null cursor is skipped, so the list keeps whatever data it already shows.
                if (cursor != null) {
                    Log.i(this.getClass().getSimpleName(), "onLoadFinished with new cursor " + cursor + " of size "
                            + cursor.getCount());
                    updateDataCursor(cursor);
                }

            }

            public void onLoaderReset(Loader<Cursor> loader) {
                Log.i(this.getClass().getSimpleName(), "onLoaderReset");
                // On reset the adapter is given null, so the list stops using a cursor that the
                // loader is about to release.
                updateDataCursor(null);
            }
        };
        // If a loader with this id is still alive in the activity, initLoader reconnects to it
        // instead of starting a new query.
        this.getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, messageListCallbacks);
    }

    /**
     * No selection action mode for sent messages.
     */
    @Override
    protected boolean onStartSelectionActionMode(AdapterView<?> parent, View view, int position, long id) {
        // Returning false tells the parent that no selection action mode was started for this
        // item.
        return false;
    }

    /**
     * Provide a cursor adapter to inflate views from a cursor.
     */
    private class MessagesCursorAdapter extends CursorAdapter {
        public MessagesCursorAdapter(Context context, Cursor cursor) {
            // The third argument turns on automatic requery in the support CursorAdapter; the
            // cursor itself arrives later from the loader.
            super(context, cursor, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Sent rows reuse the inbox row layout; attachToRoot is false because the list view
            // adds the row itself.
            return LayoutInflater.from(context).inflate(R.layout.sam_messages_inbox_listview_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView uName = (TextView) view.findViewById(R.id.sam_message_username);
            ImageView uStatus = (ImageView) view.findViewById(R.id.sam_message_status);
            TextView uSubject = (TextView) view.findViewById(R.id.sam_message_subject);
            TextView uDate = (TextView) view.findViewById(R.id.sam_message_date);
            ImageView uAvatarImage = (ImageView) view.findViewById(R.id.sam_message_avatar);

            // Each bind builds a fresh SentMessage from the current cursor row, so nothing from a
            // recycled view's previous row carries over.
            SentMessage thisMessage = MessageFactory.fromCursor(cursor, new SentMessage());
            // Views are recycled, so a new listener is set on every bind to point at the current
            // row's recipient.
            uAvatarImage.setOnClickListener(new avatarOnImageClickListener(getActivity(), thisMessage.getRecipient()));

            // For sent messages the name field shows the recipient.
            String senderUserName = thisMessage.getRecipient();
            uName.setText(senderUserName);

            // Sent winks show the wink text instead of the message body
            if (thisMessage.isWink()) {
                uSubject.setText(thisMessage.getWinkBody(getActivity(), username));
            } else {
                uSubject.setText(limitBodyForSubject(thisMessage.getBody()));
            }

            uDate.setText(thisMessage.getDateSentForDisplay(context));

            String photoUrl = thisMessage.getMessagePhoto();
            // The status icon is hidden on every sent row; the wink list uses the same view for
            // read state.
            uStatus.setVisibility(View.GONE);

            // The avatar is requested for the recipient, using the message photo converted by
            // createURL.
            downloadAvatarBitmapToImageView(thisMessage.getRecipient(), createURL(photoUrl), uAvatarImage, true);
        }
    }
}

/*
 * Shows received winks by filling in the MessagesFragment hooks: wink content URI, projection,
 * loader id and adapter. A CursorLoader on the activity's support LoaderManager delivers the rows
 * to updateDataCursor. MessagesCursorAdapter binds each row as a WinkMessage with the sender,
 * multi-line wink text, date, read state and avatar. Tapping a row opens the sender's profile,
 * starting selection opens an action mode, and the context menu deletes a wink after confirming
 * its row id.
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bravario.android.R;
import com.bravario.android.activity.ProfileActivity;
import com.bravario.android.data.model.WinkMessage;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.factory.MessageFactory;
import com.bravario.android.util.Log;

public class WinkListFragment extends MessagesFragment {

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(), ProfileActivity.class);
        // The profile name is read back from the row's username TextView, which bindView filled
        // with the sender, so no database lookup is needed.
        i.putExtra("profileName", ((TextView) view.findViewById(R.id.sam_message_username))
                .getText());
        startActivity(i);
    }

    @Override
    protected void createContextMenu(AdapterView.AdapterContextMenuInfo info, ContextMenu menu) {
        // The adapter's cursor is already positioned on the long-pressed row, so its body column
        // titles the menu.
        Cursor c = (Cursor) getListView().getItemAtPosition(info.position);

        // Create the context menu
        String menuTitle = limitBodyForSubject(c.getString(c.getColumnIndex("body")));
        menu.setHeaderTitle(menuTitle);
        MenuInflater inflater = getActivity().getMenuInflater();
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
                // Only the delete item is handled; any other item returns false.
                switch (itemId) {
                    case R.id.sam_messages_menu_delete:
                        // The trailing argument is passed to MessageFactory.deleteMessage as-is;
                        // SentListFragment passes 2 in the same call.
                        MessageFactory.deleteMessage(getActivity(), id, 3);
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
        return SamContent.WinkMessageDao.CONTENT_URI;
    }

    @Override
    protected int getLoaderId() {
        // This is distinct from SentListFragment's id 1 because both register through the same
        // activity's LoaderManager, where a shared id would reuse the other list's loader.
        return 2;
    }

    @Override
    protected String[] getProjection() {
        return SamContent.WinkMessageDao.PROJECTION;
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        // The adapter starts without a cursor; the loader supplies the data later.
        return new MessagesCursorAdapter(getActivity(), null);
    }

    @Override
    protected void initializeMessageLoader() {
        LoaderManager.LoaderCallbacks<Cursor> messageListCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Log.i(this.getClass().getSimpleName(), "onCreateLoader for id " + id);
                CursorLoader cursorLoader = new CursorLoader(getActivity(), messageListUri, null, null, null, null);
                return cursorLoader;
            }

            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                Log.i(this.getClass().getSimpleName(), "onLoadFinished with new cursor " + cursor);

                // A null cursor is skipped, leaving the current list contents in place.
                if (cursor != null) {
                    Log.i(this.getClass().getSimpleName(), "onLoadFinished with new cursor " + cursor + " of size "
                            + cursor.getCount());
                    updateDataCursor(cursor);
                }

            }

            public void onLoaderReset(Loader<Cursor> loader) {
                Log.i(this.getClass().getSimpleName(), "onLoaderReset");
            }
        };
        // initLoader reconnects to a live loader with this id if one exists, so the query runs
        // again only when none is alive.
        this.getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, messageListCallbacks);
    }

    @Override
    protected boolean onStartSelectionActionMode(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires the host to be a SherlockFragmentActivity. The started mode is kept in
        // the parent's currentActionMode field and driven by selectionAMCallback.
        currentActionMode = ((SherlockFragmentActivity) getActivity()).startActionMode(selectionAMCallback);
        // Returning true reports that a selection mode was started, unlike the sent list.
        return true;

    }

    /**
     * Provide a cursor adapter to inflate views from a cursor.
     */
    private class MessagesCursorAdapter extends CursorAdapter {

        public MessagesCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.sam_messages_winkbox_listview_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView uName = (TextView) view.findViewById(R.id.sam_message_username);
            ImageView uStatus = (ImageView) view.findViewById(R.id.sam_message_status);
            TextView uSubject = (TextView) view.findViewById(R.id.sam_message_subject);
            TextView uDate = (TextView) view.findViewById(R.id.sam_message_date);
            ImageView uAvatarImage = (ImageView) view.findViewById(R.id.sam_message_avatar);

            WinkMessage thisMessage = MessageFactory.fromCursor(cursor, new WinkMessage());
            // A fresh listener is set on every bind so a recycled row's avatar points at the
            // current sender.
            uAvatarImage.setOnClickListener(new avatarOnImageClickListener(getActivity(), thisMessage.getSender()));

            String senderUserName = thisMessage.getSender();

            uName.setText(senderUserName);
            // Multi-line is set on every bind so the wink text is not limited to one line on any
            // reused row.
            uSubject.setSingleLine(false);
            uSubject.setText(thisMessage.getWinkBody(getActivity()));
            uDate.setText(thisMessage.getDateSentForDisplay(context));

            String photoUrl = thisMessage.getMessagePhoto();
            // Both branches set an icon, so a recycled row never keeps the previous row's read
            // state.
            if (thisMessage.isRead()) {
                uStatus.setImageResource(R.drawable.sam_msg_read);
            } else {
                uStatus.setImageResource(R.drawable.sam_msg_unread);
            }

            // The avatar is requested for the sender, using the message photo converted by
            // createURL.
            downloadAvatarBitmapToImageView(thisMessage.getSender(), createURL(photoUrl), uAvatarImage, true);
        }
    }
}

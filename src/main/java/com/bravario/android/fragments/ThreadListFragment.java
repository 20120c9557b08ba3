/*
 * Lists message threads from the threaded-messages URI, newest first, through a CursorLoader.
 * ConversationCursorAdapter binds each row. Tapping a row opens ConversationActivity for that
 * row's interlocutor. Text typed in the attached SearchView re-queries through
 * ConversationFilterProvider. The first time a load returns no rows, the fragment issues a single
 * server refresh and watches its FetchState to choose the empty-list text. Selected rows can be
 * hidden through ConversationMessageConverter, and a toast reports a failure.
 */
package com.bravario.android.fragments;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.activity.ConversationActivity;
import com.bravario.android.component.RoundedImageView;
import com.bravario.android.data.model.ConversationMessage;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract.CommandUris;
import com.bravario.android.data.provider.SamContract.MessagesThreadedColumns;
import com.bravario.android.profile.ConversationMessageConverter;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.AvatarLoader;

import java.util.HashMap;

public class ThreadListFragment extends MessagesFragment {
    private static final String logTag = "SAM" + ThreadListFragment.class.getSimpleName();

    protected SearchView searchView;

    @Override
    protected final void openItem(final int position) {
        final FragmentActivity activity = getActivity();
        // The list item at a position is the cursor moved to that row, so the conversion reads the
        // current row.
        final Cursor c = (Cursor) getListView().getItemAtPosition(position);
        final ConversationMessage message = ConversationMessageConverter.toConversationMessage(c, true);
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra("interlocutor", message.getInterlocutor());
        startActivity(intent);
    }

    @Override
    protected final Uri getContentUri() {
        return MessagesThreadedColumns.contentUri;
    }

    @Override
    protected final CursorAdapter createAdapter() {
        ConversationCursorAdapter conversationListAdapter = new ConversationCursorAdapter(getActivity());
        // Filtering queries the same uri and resolver the fragment loads from, but without the
        // loader's sort order.
        ConversationFilterProvider fp = new ConversationFilterProvider(contentResolver, uri);
        conversationListAdapter.setFilterQueryProvider(fp);
        return conversationListAdapter;
    }

    // when viewing the threaded list and there are no messages in the local database, request a refresh of all
    // messages from the server and show the "no messages" text once the refresh is no longer running.
    protected final void requestServerRefresh() {
        // The loading text stays until the observer below sees the refresh state.
        setEmptyText(getActivity().getString(R.string.sam_messages_loading_from_server));
        // It unregisters on its first change, so only that first notification sets the text: state
        // 1 leaves the loading text and any other state shows the no-messages text.
        threadObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri fetchUri) {
                if (getActivity() != null) {
                    getActivity().getContentResolver().unregisterContentObserver(this);
                    final MessagesFragment fragment = ThreadListFragment.this;
                    FetchState fetchState = FetchState.queryFromResolver(fragment.getActivity().getContentResolver(), CommandUris.refreshAllUri);
                    if (fetchState.state == 1) {
                        // keep loading
                    } else {
                        // stop loading
                        fragment.setEmptyText(fragment.getActivity().getString(R.string.sam_messages_no_messages));
                    }
                }
            }
        };
        // Registering before the query makes sure a change notified while the query runs is not
        // missed.
        getActivity().getContentResolver().registerContentObserver(CommandUris.refreshAllUri, true, threadObserver);
        // The query is made only for its effect on the provider; the returned cursor is not kept.
        getActivity().getContentResolver().query(CommandUris.refreshAllUri, null, null, null, null);
    }

    /**
     * Holds the most recent refresh observer so releaseResources can unregister it if it has not
     * yet fired.
     */
    protected ContentObserver threadObserver;

    @Override
    protected final void releaseResources() {
        if (getActivity() != null && threadObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(threadObserver);
        }
    }

    /**
     * Limits the automatic server refresh to the first empty load of this fragment instance; it is
     * not reset in this class.
     */
    boolean retryRequested = false;

    @Override
    protected final LoaderManager.LoaderCallbacks<Cursor> createLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<Cursor>() {
            private final String loaderTag = logTag + "Loader";

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
				AppLog.logInfo(loaderTag, "onLoadFinished");
				// A null or closed cursor makes the loader restart, and any exception from the
				// restart is printed and swallowed.
				if (c == null || c.isClosed()) {
                    try {
                        restartLoader(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
					setCursor(c);
					if (c.getCount() == 0 && !retryRequested) {
						retryRequested = true;
						requestServerRefresh();
					}
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				AppLog.logInfo(loaderTag, "onLoaderReset");
				setCursor(null);
			}

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                AppLog.logInfo(loaderTag, "onCreateLoader for id " + String.valueOf(id));
                // Every loader creation shows the loading text again until the result is handled.
                setEmptyText(ThreadListFragment.this.getActivity().getString(R.string.sam_messages_loading_messages));

                // No projection or selection is given, so all columns and rows of uri come back,
                // sorted by date_sent, newest first.
                return new CursorLoader(getActivity(), uri, null, null, null, "date_sent DESC");
            }

        };
    }

    public final void setSearchView(SearchView searchView) {
        this.searchView = searchView;
        // A text filter sends the query to ConversationFilterProvider.runQuery on a worker thread,
        // and the adapter then swaps in the new cursor.
        getListView().setTextFilterEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                ((CursorAdapter) getListView().getAdapter()).getFilter().filter(newText);
                ((CursorAdapter) getListView().getAdapter()).notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView handle submission with its default behaviour.
                return false;
            }

        });

    }

    public class ConversationCursorAdapter extends CursorAdapter {
        /**
         * Keys are cursor positions; a row counts as selected when its key is present, whatever
         * the value.
         */
        HashMap<Integer, Boolean> selectedPositions;
        private int readBorderColor;
        private int unreadBorderColor;
        private int selectedBackgroundColor;
        private int readBackgroundColor;

        ConversationCursorAdapter(Context context) {
            // Starts with no cursor and no auto-requery; the loader supplies cursors through
            // setCursor.
            super(context, null, false);
            selectedPositions = new HashMap<>();
            readBorderColor = ContextCompat.getColor(getActivity(), R.color.light__read_thread_border);
            unreadBorderColor = ContextCompat.getColor(getActivity(), R.color.light__unread_thread_border);
            readBackgroundColor = ContextCompat.getColor(getActivity(), android.R.color.background_light);
            selectedBackgroundColor = ContextCompat.getColor(getActivity(), android.R.color.holo_blue_light);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.sam_messages_inbox_listview_item, parent,
                    false);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            RoundedImageView avatar = (RoundedImageView) view.findViewById(R.id.sam_message_avatar);
            TextView subject = (TextView) view.findViewById(R.id.sam_message_subject);
            TextView date = (TextView) view.findViewById(R.id.sam_message_date);
            TextView name = (TextView) view.findViewById(R.id.sam_message_username);

            // highlight selected rows; unread received messages get a different avatar border
            if (selectedPositions.get(cursor.getPosition()) != null) {
                view.setBackgroundColor(selectedBackgroundColor);
            } else {
                view.setBackgroundColor(readBackgroundColor);
            }
            ConversationMessage item = ConversationMessageConverter.toConversationMessage(cursor, true);
            if (item.getType() == 1 && !item.isRead()) {
                avatar.setBorderColor(unreadBorderColor);
            } else {
                avatar.setBorderColor(readBorderColor);
            }

            // username is an inherited field; it is used both for the avatar and to process the
            // message body.
            AvatarLoader.loadProfileAvatar(context, item.getInterlocutor(), username, avatar);
            subject.setText(item.getProcessedBody(context, username));

            name.setText(item.getInterlocutor());
            date.setText(item.getDateOrTimeSentForDisplay(context));
        }

        public final void clearSelection() {
            selectedPositions.clear();
            notifyDataSetChanged();
        }

        @SuppressLint("RestrictedApi")
        public final void hideSelectedConversations() {
            // collect the interlocutors of the selected rows
            int count = selectedPositions.size();
            // Positions come from a HashMap key set, so interlocutors are collected in no fixed
            // order.
            Integer[] positions = selectedPositions.keySet().toArray(new Integer[count]);
            String[] interlocutors = new String[count];
            for (int i = 0; i < count; i++) {
                // mCursor is moved away from its current row; each stored position must still
                // exist in that cursor.
                mCursor.moveToPosition(positions[i]);
                interlocutors[i] = mCursor.getString(mCursor
                        .getColumnIndex("interlocutor"));
            }
            // Registered before the delete so its notification is caught; it unregisters on the
            // first change, so only one outcome is reported.
            ContentObserver conversationNotifier = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    contentResolver.unregisterContentObserver(this);
                    FetchState fetchState = FetchState.queryFromResolver(contentResolver, MessagesThreadedColumns.contentUri);
                    final FragmentActivity activity = getActivity();
                    // Only state 3 with at least one message raises a toast, which shows the first
                    // message.
                    if (activity != null && fetchState.state == 3 && fetchState.messages.length > 0) {
                        Toast.makeText(activity, "Failed to hide conversations: " + fetchState.messages[0],
                                Toast.LENGTH_LONG).show();
                    }
                }
            };
            contentResolver.registerContentObserver(MessagesThreadedColumns.contentUri, true,
                    conversationNotifier);
            ConversationMessageConverter.deleteConversations(contentResolver, interlocutors);
        }
    }

    public class ConversationFilterProvider implements FilterQueryProvider {
        protected Uri uri;
        protected ContentResolver resolver;

        protected ConversationFilterProvider(ContentResolver resolver, Uri uri) {
            this.uri = uri;
            this.resolver = resolver;
        }

        @Override
        public Cursor runQuery(CharSequence constraint) {
            if (constraint != null && constraint.length() != 0) {
                // GLOB is case-sensitive, so both columns are lower-cased and the constraint is
                // wrapped in wildcards: "Ann" becomes "*ann*", which matches the interlocutor
                // "JoAnna".
                String cons = "*" + constraint.toString().toLowerCase() + "*";
                String select = "LOWER(interlocutor) GLOB ? OR LOWER(body) GLOB ?";

                String[] selectArgs = {cons, cons};

                Cursor result = resolver.query(uri, null, select, selectArgs, null);
                return result;
            } else {
                // A null or empty constraint returns every row, with no sort order given.
                return resolver.query(uri, null, null, null, null);
            }
        }

    }

}

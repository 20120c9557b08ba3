/*
 * Abstract list fragment that shows messages from a cursor supplied by a subclass's loader, and
 * reloads that loader whenever data under the subclass's content URI changes. Subclasses supply
 * the content URI, the adapter, the loader callbacks, item opening and resource release.
 * onActivityCreated caches the context, resolver, username and loader manager, installs the
 * adapter, adds modal multi-selection only for ThreadListFragment, and starts loader 4. The loader
 * then hands results back through setCursor. A content observer is registered on attach and on
 * resume and removed on pause and on detach, and the loader is destroyed in onDestroy.
 */
package com.bravario.android.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.activity.ActToFragActivity;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.util.AppLog;

/**
 * Base class for views that are lists of Messages, such as
 * Conversations (thread GUIs), etc.
 */
public abstract class MessagesFragment extends ListFragment
{
    private static final String logTag = "SAM" + MessagesFragment.class.getSimpleName();

    protected Context context;
    protected ContentResolver contentResolver;
    protected LoaderManager loaderManager;
    /**
     * Non-null means an action mode is active, so list clicks toggle selection instead of opening
     * items; onDestroyActionMode resets it to null.
     */
    protected ActionMode actionMode;

    protected CursorAdapter adapter;
    protected ContentObserver contentObserver;
    protected String username;

    protected Uri uri;

    // Action mode for deleting checked messages
    protected ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Inflates the delete menu into the mode's menu; returning true lets the action mode
            // start.
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.sam_messages_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Switches the list to multiple choice whenever the mode is prepared; returning false
            // tells the framework the menu itself was not changed.
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Only the delete item is handled here; returning false for others leaves them
            // unconsumed.
            if (item.getItemId() != R.id.sam_messages_menu_delete) {
                return false;
            }
            Toast.makeText(getActivity(), "TODO", Toast.LENGTH_SHORT).show();
            // Finishing the mode runs onDestroyActionMode, which clears the checks.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Clears checks and choice mode and nulls actionMode, so the next click opens an item
            // again.
            getListView().clearChoices();
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
            actionMode = null;
        }
    };

    //
    // Fragment support
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Derived from the subclass's getContentUri with mode 2, so getContentUri must already
        // work in onCreate, before the activity is available.
        uri = ProviderQuery.buildModeUri(getContentUri(), 2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Cache lookups of anchoring objects
        final FragmentActivity activity = getActivity();
        // The application context outlives the activity, so caching it does not pin the activity.
        context = activity.getApplicationContext();
        contentResolver = this.context.getContentResolver();
        // Read once here; later session changes are not picked up by this fragment.
        username = Session.getInstance().getUsername();
        loaderManager = activity.getSupportLoaderManager();

        // The adapter has to exist before the loader starts, because setCursor swaps results into
        // it.
        adapter = createAdapter();
        setListAdapter(adapter);

        // Exact class match, so subclasses of ThreadListFragment are excluded; the cast below
        // relies on createAdapter having returned a ConversationCursorAdapter.
        if (this.getClass().equals(ThreadListFragment.class)) {
            final ThreadListFragment.ConversationCursorAdapter cursorAdapter =
                    (ThreadListFragment.ConversationCursorAdapter)this.adapter;

            // Modal multi-choice needs API 11 or later; older devices get no multi-selection.
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
                    {
                        // selectedCount and the adapter's selectedPositions mirror the checks, and
                        // notifyDataSetChanged redraws rows. For example, with three rows checked,
                        // unchecking one sets the title to "2 selected".
                        if (checked) {
                            selectedCount++;
                            cursorAdapter.selectedPositions.put(position, checked);
                            cursorAdapter.notifyDataSetChanged();
                        }
                        else {
                            selectedCount--;

                            cursorAdapter.selectedPositions.remove(position);
                            cursorAdapter.notifyDataSetChanged();
                        }

                        mode.setTitle(selectedCount + " selected");
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu)
                    {
                        // Each new action mode starts counting from zero.
                        selectedCount = 0;
                        MenuInflater inflater = getActivity().getMenuInflater();
                        inflater.inflate(R.menu.sam_contextual_menu, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                    {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                    {
                        // Delete hides the checked conversations in the adapter, clears the
                        // selection and ends the mode; the method returns false in every case.
                        if (item.getItemId() == R.id.item_delete) {
                            selectedCount = 0;

                            cursorAdapter.hideSelectedConversations();
                            cursorAdapter.clearSelection();

                            mode.finish();
                        }
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode)
                    {
                        // Clearing here also covers the mode being dismissed with back, not only
                        // through delete.
                        cursorAdapter.clearSelection();
                    }
                });
            }
        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Without an action mode a click opens the item; with one it flips the row's
                // checked state.
                if (actionMode == null) openItem(position);
                else selectItem(position, !getListView().isItemChecked(position));
            }
        });

        // No items are added in onCreateContextMenu, so no context menu entries come from this
        // class.
        registerForContextMenu(getListView());

        // Loading done in subclass
        loaderManager.initLoader(4, null, createLoaderCallbacks());
    }

    /**
     * Receives a new set of message tuples. Coordinating subclass is assumed to have done its due-diligence.
     */
    protected final void setCursor(Cursor cursor)
    {
        // Support CursorAdapter.swapCursor does not close the previous cursor.
        adapter.swapCursor(cursor);
    }

    /**
     * Convenience method.
     */
    protected final void restartLoader(LoaderManager.LoaderCallbacks<Cursor> callback)
    {
        // Reusing id 4 replaces the running query; this does nothing if called before
        // onActivityCreated has set loaderManager.
        if (loaderManager != null) loaderManager.restartLoader(4, null, callback);
    }

    /**
     * Registers at most one observer. From onAttach it receives the activity; from onResume it
     * receives null and relies on the resolver cached in onActivityCreated.
     */
    private void registerObserver(Context context)
    {
        // Check if we're already present...
        if (contentObserver != null) return;

        if (context == null && contentResolver == null) {
            AppLog.logWarning(logTag, "No context nor CR to register observers with!", null);
            return;
        }

        // Falls back to the given context only when no resolver has been cached yet.
        if (contentResolver == null) contentResolver = context.getContentResolver();

        // Register Observer for updates
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange)
            {
                // Marking loader 4 as changed makes a started loader reload and redeliver through
                // the subclass callbacks. The Handler binds delivery to the thread that created
                // it, which is a lifecycle callback here.
                super.onChange(selfChange);
                Loader<Cursor> loader = loaderManager.getLoader(4);
                if (loader != null) loader.onContentChanged();
            }
        };

        // Watches getContentUri rather than the moded uri; passing true also reports changes to
        // descendant URIs.
        contentResolver.registerContentObserver(getContentUri(), true, contentObserver);
    }

    private void unregisterObserver()
    {
        // The null check makes a second call, such as onDetach after onPause, do nothing.
        if (contentObserver != null) {
            contentResolver.unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerObserver(null);

        // Do we need to do the same with network loaders?
        if (loaderManager != null) {
            // Changes made while paused were not observed, so resuming forces a reload.
            Loader<Cursor> loader = loaderManager.getLoader(4);
            if (loader != null) loader.onContentChanged();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterObserver();
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        try {
            // Observer registration is attempted only when the attached context is an Activity.
            if (activity instanceof Activity) {
                registerObserver((Activity)activity);
            }
        }
        catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The observer is removed before the subclass releases its resources.
        unregisterObserver();
        releaseResources();
    }

    @Override
    public void onDestroy()
    {
        // Destroys the loader before the superclass teardown and needs loaderManager set by
        // onActivityCreated.
        loaderManager.destroyLoader(4);
        super.onDestroy();
    }

    /**
     * Count of checked rows, used by the multi-choice listener for its title.
     */
    int selectedCount = 0;

    protected abstract Uri getContentUri();
    protected abstract CursorAdapter createAdapter();
    protected abstract void releaseResources();
    /**
     * The returned callbacks are bound to loader id 4 in onActivityCreated.
     */
    protected abstract LoaderManager.LoaderCallbacks<Cursor> createLoaderCallbacks();

    //
    // onCreateContextMenu and related
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, View cellView, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, cellView, menuInfo);

        int viewId = cellView.getId();
        int listId = getListView().getId();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menus not built from an AdapterView carry no position, so they are rejected with
        // a warning.
        if (item.getMenuInfo() == null) {
            AppLog.logWarning(logTag, "Menu info is null!", null);
            return false;
        }
        if (! (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            AppLog.logWarning(logTag, "Received onContextItemSelected for unexpected type: " + item.getMenuInfo().getClass(), null);
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int itemId = item.getItemId();
        int pos = info.position;
        long id = info.id;

        // Returns false in every case, so the selection is left for other handlers to consume.
        return false;
    }

    /**
     * @param position Position in adapter
     * @param checked Give selection state for item
     */
    protected final void selectItem(int position, boolean checked)
    {
        getListView().setItemChecked(position, checked);
        // Requires a non-null actionMode; the click listener calls this only when one is active.
        // The subtitle counts checked item ids after the change.
        actionMode.setSubtitle(getString(R.string.sam_x_selected, getListView().getCheckedItemIds().length));
    }

    /** Opens the item at the given list position. */
    protected abstract void openItem(final int position);


    //
    // avatarOnImageClickListener
    //

    protected static class avatarOnImageClickListener implements View.OnClickListener
    {
        /**
         * The creator must set context and profileName before clicks arrive.
         */
        protected Context context;
        protected String profileName;

        @Override
        public void onClick(View view) {

            Bundle bundle = new Bundle();
            bundle.putString("profileName", profileName);
                      
            Intent activityIntent = new Intent(context, ActToFragActivity.class);  
            // Opens ActToFragActivity with fragId 1 and a fragArgs bundle holding profileName.
            activityIntent.putExtra("fragId", 1);
            activityIntent.putExtra("fragArgs", bundle);
              
            context.startActivity(activityIntent);
        }
    }
}

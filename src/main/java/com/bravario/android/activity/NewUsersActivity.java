/*
 * Shows the list of new users from the provider, with the shared setup taken from
 * BlockListActivity through the getters below. setCursor wraps each delivered cursor in a
 * ProfileListAdapter, passing it the cursor's column positions. onPause and onResume stop and
 * restart that adapter's observer while the screen is hidden. A long press offers a menu that
 * sends a message or opens the subscription screen, adds the user to the hot or block list, or
 * opens the profile.
 */
package com.bravario.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.FaceFragment;
import com.bravario.android.util.MessageSender;
import com.bravario.android.util.ProfileListAdapter;

/**
 * Unlike MingleRoomActivity, this class uses the shared ProfileListAdapter and a real context
 * menu.
 */
public class NewUsersActivity extends BlockListActivity {

    @Override
    protected final String getUsernameColumn() {
        return "name";
    }

    @Override
    protected final int getItemLayout() {
        return R.layout.sam_profile_listview_item;
    }

    @Override
    protected final int[] getToViews() {
        return new int[]{R.id.sam_plist_img_profile, R.id.sam_plist_username, R.id.sam_plist_second_line};
    }

    @Override
    protected final Uri getContentUri() {
        return SamContract.ListNewPeepsColumns.contentUri;
    }

    @Override
    protected final int getEmptyTextRes() {
        return R.string.sam_new_users_list_empty;
    }

    @Override
    protected final int getLoadingTitleRes() {
        return R.string.sam_new_users_loading_title;
    }

    @Override
    protected final int getLoadingMessageRes() {
        return R.string.sam_new_users_loading_message;
    }

    @Override
    protected final int getContextMenuRes() {
        return R.menu.sam_viewed_me_list_item_menu;
    }

    @Override
    protected final String[] getFromColumns() {
        return new String[]{
                "photoMediumQualityUrl", "name", "age"
        };
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        titleView.setText(getResources().getString(R.string.sam_new_users_list_title));
    }

    @Override
    public void onPause() {
        super.onPause();
        // adapter is null until the first cursor loads. The cast holds because setCursor only
        // assigns a ProfileListAdapter.
        if (adapter != null)
            ((ProfileListAdapter) adapter).unregisterObserver();

    }


    /**
     * Pairs with onPause; the observer is registered again only once an adapter exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null)
            ((ProfileListAdapter) adapter).registerObserver();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The selected name is read once and used for every menu action below.
        final String name = getSelectedUsername();
        switch (item.getItemId()) {

            case R.id.sam_viewed_list_menu_send_message:
                // When MessageSender.canMessage refuses this pair of users, the subscription
                // screen opens in place of the conversation.
                if (MessageSender.canMessage(username, getSelectedUsername(), getApplicationContext())) {
                    Intent it = new Intent(this, ConversationActivity.class);
                    it.putExtra("interlocutor", name);
                    it.putExtra("fromNotif", true);
                    startActivity(it);
                } else {
                    startActivity(new Intent(this, CarouselSubscriptionActivity.class));
                }
                break;

            case R.id.sam_viewed_me_list_menu_hot_list: {
                Toast.makeText(this, R.string.sam_profile_adding_hot, Toast.LENGTH_SHORT).show();
                // A toast confirms the action, then the name is inserted into the provider's hot
                // list.
                ProviderQuery.insertTarget(this, SamContract.ListHotColumns.contentUri, name);
                break;
            }

            case R.id.sam_viewed_me_list_menu_block_list: {
                Toast.makeText(this, R.string.sam_profile_adding_block, Toast.LENGTH_SHORT).show();
                ProviderQuery.insertTarget(this, SamContract.ListBlockedColumns.contentUri, name);
                break;
            }
            // Opens the profile with mingleRoomArgs, whereas MingleRoomActivity opens profiles
            // with searchArgs.
            case R.id.sam_viewed_me_list_menu_profile:
                startActivity(ActToFragActivity.createIntent(this, FaceFragment.mingleRoomArgs(name))
                );

                break;

            default:
                // Ids not handled here go to the base class; each handled id returns true.
                return super.onContextItemSelected(item);
        }
        return true;
    }


    @Override
    protected final void setCursor(Cursor c) {

        // Column positions are read from this cursor; getColumnIndex gives -1 for a missing
        // column, the same value passed on purpose for the two fields left unused.
        adapter = new ProfileListAdapter(this, c, username,
                "name",
                c.getColumnIndex("sex"), // gender
                c.getColumnIndex("age"), //age
                c.getColumnIndex("lat"), //lat
                c.getColumnIndex("lon"), //long
                -1, //we don't need online status
                -1, // we don't need online photo
                c.getColumnIndex("photoMediumQualityUrl")); //avatar url
        listView.setAdapter(adapter);
    }
}

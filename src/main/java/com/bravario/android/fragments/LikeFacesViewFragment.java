/*
 * Shows one list of profiles as a swipeable pager, with one FaceFragment per profile name. It
 * takes that list from the hosting LikesActivity, chosen by the container id in its arguments.
 * While resumed it listens for like and dislike broadcasts. A vote for the profile on screen moves
 * the pager on, and when the arguments say that kind of vote removes the profile, the removal of
 * the visible page waits until onPageSelected. profileNames, userCount and the adapter are kept in
 * step by refreshUsers and updateCount, and onActivityCreated has to run before any broadcast or
 * page event arrives.
 */
package com.bravario.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravario.android.R;
import com.bravario.android.activity.LikesActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.loader.PageFadeListener;
import com.bravario.android.util.AppLog;

import java.util.ArrayList;

public class LikeFacesViewFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private static final String logTag = "SAM" + LikeFacesViewFragment.class.getSimpleName();

    /**
     * Builds the arguments read back in onCreateView: dislikes are always set to remove a profile,
     * and only likes are configurable.
     */
    public static Bundle newArguments(int containerId, boolean removeLikes) {
        Bundle args = new Bundle();
        args.putInt("id", containerId);
        args.putBoolean("removeDislikes", true);
        args.putBoolean("removeLikes", removeLikes);
        return args;
    }

    FacesViewFragmentAdapter adapter;

    ViewPager viewPager;

    private int containerId;

    // Number of users in the list.
    private int userCount = 0;

    // Current list of users
    private ArrayList<String> profileNames = null;

    protected boolean removeDislikes;
    protected boolean removeLikes;
    protected Runnable pendingAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup viewContainer = (ViewGroup) inflater.inflate(R.layout.sam_faces_view_fragment, container, false);
        // The swipe banner starts fully transparent and gone; it is then handed to the
        // PageFadeListener built in onActivityCreated.
        viewContainer.findViewById(R.id.sam_faces_swipe_banner).setAlpha(0);
        viewContainer.findViewById(R.id.sam_faces_swipe_banner).setVisibility(View.GONE);

        Bundle args = getArguments();
        // Read here because onCreateView runs before onActivityCreated, which picks the list by
        // containerId.
        containerId = args.getInt("id");
        removeDislikes = args.getBoolean("removeDislikes", true);
        removeLikes = args.getBoolean("removeLikes", false);
        return viewContainer;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both actions go to one receiver, which tells them apart by the action string. Because it
        // is registered only between onResume and onPause, no vote is handled while the fragment
        // is paused.
        DataHub.registerReceiver(likeReceiver, "com.bravario.ADD_LIKE");
        DataHub.registerReceiver(likeReceiver, "com.bravario.ADD_DISLIKE");
    }

    @Override
    public void onPause() {
        super.onPause();
        DataHub.unregisterReceiver(likeReceiver);
    }

    BroadcastReceiver likeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String profileName = intent.getStringExtra("profileName");
            // Any action other than the dislike one counts as a like, which covers the only other
            // action registered.
            final boolean isDislike = intent.getAction().equals("com.bravario.ADD_DISLIKE");

            handleLikeChange(profileName, isDislike);
        }
    };

    /**
     * Worked case: there are three profiles, position 2 shows the disliked one, and removeDislikes
     * is true. The removal is stored in pendingAction. nextPos 3 is not below 3 and userCount is
     * not 1, so the pager moves to 1. onPageSelected(1) then removes the profile and userCount
     * drops to 2.
     */
    protected final void handleLikeChange(final String profileName, final boolean isDislike) {
        int currentPosition = viewPager.getCurrentItem();

        // && binds tighter than ||, so this reads as (dislike and dislikes remove) or (like and
        // likes remove).
        final boolean removeProfile = isDislike && removeDislikes || !isDislike && removeLikes;

        // The visible page is not removed at once: the pager first moves away, and the stored
        // removal runs from onPageSelected.
        if (profileNames.get(currentPosition).equals(profileName)) {
            if (removeProfile) {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        removeProfile(profileName);
                    }
                };
            }
            int nextPos = currentPosition + 1;
            if (nextPos < userCount) {
                viewPager.setCurrentItem(nextPos, true);
            } else {
                // On the last page, a single profile closes the screen through the activity's back
                // handling. With more profiles, a removal steps back one page; otherwise the pager
                // stays where it is.
                if (userCount == 1) {
                    LikeFacesViewFragment.this.getActivity().onBackPressed();
                } else {
                    if (removeProfile) {
                        viewPager.setCurrentItem(currentPosition - 1, true);
                    }
                }
            }
        } else if (removeProfile) {
            // A profile that is not on screen is removed straight away.
            removeProfile(profileName);
        }
    }

    /**
     * Removes only the first entry equal to profileName; a name that is not listed leaves the list
     * and the pager untouched.
     */
    protected final void removeProfile(String profileName) {
        boolean listChanged = false;
        for (String pName : profileNames) {
            if (pName.equals(profileName)) {
                listChanged = true;
                profileNames.remove(pName);
                // Leaving the loop right after remove avoids the ConcurrentModificationException
                // the for-each iterator would throw on its next step.
                break;
            }
        }
        if (listChanged) {
            updateCount();
        }
    }

    class FacesViewFragmentAdapter extends FragmentPagerAdapter {
        public FacesViewFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String profileName = profileNames.get(position);

            AppLog.logVerbose(logTag, "Loading " + position + " fragment for " + profileName);

            return FaceFragment.newInstanceFromMingle(profileName);
        }

        /**
         * Returns the POSITION_NONE constant or the new position of an object
         * already managed by the adapter.
         */
        @Override
        public int getItemPosition(Object object) {
            // A FaceFragment keeps its page only while its profile name is still listed, at the
            // index it has now. Any other object is dropped, so removed profiles disappear after
            // notifyDataSetChanged.
            if (object instanceof FaceFragment) {
                int curPos = profileNames.indexOf(((FaceFragment) object).getProfileName());
                if (curPos == -1) {
                    return FragmentPagerAdapter.POSITION_NONE;
                } else {
                    return curPos;
                }
            }
            return FragmentPagerAdapter.POSITION_NONE;
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags its fragments with this id. Keying it on the profile name
            // rather than the position lets a page follow its profile when earlier entries are
            // removed.
            return profileNames.get(position).hashCode();
        }

        @Override
        public int getCount() {
            // Kept equal to profileNames.size() by refreshUsers and updateCount; the pager reads
            // it after each notifyDataSetChanged.
            return userCount;
        }
    }

    PageFadeListener swipeBanner;

    private void refreshUsers(ArrayList<String> latestResults) {
        AppLog.logVerbose(logTag, "refreshUsersInList");

        /* set users */
        userCount = latestResults.size();
        // The activity's list itself is stored, not a copy, so removeProfile also shortens the
        // list held by LikesActivity.
        profileNames = latestResults;

        swipeBanner.setPageCount(userCount);

        // stop showing banner if only present one screen
        if (userCount == 1) {
            swipeBanner.hideView(false);
        }

        adapter.notifyDataSetChanged();
        viewPager.invalidate();
    }

    /**
     * Runs after a removal and brings the count, the banner's page count and the pager in line
     * with the shortened list.
     */
    private void updateCount() {
        userCount = profileNames.size();
        swipeBanner.setPageCount(userCount);
        adapter.notifyDataSetChanged();
        viewPager.invalidate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        adapter = new FacesViewFragmentAdapter(getChildFragmentManager());

        ViewGroup viewContainer = (ViewGroup) getView();

        // Header
        swipeBanner = new PageFadeListener(viewContainer.findViewById(R.id.sam_faces_swipe_banner));
        // Pager
        viewPager = (ViewPager) viewContainer.findViewById(R.id.sam_face_view_pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Keeps up to ten pages on each side of the current one alive instead of recreating them.
        viewPager.setOffscreenPageLimit(10);

        LikesActivity activity = (LikesActivity) getActivity();

        AppLog.logVerbose(LikesActivity.loggingTag, "fragmentReady: " + String.valueOf(containerId));

        // Registers this fragment with the activity through likeFacesFragment.
        activity.likeFacesFragment = this;

        // Any container id other than the two checked falls through to the mutual likes list.
        if (containerId == R.id.yourLikesContainer) {
            activity.getSupportActionBar().setTitle(R.string.likes_my_likes);
            AppLog.logVerbose(LikesActivity.loggingTag, String.format("#users: %d", activity.yourLikes.size()));
            // refreshUsers uses swipeBanner and adapter, so it has to come after both are created
            // above.
            refreshUsers(activity.yourLikes);
        } else if (containerId == R.id.likesYouContainer) {
            activity.getSupportActionBar().setTitle(R.string.likes_likes_you);
            AppLog.logVerbose(LikesActivity.loggingTag, String.format("#users: %d", activity.likesYou.size()));
            refreshUsers(activity.likesYou);
        } else {
            // else assume the "mutual likes" fragment is visible
            activity.getSupportActionBar().setTitle(R.string.likes_like_each_other);
            AppLog.logVerbose(LikesActivity.loggingTag, String.format("#users: %d", activity.mutualLikes.size()));
            refreshUsers(activity.mutualLikes);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // The banner is told first. Then any removal stored by handleLikeChange runs, now that the
        // pager has left that page.
        swipeBanner.onPageSelected(position);

        if (pendingAction != null) {
            // The field is cleared before running, so an action that sets a new pendingAction
            // neither loses it nor runs twice.
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}

/*
 * Shows results as a swipeable card stack whose adapter, a MapLocationAdapter, starts on the users
 * list. A swipe left calls dislike and a swipe right calls likeWithNotify on the FaceFragment of
 * the card last reported by onCardAppeared. Swiping past the last card shows an end-of-results
 * fragment. Like and dislike broadcasts received while resumed swipe the top card automatically in
 * the matching direction. setUsers replaces, appends or only shows the end page, depending on
 * remaining and the list size, and needs onActivityCreated to have built the adapter and banner
 * first.
 */
package com.bravario.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.bravario.android.R;
import com.bravario.android.activity.SamActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.loader.PageFadeListener;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.adapters.MapLocationAdapter;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.Duration;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import java.util.ArrayList;

public class FacesViewLikeDislikeFragment extends Fragment implements CardStackListener {
    private static final String logTag = "SAM" + FacesViewLikeDislikeFragment.class.getSimpleName();

    PageFadeListener swipeBanner;

    CardStackView cardStackView;
    CardStackLayoutManager layoutManager;
    private MapLocationAdapter cardAdapter;
    private FrameLayout endResultsContainer;
    private boolean receiverFired;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return (ViewGroup) inflater.inflate(R.layout.sam_faces_stack_view_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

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


            receiverFired = true;

            // strategy is to swipe profile after a like has been sent to profile
            if ("com.bravario.ADD_DISLIKE".equals(intent.getAction())) {
                SwipeAnimationSetting.Builder setting = new SwipeAnimationSetting.Builder();
                setting.setDirection(Direction.Left);
                setting.setDuration(Duration.Normal.duration);
                setting.setInterpolator(new AccelerateInterpolator());
                SwipeAnimationSetting swipeAnimationSetting = setting.build();
                // The setting is installed on the layout manager before swipe(), which animates
                // with the manager's current setting.
                layoutManager.setSwipeAnimationSetting(swipeAnimationSetting);
                cardStackView.swipe();
            } else {
                SwipeAnimationSetting.Builder setting = new SwipeAnimationSetting.Builder();
                setting.setDirection(Direction.Right);
                setting.setDuration(Duration.Normal.duration);
                setting.setInterpolator(new AccelerateInterpolator());
                SwipeAnimationSetting swipeAnimationSetting = setting.build();
                layoutManager.setSwipeAnimationSetting(swipeAnimationSetting);
                cardStackView.swipe();
            }
        }
    };

    /**
     * Backs the adapter at start and after each replace; setUsers clears and refills this list
     * rather than swapping it.
     */
    private ArrayList<MapLocation> users = new ArrayList<MapLocation>();

    /**
     * Four cases by remaining and size: remaining 0 with no locations empties both lists and shows
     * the end page; remaining 0 with 5 locations replaces the list and sets the count to 5;
     * remaining 3 with no locations only shows the end page; remaining 3 with 4 locations appends
     * them and adds 4 to the count. A negative remaining falls to the append case.
     */
    public final void setUsers(ArrayList<MapLocation> locations, int remaining) {
        int size = locations.size();
        if (remaining == 0 && size <= 0) {
            users.clear();
            // The adapter's list is cleared separately because after an append it is no longer the
            // users list.
            cardAdapter.locations.clear();
            numberOfUsers = size;
            cardAdapter.notifyDataSetChanged();
            showEndResults(true);
        } else if (remaining == 0 && size > 0) {
            users.clear();
            // An append gives the adapter a new list, so it is pointed back at users.
            cardAdapter.locations = users;
            users.addAll(locations);
            numberOfUsers = size;
            cardAdapter.notifyDataSetChanged();
            showEndResults(false);
        } else if (remaining > 0 && size <= 0) {
            showEndResults(true);
        } else {
            numberOfUsers += size;
            MapLocationAdapter.updateLocations(locations, cardAdapter);
            showEndResults(false);
        }
        // The banner count is the running total, so replacing with 5 and then appending 4 gives 9.
        swipeBanner.setPageCount(numberOfUsers);
        String logMessage = "Before Fragment ready: refreshUsersInList";
        AppLog.logDebug(logTag, logMessage, null);
    }

    @Override
    public void onActivityCreated(Bundle state) {

        super.onActivityCreated(state);
        ViewGroup v = (ViewGroup) getView();
        swipeBanner = new PageFadeListener((v.findViewById(R.id.sam_faces_swipe_banner)));
        cardStackView = (CardStackView) getView().findViewById(R.id.card_stack_view);
        endResultsContainer = (FrameLayout) getView().findViewById(R.id.searchEndFromUserResultSet);
        layoutManager = new CardStackLayoutManager(getContext(), this);
        // The adapter starts with users, the list setUsers refills; an append swaps in a new list.
        cardAdapter = new MapLocationAdapter(users, getActivity(), this);
        
        // Cards sit directly on each other with up to 10 visible, each lower one offset by 8 and
        // scaled by 0.95; a drag ratio of 0.3 counts as a swipe, and cards tilt up to 20 degrees.
        layoutManager.setStackFrom(StackFrom.None);
        layoutManager.setVisibleCount(10);
        layoutManager.setTranslationInterval(8.0f);
        layoutManager.setScaleInterval(0.95f);
        layoutManager.setSwipeThreshold(0.3f);
        layoutManager.setMaxDegree(20.0f);
        layoutManager.setDirections(Direction.HORIZONTAL);
        layoutManager.setCanScrollHorizontal(true);
        layoutManager.setCanScrollVertical(false);
        // AutomaticAndManual lets both the receiver's swipe() calls and finger drags remove cards,
        // horizontally only.
        layoutManager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
        layoutManager.setOverlayInterpolator(new LinearInterpolator());
        cardStackView.setLayoutManager(layoutManager);
        cardStackView.setAdapter(cardAdapter);
        RecyclerView.ItemAnimator itemAnimator = cardStackView.getItemAnimator();
        // Turning off change animations keeps item updates from cross-fading the cards.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        ((SamActivity) getActivity()).onFragmentReady(FacesViewLikeDislikeFragment.class);

    }

    /**
     * Running total of users given since the last replace, used only for the banner's page count.
     */
    private int numberOfUsers = 0;
    private int selectedPosition = 0;

    /**
     * FaceFragment of the card most recently reported by onCardAppeared; swipes act on it, and
     * nothing is sent while it is null.
     */
    Fragment currentFace = null;

    @Override
    public final void onCardDragging(Direction direction, float ratio) {
    }

    @Override
    public final void onCardSwiped(Direction direction) {
        // The top position has already moved past the swiped card, so it equals the item count
        // once the last card is gone; the end page is shown then, and every swipe, the last one
        // too, sends its like or dislike.
        if(layoutManager.getTopPosition() == cardAdapter.getItemCount()){
            String logMessage = "Creating end-of-results fragment: $position of $numberOfUsers";
            AppLog.logVerbose(logTag, logMessage);
            showEndResults(true);
        }
        if (direction == Direction.Left && currentFace != null) {
            ((FaceFragment) currentFace).dislike();
        } else if(direction == Direction.Right && currentFace != null){
            ((FaceFragment) currentFace).likeWithNotify();
        }
    }

    @Override
    public final void onCardRewound() {
    }

    @Override
    public final void onCardCanceled() {
    }

    @Override
    public final void onCardAppeared(View face, int position) {
        // Broadcasts the adapter position, while the banner below is given the layout manager's
        // top position.
        selectedPosition = position;
        DataHub.broadcastIntExtra("com.bravario.VIEWED_RESULT", "resultNum", selectedPosition);
        ViewGroup faceLayout = (ViewGroup) face;
        // Each card view must have, as its first child, a FrameLayout whose id is the container of
        // its face fragment; the lookup uses the activity's fragment manager, not this fragment's
        // child manager.
        FrameLayout currentFaceLayout = (FrameLayout) faceLayout.getChildAt(0);
        int faceFragmentId = currentFaceLayout.getId();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        currentFace = fragmentManager.findFragmentById(faceFragmentId);
        swipeBanner.onPageSelected(layoutManager.getTopPosition());
    }

    @Override
    public final void onCardDisappeared(View face, int position) {
    }

    private void showEndResults(boolean showResults) {
        // Needs an attached activity. Showing removes any old end fragment and adds a new one;
        // hiding removes whatever fragment sits in the container and sets it to GONE.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (showResults) {
            int containerViewId = endResultsContainer.getId();
            endResultsContainer.setVisibility(View.VISIBLE);

            Fragment searchEndFragment = fragmentManager.findFragmentById(containerViewId);
            FragmentTransaction ft;

            if (searchEndFragment != null) {
                ft = fragmentManager.beginTransaction();
                ft.remove(searchEndFragment).commit();
            }
            // The container gets a new id from the thread's CPU time in milliseconds before every
            // add, so 1234 ms makes 1234 the id; the lookup above finds only a fragment added
            // under the id current at that time.
            int resultsEndFragmentId = (int) SystemClock.currentThreadTimeMillis();
            endResultsContainer.setId(resultsEndFragmentId);
            SearchResultsEndFragment endFragment = SearchResultsEndFragment.newInstance();
            ft = fragmentManager.beginTransaction();
            // Both transactions are committed asynchronously, so the removal and the new fragment
            // take effect on a later pass of the main thread.
            ft.replace(resultsEndFragmentId, endFragment).commit();

        } else {
            int containerId = endResultsContainer.getId();
            endResultsContainer.setVisibility(View.GONE);
            // Looks up by the container's current id, which after any earlier show is the
            // time-based one.
            Fragment fragment = fragmentManager.findFragmentById(containerId);
            FragmentTransaction ft;

            if (fragment != null) {
                ft = fragmentManager.beginTransaction();
                ft.remove(fragment).commit();
            }
        }
    }
}

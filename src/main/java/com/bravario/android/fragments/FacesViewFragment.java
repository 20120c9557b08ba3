/*
 * Shows search results as pages of a ViewPager, with one FaceFragment per MapLocation followed by
 * one end-of-results page. setUsers hands in the list, and reloadPages rebuilds the adapter from
 * it, with resultCount caching the list size that getCount uses. While the fragment is resumed,
 * like and dislike broadcasts remove the named user and move the pager to keep the viewed face,
 * its successor or page 0 on screen. Each selected page is broadcast as VIEWED_RESULT.
 * onActivityCreated must run before setUsers or any broadcast, since both use the pager and banner
 * it creates.
 */
package com.bravario.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.activity.SamActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.loader.PageFadeListener;
import com.bravario.android.util.AppLog;

import java.util.ArrayList;

public class FacesViewFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private static final String logTag = "SAM" + FacesViewFragment.class.getSimpleName();

    PageFadeListener swipeBanner;
    FacesViewFragmentAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Size of users as of the last reloadPages; getCount adds one for the end page, so 4 users
     * give 5 pages.
     */
    private int resultCount = 0;
    /**
     * Last selected page, applied again by setUsers after each reload.
     */
    private int currentPage = 0;
    private int pageOffset;
    private int pageSize;

    /**
     * Null until setUsers; holds the caller's list object itself, which removeUser then modifies.
     */
    ArrayList<MapLocation> users = null;

    private boolean refreshNeeded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return (ViewGroup) inflater.inflate(R.layout.sam_faces_view_fragment, container, false);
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
            refreshNeeded = true;
            // Requires a profileName extra; it is lowercased and then compared with equals, so
            // only a lowercase stored username can match.
            String profileName = intent.getStringExtra("profileName").toLowerCase();
            int idx = viewPager.getCurrentItem();
            // An index equal to users.size() is the end page: with 3 users, pages 0 to 2 are faces
            // and page 3 falls to the toast below.
            if (idx < users.size()) {
                MapLocation location = users.get(idx);
                // Example: viewing page 1 of [a, b, c] when b is removed leaves [a, c], so page 1
                // now shows c; removing c while on page 2 leaves two users, and the pager returns
                // to 0.
                if (location.getUsername().equals(profileName)) {
                    // if I'm currently viewing the item, move right one
                    removeUser(profileName);
                    // After removal the next user slides into idx, so staying there shows the next
                    // face. If no user is left at idx, it jumps to page 0 without animation.
                    if (idx < users.size()) {
                        viewPager.setCurrentItem(idx, true);
                    } else {
                        viewPager.setCurrentItem(0, false);
                    }
                } else {
                    removeUser(profileName);
                    // location is still the viewed user, so its new index keeps it on screen:
                    // while viewing c at 2, removing a puts c at 1.
                    viewPager.setCurrentItem(users.indexOf(location), false);
                }
            } else {
                Toast.makeText(getActivity(), "Can't Dislike User: Selection out of range.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        pagerAdapter = new FacesViewFragmentAdapter(this.getChildFragmentManager());

        ViewGroup v = (ViewGroup) getView();

        swipeBanner = new PageFadeListener((v.findViewById(R.id.sam_faces_swipe_banner)));

        viewPager = (ViewPager) v.findViewById(R.id.sam_face_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // Keeps up to 10 pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(10);

        ((SamActivity) getActivity()).onFragmentReady(FacesViewFragment.class);

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        swipeBanner.onPageSelected(position);
        currentPage = position;
        // On the end page, the broadcast position equals resultCount.
        DataHub.broadcastIntExtra("com.bravario.VIEWED_RESULT", "resultNum", position);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    class FacesViewFragmentAdapter extends FragmentStatePagerAdapter {
        protected final FragmentManager fragmentManager;

        public FacesViewFragmentAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public int getCount() {
            // The extra page is the end-of-results page built by getItem.
            return resultCount + 1;
        }

        @Override
        public Fragment getItem(int position) {
            if (position < resultCount) {
                MapLocation u = users.get(position);
                AppLog.logVerbose(logTag, "Loading " + Integer.toString(position) + " fragment for " + u.getUsername());
                // A location at exactly 0.0, 0.0 is treated as unknown and passed on as distance
                // -1.
                double distance = (u.getLatitude() == 0.0 && u.getLongitude() == 0.0)? -1 : u.getDistance();
                FaceFragment fragment =  FaceFragment.newInstanceWithDistance(u.getUsername(), distance);
                return fragment;
            }
            AppLog.logVerbose(logTag, "Creating end-of-results fragment: " + position + " of " + resultCount);
            return SearchResultsEndFragment.newInstance();
        }

        // returns the profile's position in the current list, else the page is recreated
        @Override
        public int getItemPosition(Object object) {
            // Only face pages can keep a position; the end page gets POSITION_NONE on every data
            // change. Matching here ignores case and skips null usernames, unlike the receiver's
            // exact match.
            if (object instanceof FaceFragment) {
                String profileName = ((FaceFragment) object).getProfileName();
                int position = 0;
                for (MapLocation u : users) {
                    String profileNameFromList = u.getUsername();
                    if (profileNameFromList != null && profileNameFromList.equalsIgnoreCase(profileName)) {
                        return position;
                    }
                    position++;
                }
                return POSITION_NONE;
            } else {
                return POSITION_NONE;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                super.destroyItem(container, position, object);
            } catch (Exception e) {
                // failures while destroying a page are ignored
            }
        }
    }

    final void removeUser(String profileName) {
        boolean refresh = false;

        // This broadcast goes out with resultNum 0 even when no user matches.
        DataHub.broadcastIntExtra("com.bravario.LIKE_DISLIKE", "resultNum", 0);
        for (MapLocation location : users) {
            if (location.getUsername().equals(profileName)) {
                // Removing inside the for-each works only because of the break; continuing the
                // loop after remove would throw ConcurrentModificationException.
                users.remove(location);
                refresh = true;
                break;
            }
        }

        // Pages are rebuilt only when a user was actually removed.
        if (refresh) {
            reloadPages();
            viewPager.setOffscreenPageLimit(1);
            viewPager.invalidate();
            viewPager.setOffscreenPageLimit(10);
            viewPager.invalidate();
        }
    }

    /**
     * The stored currentPage is applied again after reloading; ViewPager clamps it to the new
     * range, so a page past the new list lands on the last page, the end page.
     */
    public final void setUsers(ArrayList<MapLocation> locations, int pageOffset, int pageSize) {
        this.pageOffset = pageOffset;
        this.pageSize = pageSize;
        users = locations;
        reloadPages();
        viewPager.setCurrentItem(currentPage);

        String logMessage = "Before Fragment ready: refreshUsersInList";
        AppLog.logDebug(logTag, logMessage, null);
    }

    /**
     * Builds a fresh adapter instead of only notifying the old one, so every page is created again
     * from users; users must be non-null here.
     */
    private void reloadPages() {
        resultCount = users.size();
        swipeBanner.setPageCount(resultCount);
        pagerAdapter = new FacesViewFragmentAdapter(this.getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setOffscreenPageLimit(1);
        viewPager.invalidate();
        viewPager.setOffscreenPageLimit(10);
        viewPager.invalidate();
    }
}

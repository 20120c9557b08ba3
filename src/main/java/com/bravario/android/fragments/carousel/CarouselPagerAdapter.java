package com.bravario.android.fragments.carousel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;

import com.bravario.android.R;
import com.bravario.android.fragments.carousel.view.CarouselRootLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of carousel fragments that also listens to its pager, so the selected
 * page is drawn at scale 0.9 and the others at 0.25.
 */
public class CarouselPagerAdapter<
	ChildFragmentType extends CarouselPagerAdapter.BaseCarouselFragment,
	ParentActivity extends Activity & CarouselPagerAdapter.CarouselActivityInterface
>
extends FragmentPagerAdapter
implements ViewPager.OnPageChangeListener {
	
	/**
	 * Positions in this list are the pager positions, and fragments are only ever appended.
	 */
	private List<ChildFragmentType> fragments = new ArrayList<ChildFragmentType>();
	private FragmentManager fragmentManager;
	private ParentActivity activity;
	
	public CarouselPagerAdapter(
		ParentActivity activity, FragmentManager fm
	) {
		super(fm);
		this.fragmentManager = fm;
		this.activity = activity;
	}
	
	public final boolean addFragment(ChildFragmentType fragment) {
		return fragments.add(fragment);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		BaseCarouselFragment ret = null;
		if (fragments.size() > position) {
			ret = fragments.get(position);
			if (ret != null) {
				return ret;
			}
		}
		// Reached for a position past the end of the list or for a null entry.
		throw new IndexOutOfBoundsException();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentPagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Called when the pager's scroll state changes; nothing to do here.
	 */
	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	/**
	 * Called while the pager scrolls: shrinks the current page and grows the next one.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Only offsets from 0 to 1 are applied. Any exception is printed rather than propagated.
		if (positionOffset >= -0.0f && positionOffset <= 1.0f) {
			try {
				CarouselRootLayout left  = findCarouselLayout(position);
				CarouselRootLayout right = findCarouselLayout(position + 1);
				
				float positionDiff = positionOffset;
				// The two scales meet in the middle: offset 0 gives 0.9 and 0.25, offset 0.5 gives
				// 0.575 for both, and offset 1 gives 0.25 and 0.9.
				positionDiff *= 0.65f;
				if (left != null) {
					left.setScaleBoth(0.9f - positionDiff);
				}
				// The last page has no right neighbour.
				if (right != null) {
					right.setScaleBoth(0.25f + positionDiff);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called when a page is selected: the selected page is shown full size, the others small.
	 */
	@Override
	public final void onPageSelected(int position) {
		int pos = 0;
		for (ChildFragmentType fragment : fragments) {
			CarouselRootLayout layout = findCarouselLayout(pos);
			if (layout == null) {
				pos++;
				continue;
			}
			if (position == pos) {
				layout.setScaleBoth(0.9f);
			}
			else {
				layout.setScaleBoth(0.25f);
			}
			pos++;
		}
	}
	
	/**
	 * Returns null when no fragment is registered under the page tag or its view is gone.
	 */
	private CarouselRootLayout findCarouselLayout(int position) {
		Fragment f = fragmentManager.findFragmentByTag(getPageTag(position));
		if (f == null) return null;
		View root = f.getView();
		if (root == null) return null;
		View view = root.findViewById(R.id.carouselContainer);
		return (CarouselRootLayout) view;
	}
	
	private String getPageTag(int pos) {
		// This matches the tag FragmentPagerAdapter gives each page. Lookups only work while item
		// ids equal positions and getViewPagerId returns the pager's view id.
		return "android:switcher:" + activity.getViewPagerId() + ":" + pos;
	}
	
	/**
	 * Base class for carousel fragments
	 */
	public static abstract class BaseCarouselFragment extends Fragment {
		protected int screenWidth;
		protected int screenHeight;
		

		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Screen size in pixels, read once the fragment has an activity.
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity()
				.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;
		}
	}
	
	public static interface CarouselActivityInterface {
		int getViewPagerId();
	}
	
}

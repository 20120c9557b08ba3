/*
 * LinearLayout that holds a checked flag and exposes it as the android state_checked drawable
 * state, so state-list backgrounds can show selection. Its only constructor takes attributes, so
 * it is built by inflation from XML.
 */
package com.bravario.android.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean checked = false;
	
	@Override
	public boolean isChecked() {
		return this.checked;
	}
	
	@Override
	public void setChecked(final boolean checked) {
		if (checked != this.checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}
	
	@Override
	public void toggle() {
		setChecked(!checked);
	}
	
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static final int[] CHECKED_STATE_SET = {
		android.R.attr.state_checked
	};

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
	    // Asks for one extra slot so mergeDrawableStates has room to append state_checked.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	    if (isChecked()) {
	        mergeDrawableStates(drawableState, CHECKED_STATE_SET);
	    }
	    return drawableState;
	}

}

package com.bravario.android.util;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Copies RelativeLayout parameters together with their rules, so that rules added to the copy do
 * not change the original.
 */
public final class LayoutParamsCopier {

    private LayoutParamsCopier() {
    }

    /**
     * Returns a new LayoutParams with the size, margins and every rule of source.
     */
    public static RelativeLayout.LayoutParams copy(RelativeLayout.LayoutParams source) {
        RelativeLayout.LayoutParams copy = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) source);
        int[] rules = source.getRules();
        for (int verb = 0; verb < rules.length; verb++) {
            if (rules[verb] != 0) {
                copy.addRule(verb, rules[verb]);
            }
        }
        copy.alignWithParent = source.alignWithParent;
        return copy;
    }
}

/*
 * ArrayList of strings whose contains and indexOfIgnoreCase compare with equalsIgnoreCase; other
 * lookups keep ArrayList's case-sensitive behaviour.
 */
package com.bravario.android.util;

import java.util.ArrayList;

public final class CaseInsensitiveList extends ArrayList<String> {
    @Override
    public final boolean contains(Object object) {
        // Null gives false; a non-String argument throws ClassCastException at the cast.
        if (object != null) {
            String element = (String) object;
            for (int i = 0; i < size(); i++) {
                if (element.equalsIgnoreCase(get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a 1-based position, 0 when absent or null: in ["a", "B"], "b" gives 2.
     */
    public final int indexOfIgnoreCase(Object object) {
        if (object != null) {
            String element = (String) object;
            for (int i = 0; i < size(); i++) {
                if (element.equalsIgnoreCase(get(i))) {
                    return i + 1;
                }
            }
        }
        return 0;
    }
}

/*
 * A String list whose contains and containsIndex match case-insensitively by linear scan.
 * containsIndex returns the one-based position of the first match, or 0 for null or no match; for
 * example, "b" in [a, B] gives 2.
 */
package com.bravario.android.util;

import java.util.ArrayList;

public class ArrayListIgnoreCase extends ArrayList<String> {
    
    @Override
    public boolean contains(Object object) {
	    if (null != object) {
			String paramStr = (String) object;
			for (int i = 0; i < this.size(); i++) {
			    if (paramStr.equalsIgnoreCase(this.get(i))) {
					return true;
			    }
			}
	    }
	    return false;
    }
    
    public int containsIndex(Object object) {
	    if (null != object) {
			String paramStr = (String) object;
			for (int i = 0; i < this.size(); i++) {
			    if (paramStr.equalsIgnoreCase(this.get(i))) {
					return i + 1;
			    }
			}
	    }
	    return 0;
    }

}

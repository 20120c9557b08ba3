package com.bravario.android.data.asynctask;

import java.util.ArrayList;

/**
 * Objects implementing this interface can receive the information loaded by the DataHub (or similar).
 */
public interface ResultCallback<T> {

    /**
     * Called with the loaded results.
     */
    public void onResult(ArrayList<T> results);
}

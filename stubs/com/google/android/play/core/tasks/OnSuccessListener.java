// Stand-in for Play Core 1.x in-app updates (com.google.android.play.core, not served here): the success callback of a Play Core task.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}

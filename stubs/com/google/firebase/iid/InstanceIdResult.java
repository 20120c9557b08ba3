// Stand-in for Firebase instance id (com.google.firebase.iid, not served here): the id and token of this app instance.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}

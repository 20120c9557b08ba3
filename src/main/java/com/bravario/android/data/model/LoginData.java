/*
 * Has no getters; its fields are read only by Gson when the request body is built.
 */
package com.bravario.android.data.model;

/**
 * Body of the login request (POST user/login/{username}), serialized by Gson.
 */
public class LoginData {

    protected String password;
    protected String deviceId;
    protected String fcmToken;
    /**
     * Boxed rather than primitive so a missing position can be null. Gson leaves null fields out
     * of the JSON by default.
     */
    protected Double lat;
    protected Double lon;
    protected String fbid;
    protected String fbtoken;
    protected Integer isNewFbMatch;

    public LoginData(String password, String deviceId, String fcmToken, Double lat, Double lon,
                     String fbid, String fbtoken, Integer isNewFbMatch) {
        this.password = password;
        this.deviceId = deviceId;
        this.fcmToken = fcmToken;
        this.lat = lat;
        this.lon = lon;
        this.fbid = fbid;
        this.fbtoken = fbtoken;
        this.isNewFbMatch = isNewFbMatch;
    }
}

package com.bravario.android.data.model;

/**
 * Reply of a successful login, read by Gson: the user name the server logged in and an optional
 * message to show the user.
 */
public class LoginResult {

    protected String username;
    protected String loginMessage;

    public String getUsername() { return username; }

    public String getLoginMessage() { return loginMessage; }
}

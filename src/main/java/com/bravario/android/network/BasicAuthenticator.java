package com.bravario.android.network;

import d.f;

import java.nio.charset.Charset;
import java.util.Collections;

import okhttp3.g;
import okhttp3.internal.c.e;
import okhttp3.x;
import okhttp3.z;

/**
 * Answers 401 and 407 challenges with HTTP Basic credentials.
 */
final class BasicAuthenticator implements okhttp3.b_2 {
    /**
     * Shared instance that buildAuthClient attaches to its client.
     */
    public static final BasicAuthenticator instance = new BasicAuthenticator();
    private static final String USER_NAME = "YOUR_BASIC_AUTH_USER";
    private static final String USER_PWD = "YOUR_BASIC_AUTH_PASSWORD";
    private final String credentials;

    public BasicAuthenticator() {
        // The header value is computed once per instance and reused for every retry.
        this.credentials = basic(USER_NAME, USER_PWD);
    }

    private static String basic(final String userName
            , final String password) {
        final Charset Charset_UTF8 = Charset.forName("UTF-8");
        // The user name and password are joined with a colon and encoded from their UTF-8 bytes.
        final String valueStr = f.a(userName + ":" + password, Charset_UTF8).b();
        return "Basic " + valueStr;
    }

    @Override
    public x a(final z response) {
        // Already tried with credentials, give up
        if (response.a.a("Authorization") != null) {
            return null;
        }

        System.out.println("Authenticating for response: "
                + response);

        // Used for logging only. Codes other than 401 and 407 print an empty list.
        System.out.println("Challenges: "
                + (response.c == 401 ? // Unauthorized
                e.a(response.f, "WWW-Authenticate") : // Auth field - server
                response.c == 407 ? // Proxy Authentication Required
                        e.a(response.f, "Proxy-Authenticate") : // Auth field - proxy
                        Collections.<g>emptyList()));

        // Retries the original request with the Authorization header added.
        return response.a.a().a("Authorization", credentials).a();
    }
}

/*
 * Adds HTTP Basic credentials to a request after a server or proxy answers with an authentication
 * challenge, and retries only once: a request that already carries an Authorization header is
 * given up on.
 */
package com.bravario.android.network;

import java.nio.charset.Charset;
import java.util.Collections;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.http.HttpHeaders;

/**
 * Answers 401 and 407 challenges with HTTP Basic credentials.
 */
final class BasicAuthenticator implements Authenticator {
    public static final BasicAuthenticator instance = new BasicAuthenticator();
    private static final String USER_NAME = "YOUR_BASIC_AUTH_USER";
    private static final String USER_PWD = "YOUR_BASIC_AUTH_PASSWORD";
    /**
     * The encoded header value is built once in the constructor and reused for every retry.
     */
    private final String credentials;

    public BasicAuthenticator() {
        this.credentials = Credentials.basic(USER_NAME, USER_PWD, Charset.forName("UTF-8"));
    }

    @Override
    public Request authenticate(final Route route, final Response response) {
        // Already tried with credentials, give up
        if (response.request().header("Authorization") != null) {
            // Returning null makes OkHttp stop retrying and hand the failed response back to the
            // caller, so rejected credentials cannot loop.
            return null;
        }

        System.out.println("Authenticating for response: "
                + response);

        // The parsed challenges are only printed; an empty list is shown for codes other than 401
        // and 407, and credentials are added either way.
        System.out.println("Challenges: "
                + (response.code() == 401 ? // Unauthorized
                HttpHeaders.parseChallenges(response.headers(), "WWW-Authenticate") : // Auth field - server
                response.code() == 407 ? // Proxy Authentication Required
                        HttpHeaders.parseChallenges(response.headers(), "Proxy-Authenticate") : // Auth field - proxy
                        Collections.<Challenge>emptyList()));

        return response.request().newBuilder().header("Authorization", credentials).build();
    }
}

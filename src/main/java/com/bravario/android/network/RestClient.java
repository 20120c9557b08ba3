/*
 * Sends one blocking HTTP request per sendRequest call and reports the outcome by writing into the
 * caller's Bundle: "resultCode" plus "data" on a 2xx response, or "serverException" otherwise. It
 * keeps three OkHttp clients in fields and picks one by URL: a short-timeout client for geocode
 * lookups, a pinned client with Basic authentication for a fixed set of gps endpoints, and a
 * pinned client for all other calls. Each client is built on first use and then reused, so
 * whatever was fixed at build time, such as the pinned host, comes from the first URL it was built
 * for. The method returns true only for a 2xx response.
 */
package com.bravario.android.network;

import android.os.Bundle;

import com.datatheorem.android.trustkit.TrustKit;
import com.facebook.FacebookSdk;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.FCMUtil;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class RestClient {

    /**
     * Separate client for the geocode calls to Google.
     */
    OkHttpClient geocodeClient = null;
    /**
     * Pinned HTTPS client
     */
    OkHttpClient sslClient = null;
    /**
     * Pinned client that also answers auth challenges through BasicAuthenticator; built and cached
     * by buildAuthClient.
     */
    OkHttpClient authClient = null;
    TrustManagerFactory trustManagerFactory = null;
    SSLSocketFactory sslSocketFactory = null;
    TrustManager[] trustManagers = null;

    /**
     * Build an app wide shared{@link OkHttpClient}
     */
    private OkHttpClient buildClient(final String apiUrl) {
        try {
            // Once sslClient is set, apiUrl is ignored, so later calls reuse the pin setup of the
            // first host seen. If building fails (for example new URL throwing
            // MalformedURLException), the exception is printed and null is returned; sendRequest
            // then fails on newCall and reports resultCode 599.
            if (sslClient == null) {
                final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.MINUTES)
                        .readTimeout(10L, TimeUnit.MINUTES)
                        .writeTimeout(10L, TimeUnit.MINUTES)
                        .addInterceptor(new AppVersionInterceptor())
                        .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
                // Only the host part of the URL selects the TrustKit socket factory and trust
                // manager used for pinning.
                final String host = new URL(apiUrl).getHost();
                final SSLSocketFactory pinnedSocketFactory = TrustKit.getInstance().getSSLSocketFactory(host);
                builder.sslSocketFactory(pinnedSocketFactory, TrustKit.getInstance().getTrustManager(host));
                builder.hostnameVerifier(hostnameVerifier);
                sslClient = builder.build();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sslClient;
    }

    private OkHttpClient buildAuthClient(final String apiUrl) {
        try {
            // Same construction as buildClient, with the same build-once and null-on-failure
            // behaviour, plus the Basic authenticator.
            if (authClient == null) {
                final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.MINUTES)
                        .readTimeout(10L, TimeUnit.MINUTES)
                        .writeTimeout(10L, TimeUnit.MINUTES)
                        .addInterceptor(new AppVersionInterceptor())
                        .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
                final String host = new URL(apiUrl).getHost();
                final SSLSocketFactory pinnedSocketFactory = TrustKit.getInstance().getSSLSocketFactory(host);
                builder.sslSocketFactory(pinnedSocketFactory, TrustKit.getInstance().getTrustManager(host));
                builder.hostnameVerifier(hostnameVerifier);
                final BasicAuthenticator authenticator = BasicAuthenticator.instance;
                if (authenticator == null) {
                    // This exception is caught just below, so the method returns null instead of
                    // propagating it.
                    throw new NullPointerException("authenticator == null");
                }
                builder.authenticator(authenticator);
                authClient = builder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return authClient;
    }

    /**
     * Instance field initializers run during construction regardless of where they appear, so this
     * is set before either build method reads it.
     */
    final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Send server request
     */
    public final boolean sendRequest(final String strBaseURL, final String strUrl, final Bundle oParams,
                                     final String strCommandClass, final String requestpayload,
                                     final int requestType) {
        final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

        String logTag = "SAMREST";
        // Stays false on every path except a 2xx response, including non-2xx responses and caught
        // exceptions.
        boolean isExecuted = false;
        try {
            final Request.Builder requestBuilder = new Request.Builder();
            // Client used for the current request (one per call: the executor's threads share this RestClient)
            final OkHttpClient activeClient;
            // Geocode URLs are matched first and used as given, without strBaseURL, because they
            // are already absolute.
            if (strUrl.startsWith(QueryService.GEOCODE_URL)
                    || strUrl.contains("https://maps.google.com/maps/api/geocode")
                    || strUrl.contains("https://maps.googleapis.com/maps/api/geocode")) {
                if (geocodeClient == null) {
                    // Unlike the other two clients, this one has no pinning or custom hostname
                    // verifier, and its timeouts are 10, 10 and 30 seconds rather than 10 minutes.
                    geocodeClient = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS)
                            .readTimeout(10L, TimeUnit.SECONDS)
                            .writeTimeout(30L, TimeUnit.SECONDS)
                            .addInterceptor(new AppVersionInterceptor())
                            .build();
                }
                activeClient = geocodeClient;
                requestBuilder.url(strUrl);

            } else if (strUrl.contains("gps/addressAuth")
                    || strUrl.contains("gps/latlngAuth")
                    || strUrl.contains("gps/updateAuth")
                    || strUrl.contains("updateRegLocationFromLatLonAuth")) {
                // Only these endpoints get the client that answers 401 and 407 challenges; all
                // other API calls go to the pinned client without an authenticator.
                activeClient = buildAuthClient(strBaseURL + strUrl);
                requestBuilder.url(strBaseURL + strUrl);
            } else {
                activeClient = buildClient(strBaseURL + strUrl);
                requestBuilder.url(strBaseURL + strUrl);
            }
            Response response;

            // Profile calls skip this URL log line.
            if (!strUrl.contains("user/profile")) {
                AppLog.logVerbose(logTag, " method: " + requestType + " command: " + strCommandClass + "API URL:" +
                        strBaseURL + strUrl);
            }
            // requestType 2 is PUT, 1 is POST, 3 is DELETE; any other value leaves the builder's
            // method unset, which OkHttp sends as GET.
            switch (requestType) {
                case 2: {
                    if (requestpayload != null) {
                        AppLog.logVerbose(logTag, "okHTTPCall  requestType Request payload :" + requestpayload);
                    }
                    // Only PUTs to updateLastOnline carry the device token header; getDeviceToken
                    // is called twice, once for the check and once for the value.
                    if (strUrl.contains("updateLastOnline")) {
                        if (getDeviceToken() != null) {
                            requestBuilder.header("devicetoken",getDeviceToken());
                        }

                    }
                    requestBuilder.method("PUT", RequestBody.create(MEDIA_TYPE_JSON, requestpayload));
                    break;
                }
                case 1: {
                    if (requestpayload != null) {
                        AppLog.logVerbose(logTag, "okHTTPCall  requestType Request payload :" + requestpayload);
                    }
                    requestBuilder.method("POST", RequestBody.create(MEDIA_TYPE_JSON, requestpayload));
                    break;
                }
                case 3: {
                    AppLog.logVerbose(logTag, "okHTTPCall  requestType Request payload :" + requestpayload);
                    requestBuilder.method("DELETE", RequestBody.create(MEDIA_TYPE_JSON, requestpayload));
                    break;
                }
                default: {
                    AppLog.logVerbose(logTag, "okHTTPCall requestType URL GET : " + strCommandClass + "API URL:" +
                            strBaseURL + strUrl);
                    if (requestpayload != null) {
                        AppLog.logVerbose(logTag, "okHTTPCall  requestType Request payload :" + requestpayload);
                    }
                    break;
                }
            }
            final Request request = requestBuilder.build();
            // Runs synchronously on the calling thread, so sendRequest must be called off the
            // Android main thread.
            response = activeClient.newCall(request).execute();
            // Successful when the status code is 2xx
            if (response != null && response.isSuccessful()) {
                AppLog.logVerbose(logTag, " okHTTPCall : response.isSuccessful()");
                // Reads the whole body into memory before it is stored in the Bundle.
                final String body = response.body().string();

                AppLog.logVerbose(logTag, "respo :" + body);

                oParams.putInt("resultCode", response.code());
                oParams.putString("data", body);
                final Date serverDate = response.headers().getDate("Date");
                // A missing Date header gives 0, which skips the time adjustment below.
                final long serverTimeMillis = serverDate != null ? serverDate.getTime() : 0L;
                // Only a GET whose command is "Get metadata" updates the server time offset.
                // Formatting and re-parsing with this pattern keeps whole seconds, which is all
                // the Date header carries.
                if ("Get metadata".equals(strCommandClass) && (requestType == 0)) {
                    String dateString = "";
                    if (serverTimeMillis > 0) {
                        final SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.CANADA);
                        try {
                            dateString = sdf.format(new Date(serverTimeMillis));
                            final Date date = sdf.parse(dateString);
                            DataHub.updateServerTimeOffset(date);
                        } catch (final ParseException e) {
                            AppLog.logError(logTag, "Can't parse date header: " + dateString, e);
                        }
                    } else {
                        AppLog.logWarning(logTag, "Can't get date header to adjust time!", null);
                    }
                }
                response.close();
                isExecuted = true;

            } else if ((response != null)) {
                AppLog.logVerbose(logTag, " okHTTPCall : not Successful");
                String responseBody = null;
                boolean bodyRead = true;

                try {
                    // Reading the body can throw; the flag then switches to the HTTP status
                    // message.
                    responseBody = response.body().string();
                } catch (final Exception e) {
                    e.printStackTrace();

                    bodyRead = false;
                }

                // Fall back to the status message when the body can't be read
                if (!bodyRead) {
                    responseBody = response.message();
                }
                final int resultCode = response.code();
                // On failure the Bundle carries the error text in "serverException", not in
                // "data", alongside the HTTP status code.
                oParams.putString("serverException", responseBody);
                oParams.putInt("resultCode", resultCode);
                AppLog.logVerbose(logTag, " okHTTPCall :Fail : not Successful : responseBody" +
                        responseBody + " : resultCode" + resultCode);
                response.close();
            }
        } catch (final IOException e) {
            AppLog.logVerbose(logTag, " okHTTPCall :client.newCall(request).execute() : not Successful : command " +
                    strCommandClass + " : failed for URL: " + strUrl + " error" + e.getMessage());
            oParams.putString("serverException", e.getMessage());
            // 499 marks I/O failures such as timeouts or refused connections, where no HTTP status
            // was received.
            oParams.putInt("resultCode", 499);
        } catch (final Exception e) {
            AppLog.logVerbose(logTag, " okHTTPCall :client.newCall(request).execute() : not Successful : command " +
                    strCommandClass + " : failed for URL: " + strUrl + " error" + e.getMessage());
            oParams.putString("serverException", e.getMessage());
            // 599 marks any other exception, including a null client from a failed build.
            oParams.putInt("resultCode", 599);
        }
        return isExecuted;
    }

    /**
     * Reads the stored FCM registration id through the Facebook SDK's application context; returns
     * an empty string if the lookup throws.
     */
    private static String getDeviceToken() {
        String gcmRegistrationId = "";
        try {
            gcmRegistrationId = FCMUtil.getStoredRegistrationId(
                    FacebookSdk
                            .getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gcmRegistrationId;
    }


}

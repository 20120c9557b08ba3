/*
 * Creates and drives other users of the test server over HTTPS, as their own phones would. create
 * posts a fixed profile to user/new/<name> without credentials and then calls moveTo, which puts
 * the location to gps/updateAuth/<name> as that user. Both go through call, which builds each
 * request on AppHost's server base URL and client SSL context. call turns any status of 400 or
 * more, and any I/O or security failure, into an IllegalStateException, so a test stops at the
 * first request the server refuses.
 */
package com.bravario.android.host;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/**
 * Other people on the stand-in server: accounts made and driven through its REST API, as their own
 * phones would.
 */
public final class Users {

  private Users() {
  }

  /** Registers a user (gender 1 = man, 2 = woman, looking for the other) at a place. */
  public static void create(String name, String password, int gender, double latitude, double longitude) {
    JsonObject profile = new JsonObject();
    profile.addProperty("password", password);
    profile.addProperty("confirmPassword", password);
    profile.addProperty("email", name + "@mail.example");
    profile.addProperty("gender", gender);
    // The wanted gender is always the other one: 2 gives 1 and 1 gives 2, and any value other than
    // 1 also gives 1.
    profile.addProperty("interestedIn", gender == 1 ? 2 : 1);
    // Birth date, country, region and city are fixed, so every user made here shares them;
    // ProfileStoreTest reads the city back.
    profile.addProperty("birthYear", 1990);
    profile.addProperty("birthMonth", 5);
    profile.addProperty("birthDay", 17);
    profile.addProperty("country", "Canada");
    profile.addProperty("region", "Ontario");
    profile.addProperty("city", "Toronto");
    profile.add("profileAnswers", new JsonObject());
    // Registration sends no Authorization header; moveTo, which follows, authenticates as the new
    // account, so it needs this call to have succeeded.
    call("POST", "user/new/" + name, profile.toString(), null);
    moveTo(name, password, latitude, longitude);
  }

  /** The user's phone reports a new location. */
  public static void moveTo(String name, String password, double latitude, double longitude) {
    JsonObject location = new JsonObject();
    location.addProperty("lat", latitude);
    location.addProperty("long", longitude);
    // The "name:password" pair is turned into a Basic header in call, e.g. "pat:secret2" is sent
    // Base64-encoded after "Basic ".
    call("PUT", "gps/updateAuth/" + name, location.toString(), name + ":" + password);
  }

  /** One call to the server as another user's app would make it; returns the answer's body. */
  public static String call(String method, String path, String body, String basicAuth) {
    try {
      HttpsURLConnection connection = (HttpsURLConnection)
          new URL(AppHost.server().baseUrl() + path).openConnection();
      // Uses the server's own client SSL context for the handshake instead of the JVM default
      // socket factory.
      connection.setSSLSocketFactory(AppHost.server().clientSslContext().getSocketFactory());
      connection.setRequestMethod(method);
      connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
      if (basicAuth != null) {
        connection.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8)));
      }
      // Output is opened only when there is a body, so a call with a null body sends none.
      if (body != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // Below 400 the body comes from the input stream, otherwise from the error stream, which can
      // be null; the next line reads that case as an empty answer.
      try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status >= 400) {
          // The message names the request and the server's answer, e.g. "PUT gps/updateAuth/pat ->
          // 401" followed by the body.
          throw new IllegalStateException(method + " " + path + " -> " + status + " " + answer);
        }
        return answer;
      }
    } catch (IOException | java.security.GeneralSecurityException e) {
      // Checked failures are wrapped so that callers and tests need no throws clause.
      throw new IllegalStateException(e);
    }
  }
}

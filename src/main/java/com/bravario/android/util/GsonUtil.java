/*
 * Wraps Gson to parse server responses and turn their error sections into user-facing strings. An
 * instance parses a response once into a top-level JSON object, which the static helpers reuse
 * through extractBaseSegment. handleMessageObject reads the "messages" object, maps each key and
 * value through lookupErrorMessage using a context constant, and never returns an empty array.
 * When parsing fails, it falls back to resource strings and reports the exception to analytics.
 * concatenateMessageObject joins those results with newlines. The remaining methods are thin Gson
 * serialize and deserialize calls.
 */
package com.bravario.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bravario.android.R;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Map.Entry;

public class GsonUtil {
  public static final int ERROR_CONTEXT_REGISTRATION = 0;
  public static final int ERROR_CONTEXT_PROFILE_FETCH = 1;
  private static final String TAG = "SAM"+GsonUtil.class.getSimpleName();
  /**
   * Package-visible so handleSingleMessageObject can read the parsed object directly.
   */
  JsonObject baseObj;

  public GsonUtil(String data) {
    JsonParser jparser = new JsonParser();
    // The cast requires the top level to be a JSON object; an array or a primitive throws
    // ClassCastException.
    baseObj = (JsonObject) jparser.parse(data);
  }

  public static String createSingleMessageObject(String message) {
    // toJson quotes and escapes the text, so "hi" becomes {Message:"hi"}. This is the shape that
    // handleSingleMessageObject reads back.
    return "{Message:"+toJson(message)+"}";
  }

  public boolean isServerException() {
    return baseObj.has("ExceptionType") && baseObj.has("StackTrace");
  }

  public <T> T deserializeBaseJsonSegment(String segmentName, Type type) {
    Gson gson = new Gson();
    return gson.fromJson(baseObj.get(segmentName), type);
  }

  public String getBaseJsonSegmentAsJsonString(String name) {
    // An absent name makes get return null, and toString then throws NullPointerException. Callers
    // in this class catch that.
    return baseObj.get(name).toString();
  }

  public static String concatenateMessageObject(Context context, int context_strat, String message) {
    String[] messages = handleMessageObject(context, context_strat, message);
    String result;
    if (messages.length > 1) {
      // The capacity is only an initial size hint; the builder grows as lines are appended.
      StringBuilder sb = new StringBuilder(messages.length * 2);
      for (String line : messages) {
        sb.append("\n").append(line);
      }
      // Removes the leading newline added before the first line. For example, ["a","b"] builds
      // "\na\nb" and ends as "a\nb".
      sb.delete(0, 1);
      result = sb.toString();
      if (TextUtils.isEmpty(result))
        result = null;
    }
    else if (messages.length == 1)
      result = messages[0];
    else
      result = null;
    return result;
  }

  public static String[] handleMessageObject(Context context, int context_strat, String message) {
    String[] reErrors = null;
    try {
      String rawErrors;
      // The assignment inside the condition keeps the segment's JSON text for use below. A null
      // message, an empty segment or "{}" skips straight to the service-error fallback.
      if (message != null && !TextUtils.isEmpty(rawErrors = extractBaseSegment(message, "messages"))
          && !rawErrors.equals("{}")) {
        Log.i(TAG, "Error messages: " + rawErrors);
        JsonParser jparser = new JsonParser();
        // "messages" must be a JSON object. An array throws here, and the catch then returns the
        // raw segment text as the second line.
        JsonObject messageObjectArray = (JsonObject) jparser.parse(rawErrors);
        int index = 0;
        reErrors = new String[messageObjectArray.entrySet().size()];
        if (reErrors.length > 0)
          for (Entry<String, JsonElement> messageObject : messageObjectArray.entrySet()) {
            // Values pass through as JSON text, so an unmapped string value keeps its quotes. For
            // example, {"messages":{"ConfirmPassword":"x"}} in registration context gives the
            // password-mismatch string.
            reErrors[index++] =
                lookupErrorMessage(context, context_strat, messageObject.getKey().toString(),
                    messageObject.getValue().toString());
          }
      }
      if (reErrors == null || reErrors.length == 0)
        reErrors = new String[]{context.getString(R.string.sam_service_error)};
    } catch (Exception e) {
      Log.e(TAG, "Error parsing messages object", e);
      EasyTracker.getInstance().setContext(context);
      EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
      String mds;
      try {
        // Parses the message again to build a detail line. If "messages" is absent, this throws as
        // well, and the inner catch chooses the unknown-response string. The result is then
        // [internal error, unknown response].
        String mobj = extractBaseSegment(message, "messages");
        if (TextUtils.isEmpty(mobj) || mobj.equals("{}"))
          mds = context.getString(R.string.sam_service_gave_no_messages);
        else
          mds = mobj;
      } catch (Exception f) {
        mds = context.getString(R.string.sam_unknown_service_response);
      }
      reErrors =
          new String[]{
              context.getString(R.string.sam_internal_error), mds
          };
    }
    return reErrors;
  }

  public static String[] handleSingleMessageObject(Context context, String message) {
    String errorMessage = null;
    try {
      if (message != null) {
        GsonUtil gu = new GsonUtil(message);
        // A server exception leaves errorMessage null, which becomes the generic service error
        // below.
        if (!gu.isServerException()) {
          JsonObject messageObjectArray = gu.baseObj;
          // A missing "Message" key makes get return null, so getAsString throws. The catch then
          // gives the internal-error string. The result is always a one-element array.
          errorMessage = messageObjectArray.get("Message").getAsString();
        }
      }
      if (errorMessage == null)
        errorMessage = context.getString(R.string.sam_service_error);
    } catch (Exception e) {
      Log.e(TAG, "Error parsing messages object (single)", e);
      EasyTracker.getInstance().setContext(context);
      EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
      errorMessage = context.getString(R.string.sam_internal_error);
    }
    return new String[]{
      errorMessage
    };
  }

  public static String extractBaseSegment(String message, String rawErrors) {
    // Parses the whole message on every call, and reads only one top-level segment.
    GsonUtil self = new GsonUtil(message);
    return self.getBaseJsonSegmentAsJsonString(rawErrors);
  }

  public static <T> T fromJson(String message, Class<T> baseType) {
    Gson gson = new Gson();
    return gson.fromJson(message, baseType);
  }

  public static String serializeHashMap(Map<String, String> map) {
    Gson gson = new Gson();
    return gson.toJson(map);
  }

  public static Map<String, String> deserializeHashMap(String data) {
    Gson gson = new Gson();
    // The anonymous TypeToken subclass keeps the generic Map<String, String> type for Gson at
    // runtime.
    Type typeOfHashMap = new TypeToken<Map<String, String>>() { }.getType();
    Map<String, String> newMap = gson.fromJson(data, typeOfHashMap);
    return newMap;
  }

  protected static String lookupErrorMessage(Context context, int context_strat, String errorKey,
      String errorMessage) {
    // Keys that match no rule below, and any unknown context value, return the raw message text
    // unchanged.
    switch (context_strat) {
      case ERROR_CONTEXT_PROFILE_FETCH:
        if (errorKey.equals("Blocked"))
          errorMessage = context.getString(R.string.sam_profile_error_blocked);
        else if (errorKey.equals("Deleted"))
          errorMessage = context.getString(R.string.sam_profile_error_deleted);
        break;
      case ERROR_CONTEXT_REGISTRATION:
        if (errorKey.equals("ExistingUser")) {
          // For an ExistingUser error, the message text is searched for substrings to choose a
          // localized string. The first match wins.
          if (errorMessage.contains("Violation of PRIMARY KEY"))
            errorMessage = context.getString(R.string.sam_registration_duplicate_username);
          else if (errorMessage.contains("u_password"))
            errorMessage = context.getString(R.string.sam_registration_passwords_incorrect);
          else if (errorMessage.contains("Unable to cast object"))
            errorMessage = context.getString(R.string.sam_service_error);
        }
        if (errorKey.equals("ConfirmPassword"))
          errorMessage = context.getString(R.string.sam_registration_passwords_incorrect);
        if (errorKey.equals("IpAddress"))
          errorMessage = context.getString(R.string.sam_service_error);
        break;
      default:
        break;
    }
    return errorMessage;
  }

  public static String toJson(Object o) {
    Gson gson = new Gson();
    return gson.toJson(o);
  }
}

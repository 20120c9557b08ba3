/*
 * Reads JSON service responses with Gson to get user-facing messages. getMessages takes the
 * "Messages" or "messages" object and turns each entry into a string, swapping known server errors
 * for local strings depending on callId and stripping JSON quotes from the rest; getMessagesText
 * joins these with newlines for callId 2. getSingleMessage reads a top-level "Message" unless the
 * response looks like a serialized exception. Every failure falls back to a generic local string,
 * and small static helpers wrap Gson conversions.
 */
package com.bravario.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.bravario.android.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

public class ServiceMessageParser {
    private static final String logTag = "SAM" + ServiceMessageParser.class.getSimpleName();
    /**
     * Null when the top-level element is not an object.
     */
    JsonObject json;

    /**
     * Input is trimmed first, so a null message throws NullPointerException. If the parsed
     * top-level element is not a JsonObject, json stays null and every later lookup throws.
     */
    public ServiceMessageParser(String serviceMessage) {
        JsonElement element = JsonParser.parseReader(new StringReader(serviceMessage.trim()));
        if (element instanceof JsonObject) {
            this.json = element.getAsJsonObject();
        }
    }

    public static String wrapAsMessage(String message) {
        // The message goes through Gson so quotes and escapes stay valid: "hi" gives
        // {Message:"hi"}.
        return "{Message:" + toJson((Object) message) + "}";
    }

    public final String getJsonString(String key) {
        // JsonElement.toString returns JSON text, so string values keep their quotes, which
        // getMessages strips later; a missing key throws NullPointerException.
        return this.json.get(key).toString();
    }

    public static String getMessagesText(Context context, String serviceMessage) {
        String messageText = null;
        // callId 2 selects the profile translations for Blocked and Deleted.
        String[] messages = getMessages(context, 2, serviceMessage);
        if (messages.length > 1) {
            // Each message is preceded by a newline and the first one is deleted: ["a", "b"] gives
            // "a\nb".
            StringBuilder b = new StringBuilder(messages.length * 2);
            for (String message : messages) {
                b.append("\n");
                b.append(message);
            }
            b.delete(0, 1);
            String compoundMessage = b.toString();
            if (!TextUtils.isEmpty(compoundMessage)) {
                messageText = compoundMessage;
            }
            return messageText;
        } else if (messages.length == 1) {
            return messages[0];
        } else {
            return null;
        }
    }

    public static String extractField(String json, String field) {
        // Parses the whole string again on each call.
        return new ServiceMessageParser(json).getJsonString(field);
    }

    public static <T> T fromJson(String jsonStr, Class<T> type) {
        return new Gson().fromJson(jsonStr, type);
    }

    public static String[] getMessages(Context context, int callId, String json) {
        String[] messages;
        try {
            String[] parsed = null;
            if (json != null) {
                String messagesJson;
                ServiceMessageParser sMsgParser = new ServiceMessageParser(json);
                // If neither key exists, the lookup throws NullPointerException; the catch then
                // fails again on "messages" and returns sam_unknown_service_response, as for
                // {"Foo":1}.
                if (sMsgParser.json.has("Messages")) {
                    messagesJson = extractField(json, "Messages");
                } else {
                    messagesJson = extractField(json, "messages");
                }
                // An empty value or "{}" leaves parsed null, which becomes sam_service_error
                // below.
                if (!TextUtils.isEmpty(messagesJson) && !messagesJson.equals("{}")) {
                    AppLog.logInfo(logTag, "Error messages: " + messagesJson);
                    // A "Messages" value that is not an object throws ClassCastException, and the
                    // catch then returns the raw "messages" text.
                    JsonObject obj = (JsonObject) JsonParser.parseString(messagesJson);
                    // A "message" key wins over all other entries, and getAsString yields it
                    // unquoted.
                    if (obj.has("message")) {
                        String value = obj.get("message").getAsString();
                        parsed = new String[]{value};
                    } else {
                        // One slot per entry, filled in the object's iteration order.
                        parsed = new String[obj.entrySet().size()];
                        if (parsed.length > 0) {
                            int index = 0;
                            Iterator<Map.Entry<String, JsonElement>> iterator = obj.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, JsonElement> entry = iterator.next();
                                int index2 = index + 1;
                                String key = entry.getKey().toString();
                                String translated = entry.getValue().toString();
                                // Messages replaced by local strings skip the quote stripping below
                                translate: {
                                    // callId 3 handles FBIDNotRegistered, then falls into the
                                    // registration checks of case 1 for other keys; callId 2
                                    // covers profile errors; other ids only strip quotes.
                                    switch (callId) {
                                        case 3:
                                            if (key.equals("FBIDNotRegistered")) {
                                                // Keeps the server text but strips its quotes here,
                                                // because break translate skips the general
                                                // stripping.
                                                if (translated.startsWith("\"") && translated.endsWith("\"") && translated.length() > 1) {
                                                    translated = translated.substring(1, translated.length() - 1);
                                                }
                                                break translate;
                                            }
                                            // falls through
                                        case 1:
                                            if (key.equals("ExistingUser")) {
                                                // The checks match the raw JSON text; an
                                                // ExistingUser message matching none of the three
                                                // keeps its stripped server text.
                                                if (translated.contains("Violation of PRIMARY KEY")) {
                                                    translated = context.getString(R.string.sam_registration_duplicate_username);
                                                    break translate;
                                                }
                                                if (translated.contains("u_password")) {
                                                    translated = context.getString(R.string.sam_registration_passwords_incorrect);
                                                    break translate;
                                                }
                                                if (translated.contains("Unable to cast object")) {
                                                    translated = context.getString(R.string.sam_service_error);
                                                    break translate;
                                                }
                                            }
                                            if (key.equals("ConfirmPassword")) {
                                                translated = context.getString(R.string.sam_registration_passwords_incorrect);
                                                break translate;
                                            }
                                            if (key.equals("IpAddress")) {
                                                translated = context.getString(R.string.sam_service_error);
                                                break translate;
                                            }
                                            break;
                                        case 2:
                                            if (key.equals("Blocked")) {
                                                translated = context.getString(R.string.sam_profile_error_blocked);
                                                break translate;
                                            }
                                            if (key.equals("Deleted")) {
                                                translated = context.getString(R.string.sam_profile_error_deleted);
                                                break translate;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Removes one pair of surrounding quotes: "\"Bad name\"" gives
                                    // Bad name, while escapes inside stay as JSON text. The length
                                    // guard stops a lone quote from calling substring(1, 0).
                                    if (translated.startsWith("\"") && translated.endsWith("\"") && translated.length() > 1) {
                                        translated = translated.substring(1, translated.length() - 1);
                                    }
                                }
                                parsed[index] = translated;
                                index = index2;
                            }
                        }
                    }
                }
            }
            // A missing, empty or entry-less messages object yields one generic error, so the
            // normal path never returns an empty array.
            messages = parsed == null || parsed.length == 0 ? new String[]{context.getString(R.string.sam_service_error)} : parsed;
        } catch (Exception e) {
            AppLog.logError(logTag, "Error parsing messages object", e);
            String messagesJson;
            try {
                messagesJson = extractField(json, "messages");
                if (TextUtils.isEmpty(messagesJson) || messagesJson.equals("{}")) {
                    messagesJson = context.getString(R.string.sam_service_gave_no_messages);
                }
            } catch (Exception e2) {
                messagesJson = context.getString(R.string.sam_unknown_service_response);
            }
            messages = new String[]{messagesJson};
        }
        return messages;
    }

    public static String[] getSingleMessage(Context context, String serviceMessage) {
        String result;
        try {
            String messageText;
            if (serviceMessage != null) {
                ServiceMessageParser elem = new ServiceMessageParser(serviceMessage);
                // A serialized server exception carries no message for the user
                if (!(elem.json.has("ExceptionType") && elem.json.has("StackTrace"))) {
                    // A missing "Message" throws NullPointerException and ends at "Misread Message
                    // from Server".
                    messageText = elem.json.get("Message").getAsString();
                } else {
                    messageText = null;
                }
            } else {
                messageText = null;
            }
            result = messageText == null ? context.getString(R.string.sam_service_error) : messageText;
        } catch (Exception e) {
            AppLog.logError(logTag, "Error parsing messages object (single)", e);
            result = "Misread Message from Server";
        }
        return new String[]{result};
    }

    public static String toJson(Map<String, String> map) {
        return new Gson().toJson(map);
    }

    public static Map<String, String> fromJsonMap(String jsonStr) {
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a map with
        // string values.
        return (Map) new Gson().fromJson(jsonStr, new TypeToken<Map<String, String>>() {}.getType());
    }

    public static String toJson(Object obj) {
        return new Gson().toJson(obj);
    }
}

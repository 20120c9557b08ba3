/*
 * Converts user profiles between content-provider rows, Gson JSON and Profile objects, and reads
 * or writes profile and photo rows through the ContentResolver. Reads go through loadProfile or
 * loadProfileForUser, which query a provider URI and hand the first row to profileFromCursor.
 * Server JSON enters through profileFromJson or profilesFromJson. Writes leave through
 * toContentValuesOfType or buildContentValues, which can embed the request body from toJson.
 * observeProfile ties these together by reloading a profile once its row changes. All methods are
 * static and share no mutable state.
 */
package com.bravario.android.profile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.data.provider.SamContract.ProfilePhotosColumns;
import com.bravario.android.data.provider.SamContract.ProfilesColumns;
import com.bravario.android.util.ServiceMessageParser;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.PhotoUrls;
import com.bravario.android.util.Sha1Util;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility methods for Profile CRUD operations
 *
 */
public class ProfileStore {

    private static final String TAG = "" + ProfileStore.class.getSimpleName();
    /** The fifth part of the registration token, as the old ProfileFactory hashed it. */
    private static final String REG_TOKEN_SALT = "ew0KCSJyZWdpb24iOiAiIiwNCgkiY2l0eSI6ICIiLA0KCSJjb25maXJtUGFzc3dvcmQiOiAiYWJjMTIzIiwNCgkiY291bnRyeSI6ICJDYW5hZGEiLA0KCSJlbWFpbCI6ICJ0ZW1wQWNjb3VudEBleGFtcGxlLmNvbSIsDQoJInBhc3N3b3JkIjogImFiYzEyMyIsDQoJImludGVyZXN0ZWRJbiI6IDIsDQoJImdlbmRlciI6IDEsDQoJImdwcyI6IFswLDBdLA0KCSJiaXJ0aFllYXIiOiAxOTg0LA0KCSJiaXJ0aE1vbnRoIjogMTAsDQoJImJpcnRoRGF5IjogMTUsDQoJImFnZSI6IDI4LA0KCSJwcm9maWxlQW5zd2VycyI6IHsNCgkJIjEiOiAiIiwNCgkJIjMiOiAiIiwNCgkJIjIxIjogIiIsDQoJCSIzMCI6ICIiLA0KCQkiMjUiOiAiIiwNCgkJIjMxIjogIiIsDQoJCSIyNiI6ICIiLA0KCQkiMjgiOiAiIiwNCgkJIjI3IjogIiIsDQoJCSIyOSI6ICIiLA0KCQkiMzciOiAiIiwNCgkJIjM2IjogWw0KCQkJIkVuZ2xpc2giLA0KCQkJIkZyZW5jaCIsDQoJCQkiTW5hZGFyaW4iDQoJCV0sDQoJCSIzMiI6ICJub24gc21va2VyIiwNCgkJIjM0IjogIm5vbiBkcmlua2VyIiwNCgkJIjM1IjogIiIsDQoJCSI0MCI6ICIiLA0KCQkiNDEiOiAiIiwNCgkJIjQyIjogIm5vIiwNCgkJIjQzIjogIiIsDQoJCSI0NSI6ICJUZXN0eSB0ZXN0IiwNCgkJIjEwIjogIiIsDQoJCSI5IjogIiIsDQoJCSIxNCI6ICIiLA0KCQkiMzgiOiAiIg0KCX0NCn0N";

    /**
     * Registers a one-shot observer on the profile URI, descendants included. On the first change
     * it unregisters itself, reloads the profile without photos but with big photos, and passes
     * the result to the callback. The activity is held only weakly, so observing does not keep it
     * alive. If the activity is gone or finishing when a change arrives, no reload or callback
     * happens. new Handler() binds to the calling thread's Looper, so this must be called on a
     * Looper thread, and the callback runs there.
     */
    public static void observeProfile(final Activity activity, final String profileId, final ProfileCallback callback) {
        final WeakReference<Activity> wr = new WeakReference<Activity>(activity);
        ContentObserver co = new ContentObserver(new Handler()) {

            @Override
            public final void onChange(boolean selfChange) {
                super.onChange(selfChange);

                Activity current = wr.get();
                if (current != null && !current.isFinishing()) {
                    current.getContentResolver().unregisterContentObserver(this);
                    Profile p = loadProfile(current, profileId, false, true);
                    callback.onProfileLoaded(p);
                }
            }
        };
        activity.getContentResolver().registerContentObserver(ProfilesColumns.contentUri.buildUpon().appendPath(profileId).build(), true, co);
    }

    /**
     * Deletes the rows at the profile-photos URI built from the username and the resource id, and
     * returns the provider's count of deleted rows.
     */
    public static int deleteProfile(Context context, String username, int resourceId) {

        return context.getContentResolver().delete(ProfilePhotosColumns.buildUsernameIdUri(username, resourceId), null, null);
    }

    /**
     * Reads only the row the cursor is currently on, so the caller must position it first;
     * loadProfile does this with moveToFirst. A null, closed or empty cursor yields null rather
     * than an empty Profile. The cursor is left open for the caller.
     */
    public static Profile profileFromCursor(Cursor cursor) {
        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0)
            return null;
        String tempVar = "sex";

        Profile profile = new Profile();
        profile.setUsername(cursor.getString(cursor.getColumnIndex("name")));
        profile.setAge(cursor.getInt(cursor.getColumnIndex("age")));
        profile.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        profile.setIsStub(cursor.getInt(cursor.getColumnIndex("isStub")) != 0);
        // Each URL column has its own try block, so one malformed URL is logged and skipped
        // without losing the other photo sizes.
        try {

            String photoUrl = cursor.getString(cursor.getColumnIndex("photoUrl"));
            if (!TextUtils.isEmpty(photoUrl))
                profile.setFullPhoto(new URL(photoUrl));
        } catch (MalformedURLException me) {
            AppLog.logError(TAG, "Invalid URL from DB", me);
        }

        try {

            String photoUrl = cursor.getString(cursor.getColumnIndex("photoMediumQualityUrl"));
            if (!TextUtils.isEmpty(photoUrl))
                profile.setPhotoAvatar(new URL(photoUrl));
        } catch (MalformedURLException me) {
            AppLog.logError(TAG, "Invalid URL from DB", me);
        }

        try {

            String photoUrl = cursor.getString(cursor.getColumnIndex("photoLowQualityUrl"));
            if (!TextUtils.isEmpty(photoUrl))
                profile.setPhotoMini(new URL(photoUrl));
        } catch (MalformedURLException me) {
            AppLog.logError(TAG, "Invalid URL from DB", me);
        }

        // allPhotos is stored as a JSON array of strings. The TypeToken keeps the List<String>
        // element type, which erasure would otherwise lose.
        TypeToken<List<String>> tt = new TypeToken<List<String>>() {
        };
        Gson mapper = new Gson();
        profile.setPhotos(mapper.<List<String>>fromJson(cursor.getString(cursor.getColumnIndex("allPhotos")), tt.getType()));

        // Stub profiles never get a birth date from the row, even if the column holds one.
        if (!profile.isStub())
            profile.setBirthDate(cursor.getString(cursor.getColumnIndex("birthDate")));

        profile.setCity(cursor.getString(cursor.getColumnIndex("city")));
        profile.setRegion(cursor.getString(cursor.getColumnIndex("region")));
        profile.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        profile.setEmail(cursor.getString(cursor.getColumnIndex("email")));

        profile.setGender(cursor.getInt(cursor.getColumnIndex(tempVar)));
        profile.setInterestedIn(cursor.getInt(cursor.getColumnIndex("interestedIn")));

        profile.setLastOnline(cursor.getString(cursor.getColumnIndex("lastOnline")));
        profile.setLocation(cursor.getFloat(cursor.getColumnIndex("lat")), cursor.getFloat(cursor.getColumnIndex("lon")));
        profile.setProfileData(cursor.getString(cursor.getColumnIndex("profileAnswers")));
        profile.setIsLikesYou(cursor.getInt(cursor.getColumnIndex("isLikesYou")));
        profile.setIsDislikesYou(cursor.getInt(cursor.getColumnIndex("isDislikesYou")));
        profile.setIsYouLikes(cursor.getInt(cursor.getColumnIndex("isYouLikes")));
        profile.setIsYouDislikes(cursor.getInt(cursor.getColumnIndex("isYouDislikes")));
        profile.setIsMutualLikes(cursor.getInt(cursor.getColumnIndex("isMutualLikes")));
        return profile;
        // cursor should be closed by caller
    }

    /**
     * Gson maps the scalar fields directly. The profileAnswers subtree is then pulled out of the
     * same JSON text as a raw string, because Profile keeps it as a string in profileData.
     * PhotoUrls.removeDuplicatePrimaryPhoto runs before the answers are set.
     */
    public static Profile profileFromJson(String json) {
        Gson mapper = new Gson();
        Profile profile = mapper.fromJson(json, Profile.class);

        PhotoUrls.removeDuplicatePrimaryPhoto(profile);
        ServiceMessageParser messageParser = new ServiceMessageParser(json);
        profile.setProfileData(messageParser.getJsonString("profileAnswers"));

        return profile;
    }

    /**
     * @param context             - context for ContentResolver
     * @param usernameToObserveOf - usernameToObserveOf who we want to get profile for
     * @param loadPhotos          - pass true to load profiles photos too
     * @return loaded profile or null
     */

    public static Profile loadProfile(Context context, String usernameToObserveOf, boolean loadPhotos, boolean loadBigPhotos) {
        // The same name is passed as both user arguments, so this builds the URI for the user's
        // own profile. loadProfileForUser takes the second name separately.
        Uri uri = ProviderQuery.buildMessagesUri(usernameToObserveOf, usernameToObserveOf, loadPhotos, false, loadBigPhotos);
        // Returns null when no URI can be built, when the query returns no cursor, or when the
        // cursor is empty, via profileFromCursor.
        if (uri == null) {
            AppLog.logInfo("ktDebug", "WHY IS THIS NULL>!");
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        Profile profile = null;
        if (cursor != null) {
            // The cursor must be on the first row before profileFromCursor reads it. The cursor is
            // closed here because profileFromCursor leaves it open.
            cursor.moveToFirst();
            profile = profileFromCursor(cursor);
            cursor.close();
        }
        return profile;
    }

    /**
     * @param context             - context for ContentResolver
     * @param usernameToObserveOf - usernameToObserveOf who we want to get profile for
     * @param loadPhotos          - pass true to load profiles photos too
     * @return loaded profile or null
     */

    public static Profile loadProfileForUser(Context context, String usernameToObserveOf, String username, boolean loadPhotos, boolean loadBigPhotos) {
        // Like loadProfile, but profileOwner and the viewing username can differ. There is no null
        // check on the URI here.
        Uri uri = ProviderQuery.buildMessagesUri(usernameToObserveOf, username, loadPhotos, false, loadBigPhotos);

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        Profile profile = null;
        if (cursor != null) {
            cursor.moveToFirst();
            profile = profileFromCursor(cursor);
            cursor.close();
        }
        return profile;
    }

    /**
     * gives all large photo urls separated by comma
     *
     * @param context - context
     * @param uid     - uid
     * @return String -
     */
    public static String getLargePhotoUrls(Context context, String uid) {
        String photoDetail = "";
        try {
            // The selection with argument "0" keeps only non-primary photos.
            String selection = " isPrimary =? ";

            // With SQLite's GROUP_CONCAT the matching urlOfLarge values collapse into one row
            // under the alias LARGE, joined by commas. For example, two photos with URLs a and b
            // give "a,b".
            String[] projection =
                    {
                            "GROUP_CONCAT(urlOfLarge, ',') AS LARGE"
                    };

            Uri uri = SamContract.ProfilePhotosColumns.contentUri.buildUpon().appendPath(uid).build();

            String[] args = {"0"};
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null);

            if (cursor != null) {
                cursor.moveToFirst();
                photoDetail = cursor.getString(cursor.getColumnIndex("LARGE"));
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoDetail;
    }

    /**
     * Normalises each object in the JSON array in place before Gson maps the array to Profile[].
     * Keys are lower-cased and primaryPhoto becomes photo. Latitude and longitude are combined
     * into a gps array once both are non-zero. The lower-cased copies are added beside the
     * original keys; where the lower-cased key equals the original, the value is replaced.
     */
    public static Profile[] profilesFromJson(String json) {
        double latitude = 0;
        double longitude = 0;

        Gson mapper = new Gson();

        JsonParser parser = new JsonParser();
        JsonArray array = (JsonArray) parser.parse(json);
        for (JsonElement element : array) {
            JsonObject obj = (JsonObject) element;
            Map<String, JsonElement> properties = new HashMap<String, JsonElement>();

            for (Map.Entry<String, JsonElement> prop : obj.entrySet()) {
                String lowerKey = prop.getKey().toLowerCase();

                if (lowerKey.equals("primaryphoto")) {
                    lowerKey = "photo";
                }
                if (lowerKey.equals("latitude")) {
                    latitude = prop.getValue().getAsDouble();
                }
                if (lowerKey.equals("longitude")) {
                    longitude = prop.getValue().getAsDouble();
                }

                //Once both latitude and longitude are set, put them in a "gps" array.
                if ((lowerKey.equals("latitude") || lowerKey.equals("longitude"))
                        && latitude != 0
                        && longitude != 0) {
                    JsonArray gpsArray = new JsonArray();
                    gpsArray.add(new JsonPrimitive(latitude));
                    gpsArray.add(new JsonPrimitive(longitude));
                    properties.put("gps", gpsArray);
                } else {
                    properties.put(lowerKey, prop.getValue()); //put all else
                }
            }

            // Writing into obj happens after its entrySet has been fully iterated, which avoids
            // modifying the object while iterating over it.
            for (Map.Entry<String, JsonElement> prop : properties.entrySet()) {
                obj.add(prop.getKey(), prop.getValue());
            }
        }

        return mapper.fromJson(array, Profile[].class);
    }

    /**
     * marks a photo of the current user as primary
     *
     * @param app The application
     * @param id  The id of the photo in the database
     * @return number of rows updated
     */
    public static int setPrimaryPhoto(SAMApplication app, int id) {
        // Only the chosen photo's isPrimary is set here. Nothing in this method clears the flag on
        // the user's other photos.
        ContentValues cv = new ContentValues();
        cv.put("isPrimary", 1);

        int updated = app.getContentResolver().
                update(ProfilePhotosColumns.buildUsernameIdUri(Session.getInstance().getUsername(), id), cv, null, null);

        return updated;
    }

    public static int updatePhotos(SAMApplication app, List<String> photos) {
        ContentValues cv = new ContentValues();
        // The value stored is List.toString(), for example "[a, b]", written to the row whose name
        // matches the signed-in username.
        cv.put("allPhotos", photos.toString());

        // The FROM=LIST query parameter is passed through to the provider along with the update.
        Uri uri = ProfilesColumns.contentUri.buildUpon().appendQueryParameter("FROM", "LIST").build();
        String[] args = {Session.getInstance().getUsername()};
        int numUpdated = app.getContentResolver().
                update(uri, cv, "name=?", args);

        return numUpdated;
    }

    /**
     * Name, sex and any non-null photo URLs are always included; null photos are left out rather
     * than blanked. The type picks the extra columns. Type 1 adds the place fields. Type 2 adds
     * coordinates and age. Type 3 marks a stub and adds place, age, interest and a fetch time.
     * Type 4 adds last-online, place, coordinates and age. Any other type throws
     * IllegalArgumentException.
     */
    public static ContentValues toContentValuesOfType(Profile profile, int type) {
        ContentValues values = new ContentValues();
        values.put("name", profile.getUsername());
        values.put("sex", profile.getGender());
        if (profile.getFullPhoto() != null) values.put("photoUrl", profile.getFullPhoto().toString());

        if (profile.getPhotoAvatar() != null)
            values.put("photoMediumQualityUrl", profile.getPhotoAvatar().toString());

        if (profile.getPhotoMini() != null)
            values.put("photoLowQualityUrl", profile.getPhotoMini().toString());

        switch (type) {
            case 1:
                values.put("country", profile.getCountry());
                values.put("region", profile.getRegion());
                values.put("city", profile.getCity());

                break;
            case 2:
                values.put("lat", profile.getLat());
                values.put("lon", profile.getLon());
                values.put("age", profile.getAge());

                break;
            case 3:
                //is stub profile
                values.put("isStub", true);
                values.put("country", profile.getCountry());
                values.put("region", profile.getRegion());
                values.put("city", profile.getCity());
                values.put("age", profile.getAge());
                values.put("interestedIn", profile.getInterestedIn());
                // lastFetched is stored in whole seconds, so 12345 ms becomes 12.
                values.put("lastFetched", System.currentTimeMillis() / 1000L);
                break;
            case 4:
                values.put("lastOnline", profile.getLastOnline());
                values.put("country", profile.getCountry());
                values.put("region", profile.getRegion());
                values.put("city", profile.getCity());
                values.put("lat", profile.getLat());
                values.put("lon", profile.getLon());
                values.put("age", profile.getAge());

                break;
            default:
                throw new IllegalArgumentException("Invalid type " + type);

        }

        return values;
    }

    /**
     * Produces every profile column without the json column.
     */
    public static ContentValues toContentValues(Profile profile) {
        return buildContentValues(profile, false, false);
    }

    /**
     * Builds the full row including the JSON with a registration token, since the user is treated
     * as new. It then adds the registration image bytes as a non-primary photo with an empty
     * description.
     */
    public static ContentValues toFacebookRegContentValues(Profile profile, byte[] image) {
        ContentValues contentValues = buildContentValues(profile, true, true);
        contentValues.put("isfacebookreg", true);
        contentValues.put("desc", "");
        contentValues.put("image", image);
        contentValues.put("isPrimary", false);
        return contentValues;
    }

    /**
     * Build content values
     *
     * @param profile   instance of {@link Profile}
     * @param loadJson  set true to store json
     * @param isNewUser set true only if user is never registered
     */
    public static ContentValues buildContentValues(Profile profile, boolean loadJson, boolean isNewUser) {
        Gson mapper = new Gson();
        ContentValues values = new ContentValues();
        values.put("name", profile.getUsername());
        values.put("email", profile.getEmail());
        values.put("sex", profile.getGender());
        values.put("isStub", profile.isStub());
        values.put("interestedIn", profile.getInterestedIn());
        values.put("fbid", profile.getFbid());
        values.put("country", profile.getCountry());
        values.put("region", profile.getRegion());
        values.put("city", profile.getCity());
        values.put("lat", profile.getLat());
        values.put("lon", profile.getLon());
        values.put("age", profile.getAge());

        if (profile.getFullPhoto() != null) {
            values.put("photoUrl", profile.getFullPhoto().toString());
        } else {
            values.put("photoUrl", "");
        }
        if (profile.getPhotoAvatar() != null) {
            values.put("photoMediumQualityUrl", profile.getPhotoAvatar().toString());
        } else {
            values.put("photoMediumQualityUrl", "");
        }
        if (profile.getPhotoMini() != null) {
            values.put("photoLowQualityUrl", profile.getPhotoMini().toString());
        } else {
            values.put("photoLowQualityUrl", "");
        }
        values.put("allPhotos", mapper.toJson(profile.getPhotos()));

        values.put("birthDate", profile.getBirthDate());
        values.put("lastOnline", profile.getLastOnline());
        values.put("isLikesYou", profile.getIsLikesYou());
        values.put("isDislikesYou", profile.getIsDislikesYou());
        values.put("isYouLikes", profile.getIsYouLikes());
        values.put("isYouDislikes", profile.getIsYouDislikes());
        values.put("isMutualLikes", profile.getIsMutualLikes());
        values.put("profileAnswers", profile.getProfileData());
        values.put("lastFetched", System.currentTimeMillis() / 1000L);

        // The json column is built only when requested; isNewUser matters only in that case.
        if (loadJson) values.put("json", toJson(profile, isNewUser));

        return values;
    }

    /**
     * Serialises the profile through Gson into a tree and replaces the profileData string with its
     * parsed JSON under profileAnswers, so the answers are sent as nested JSON. Internal fields
     * are removed: username, isStub, lat, lon and photos. A null profileData is parsed from "",
     * which Gson reads as JSON null.
     */
    public static String toJson(Profile profile, boolean isNewUser) {
        Gson mapper = new Gson();
        JsonParser parser = new JsonParser();

        JsonObject profileObject = (JsonObject) parser.parse(mapper.toJson(profile));
        JsonElement element = parser.parse(profile.getProfileData() == null ? "" : profile.getProfileData());
        if (isNewUser) {
            try {
                // The "H" pattern gives the hour without padding, so hour 9 formats as "9". GMT
                // plus the server time offset makes the hour match the server's clock rather than
                // the device's.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-H", Locale.CANADA);
                dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
                Date now = new Date();
                now.setTime(now.getTime() + DataHub.getServerTimeOffset());

                // The token is the SHA-1 of username, email, password, the hour stamp and
                // REG_TOKEN_SALT joined with '|'. It changes every hour.
                String key = Sha1Util.sha1WithSeparator(new String[]{profile.getUsername(), profile.getEmail(),
                        profile.getPassword(), dateFormat.format(now), REG_TOKEN_SALT}, '|');

                profileObject.add("regToken", new JsonPrimitive(key));
            } catch (NoSuchAlgorithmException e) {
                AppLog.logWtf(TAG, "Unknown algorithm", e);
            } catch (UnsupportedEncodingException e) {
                AppLog.logWtf(TAG, "Unknown encoding", e);
            }
        }

        profileObject.remove("username");
        profileObject.remove("isStub");
        profileObject.remove("lat");
        profileObject.remove("lon");
        profileObject.remove("photos");
        profileObject.remove("profileData");
        profileObject.add("profileAnswers", element);

        return profileObject.toString();
    }

    /**
     * Receives the reloaded profile from observeProfile. It is called at most once per
     * registration, on the thread that registered the observer, and the profile may be null.
     */
    public interface ProfileCallback {
        void onProfileLoaded(Profile profile);
    }
}

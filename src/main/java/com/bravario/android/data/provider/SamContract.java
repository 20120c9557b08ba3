/*
 * Describes the schema of a content provider rooted at baseUri: for each table, a nested class
 * holds its content URI, column-name constants, projection and static DDL methods. createTable,
 * recreateTable and upgradeTable are package-private, so only code in this package can build or
 * reset tables. Each recreateTable drops what it replaces, swallowing SQLException, before calling
 * createTable. A few static helpers turn plain arguments into ContentValues or URIs so callers
 * don't assemble keys by hand. CommandUris gathers URIs that no createTable here pairs with a
 * table.
 */
package com.bravario.android.data.provider;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bravario.android.data.asynctask.LoadConfig;

import java.util.Date;

public final class SamContract {

    /**
     * Authority root for every URI in this class; each contentUri is this string plus a path
     * segment, e.g. baseUri + "/login".
     */
    public static final Uri baseUri = Uri.parse("content://com.bravario.android.data.provider.SamProvider");


    /**
     * Declares nothing itself; interfaces extending it inherit _ID and _COUNT from BaseColumns.
     */
    public interface SamBaseColumns extends BaseColumns {
    }

    /**
     * Column names of the conversation table; MessagesConversationColumns implements this
     * interface so its DDL can name them without qualification.
     */
    public interface MessagesBaseColumns extends SamBaseColumns {
        public static final String INTERLOCUTOR = "interlocutor";
        public static final String GENDER = "gender";
        public static final String BODY = "body";
        public static final String IS_READ = "is_read";
        public static final String PHOTO_URL_ATTACHED = "photo_url_attached";
        /**
         * Declared as a nullable blob in the DDL, unlike PHOTO_URL_ATTACHED, which is nullable
         * text.
         */
        public static final String PHOTO_DATA = "photo_data";
        public static final String MSGTYPE = "msgtype";
        public static final String SUBTYPE = "subtype";
        public static final String STATUS = "status";
        public static final String DATE_SENT = "date_sent";
    }

    /**
     * Shares most string values with MessagesBaseColumns but replaces PHOTO_URL_ATTACHED,
     * PHOTO_DATA and STATUS with PHOTO_URL_PROFILE; both extend SamBaseColumns rather than each
     * other, so each declares its constants separately.
     */
    public interface ThreadedMessagesBaseColumns extends SamBaseColumns {
        public static final String INTERLOCUTOR = "interlocutor";
        public static final String MSGTYPE = "msgtype";
        public static final String SUBTYPE = "subtype";
        public static final String GENDER = "gender";
        public static final String BODY = "body";
        public static final String IS_READ = "is_read";
        public static final String PHOTO_URL_PROFILE = "photo_url_profile";
        public static final String DATE_SENT = "date_sent";
    }

    /**
     * Login table: the columns buildLoginValues fills, the IS_PREMIUM value from
     * buildPremiumValues, and STATUS and RESULT, which neither helper writes.
     */
    public static final class LoginColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/login");

        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        /**
         * Holds 0 or, via buildPremiumValues, a Date converted to epoch milliseconds; the DDL
         * default is 0.
         */
        public static final String IS_PREMIUM = "isPremium";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String STATUS = "status";
        public static final String RESULT = "result";
        /**
         * The constant's Java name differs from its column string; raw SQL and cursor lookups must
         * use the string value, which is what the DDL creates.
         */
        public static final String IS_CURRENT_USER_REGISTER = "isNewFBMatchPresentUser";
        public static final String FBID = "fbid";
        public static final String FBTOKEN = "fbtoken";

        /**
         * Omits _ID, STATUS and RESULT, so a cursor built from this projection cannot read those
         * columns.
         */
        public static final String[] projection = {USERNAME, PASSWORD, IS_PREMIUM, LAT, LON, IS_CURRENT_USER_REGISTER, FBID, FBTOKEN};

        /**
         * Builds login-table values from sign-in arguments; username and password get special
         * handling for empty input, and isFBLogin is written only when it equals 1.
         */
        public static ContentValues buildLoginValues(String username, String password, double lat, double lon, String fbid, String fbtoken, int isFBLogin) {
            final ContentValues values = new ContentValues();

            // TextUtils.isEmpty treats null and "" alike, so a null username is stored as an empty
            // string rather than NULL.
            values.put(LoginColumns.USERNAME, (TextUtils.isEmpty(username) ? "" : username));
            // An empty or null password leaves the key out entirely: an update with these values
            // keeps the stored password, and an insert leaves the column NULL.
            if (!TextUtils.isEmpty(password)) {
                values.put(LoginColumns.PASSWORD, password);
            }
            // Any value other than exactly 1 omits the key; e.g. isFBLogin 0 writes nothing, while
            // 1 writes the integer 1 to IS_CURRENT_USER_REGISTER.
            if (isFBLogin == 1)
                values.put(LoginColumns.IS_CURRENT_USER_REGISTER, isFBLogin);
            // Coordinates go in as Double; the DDL gives LAT and LON real affinity, so they stay
            // numeric.
            values.put(LoginColumns.LAT, lat);
            values.put(LoginColumns.LON, lon);
            // fbid and fbtoken are put even when null, which writes NULL on insert or update
            // rather than leaving those columns alone.
            values.put(LoginColumns.FBID, fbid);
            values.put(LoginColumns.FBTOKEN, fbtoken);

            return values;
        }

        /**
         * Returns values holding only IS_PREMIUM, so an update with them changes no other login
         * column.
         */
        public static ContentValues buildPremiumValues(Date expDate) {
            final ContentValues values = new ContentValues();

            // The int 0 widens to long to match getTime(), so both branches store a Long; e.g.
            // null gives 0L, and a date one second after the epoch gives 1000L.
            values.put(LoginColumns.IS_PREMIUM, (expDate == null) ? 0 : expDate.getTime());

            return values;
        }

        /**
         * USERNAME uses nocase collation, so equality and ordering on it ignore ASCII letter case;
         * IS_PREMIUM defaults to 0 when an insert omits it.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table login ("
                    + _ID + " integer primary key autoincrement, "
                    + USERNAME + " text collate nocase, "
                    + PASSWORD + " text , "
                    + IS_PREMIUM + " integer default 0, "
                    + LAT + " real, "
                    + LON + " real, "
                    + STATUS + " text, "
                    + RESULT + " integer,"
                    + IS_CURRENT_USER_REGISTER + " integer,"
                    + FBID + " text,"
                    + FBTOKEN + " text"
                    + ");");
        }

        /**
         * Only the move to version 20 from version 19 or later keeps data, by adding IS_PREMIUM in
         * place; every other version pair drops and recreates the table, losing all rows. E.g. 19
         * to 20 alters the table; 18 to 20 or 19 to 21 rebuilds it.
         */
        static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion == 20 && oldVersion >= 19) {
                db.execSQL("alter table login add column " + IS_PREMIUM + " integer default 0;");
            } else {
                // A failed drop, such as when no login table exists, is ignored so that
                // createTable still runs.
                try {
                    db.execSQL("drop table login");
                } catch (SQLException e) {
                }
                createTable(db);
            }
        }
    }

    /**
     * Conversation messages table; _ID is an integer primary key without autoincrement, so it
     * aliases SQLite's rowid and the ids of deleted rows may be handed out again.
     */
    public static final class MessagesConversationColumns implements BaseColumns, MessagesBaseColumns {

        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/messages_conversation");

        static void createTable(SQLiteDatabase db) {
            // Every column except _ID and the two photo columns is not null, and SUBTYPE alone has
            // a default (-1), so inserts must supply the rest.
            db.execSQL("create table messages_conversation ("
                    + _ID + " integer primary key, "
                    + INTERLOCUTOR + " text not null, "
                    + GENDER + " integer not null, "
                    + BODY + " text not null, "
                    + IS_READ + " integer not null, "
                    + PHOTO_URL_ATTACHED + " text null, "
                    + PHOTO_DATA + " blob null, "
                    + MSGTYPE + " integer not null, "
                    + SUBTYPE + " integer not null default -1, "
                    + STATUS + " integer not null, "
                    + DATE_SENT + " text not null"
                    + ");");
            // The index name is built from the column value, giving
            // messages_conversation_idx_interlocutor; recreateTable drops an index by the same
            // built name, so the two must stay in step.
            db.execSQL("create index messages_conversation_idx_" + INTERLOCUTOR
                    + " ON messages_conversation (" + INTERLOCUTOR + ")");
        }

        /**
         * Deletes and recreates the conversation messages table.
         */
        static void recreateTable(SQLiteDatabase db) {
            // "if exists" turns each drop into a no-op when its object is absent, including the
            // msgtype-named index, which createTable here does not build.
            try {
                db.execSQL("drop index if exists messages_conversation"
                        + "_idx_" + MessagesConversationColumns.INTERLOCUTOR);
                db.execSQL("drop index if exists messages_conversation"
                        + "_idx_" + MessagesConversationColumns.MSGTYPE);
                db.execSQL("drop table if exists messages_conversation");
            } catch (SQLException e) {
            }

            // Runs even when a drop above threw; in that case the remaining drops in the try block
            // were skipped.
            createTable(db);
        }
    }

    /**
     * INTERLOCUTOR is unique, so this table holds at most one row per interlocutor, and a plain
     * insert of a second row for the same interlocutor fails.
     */
    public static final class MessagesThreadedColumns implements BaseColumns, ThreadedMessagesBaseColumns {

        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/messages_threaded");

        static void createTable(SQLiteDatabase db) {
            // Unlike the conversation table, _ID here uses autoincrement, so SQLite never reuses
            // an id. There is no photo blob, only PHOTO_URL_PROFILE.
            db.execSQL("create table messages_threaded ("
                    + _ID + " integer primary key autoincrement, "
                    + INTERLOCUTOR + " text not null unique, "
                    + MSGTYPE + " integer not null, "
                    + SUBTYPE + " integer not null default -1, "
                    + GENDER + " integer not null, "
                    + BODY + " text not null, "
                    + IS_READ + " integer not null, "
                    + PHOTO_URL_PROFILE + " text null, "
                    + DATE_SENT + " text not null"
                    + ");");
        }

        static void recreateTable(SQLiteDatabase db) {
            try {
                db.execSQL("drop view messages_threaded");
            } catch (SQLException e) {
            }

            createTable(db);
        }
    }

    /**
     * Key/value rows: KEY_NAME, KEY_ID and ORDER_ID are required, VALUE may be null, and no unique
     * constraint stops the same key from appearing twice.
     */
    public static final class MetadataColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/metadata");

        public static final String KEY_NAME = "key_name";
        public static final String KEY_ID = "key_id";
        public static final String VALUE = "value";
        public static final String ORDER_ID = "order_id";

        /**
         * Leaves out _ID, so cursors from it expose only the four data columns.
         */
        public static final String[] projection = {KEY_NAME, KEY_ID, VALUE, ORDER_ID};


        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table metadata ("
                    + _ID + " integer primary key autoincrement, "
                    + KEY_NAME + " text not null, "
                    + KEY_ID + " integer not null, "
                    + VALUE + " text null, "
                    + ORDER_ID + " integer not null"
                    + ");");
        }

        /**
         * Ignores a failed drop so createTable still runs; all existing rows are lost.
         */
        static void recreateTable(SQLiteDatabase db) {
            try {
                db.execSQL("drop table metadata");
            } catch (SQLException e) {
            }

            createTable(db);
        }
    }

    /**
     * Profile photos table; its DDL writes column names as literals and the class defines no
     * constants for them, so callers must spell them to match.
     */
    public static final class ProfilePhotosColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/profile_photos");

        static void createTable(SQLiteDatabase db) {
            // Declaring isPrimary as boolean gives it numeric affinity in SQLite, so it stores
            // numbers, defaulting to 0; username uses nocase collation.
            db.execSQL("create table profile_photos ("
                    + _ID + " integer primary key, "
                    + "username" + " text collate nocase not null, "
                    + "urlOfSmall" + " text not null, "
                    + "urlOfLarge" + " text not null, "
                    + "isPrimary" + " boolean not null default 0, "
                    + "lastFetched" + " integer not null"
                    + ");");
            // The index on username lets lookups by user avoid a full scan; it inherits the
            // column's nocase collation.
            db.execSQL("create index profile_photos_idx_username"
                    + " on profile_photos (username);");
        }

        /**
         * appendPath percent-encodes the name as one segment; e.g. "u1" gives
         * baseUri/profile_photos/u1, and a name containing "/" stays a single encoded segment.
         */
        public static Uri buildUsernameUri(String username) {
            return contentUri.buildUpon().appendPath(username).build();
        }

        /**
         * Adds _ID as a query parameter named "_id"; e.g. ("u1", 7) gives
         * baseUri/profile_photos/u1?_id=7.
         */
        public static Uri buildUsernameIdUri(String username, int id) {
            return buildUsernameUri(username).buildUpon()
                    .appendQueryParameter(_ID, Integer.toString(id)).build();
        }
    }

    /**
     * Cached profiles; as in ProfilePhotosColumns, the DDL uses literal names with no constants.
     * name, sex, interestedIn and lastFetched are the required columns without defaults.
     */
    public static final class ProfilesColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/profiles");

        static void createTable(SQLiteDatabase db) {
            // isStub and the five like and dislike flags default to 0, so an insert that omits
            // them records 0.
            db.execSQL("create table profiles ("
                    + _ID + " integer primary key autoincrement, "
                    + "name" + " text collate nocase not null, "
                    + "email" + " text null, "
                    + "isStub" + " integer not null default 0, "
                    + "sex" + " integer not null, "
                    + "interestedIn" + " integer not null, "
                    + "fbid" + " text null, "
                    + "country" + " text null, "
                    + "region" + " text null, "
                    + "city" + " text null, "
                    + "lat" + " real null, "
                    + "lon" + " real null, "
                    + "age" + " integer null, "
                    + "photoUrl" + " text null, "
                    + "photoMediumQualityUrl" + " text null, "
                    + "photoLowQualityUrl" + " text null, "
                    + "allPhotos" + " text null, "
                    + "birthDate" + " text null, "
                    + "lastOnline" + " text null, "
                    + "isLikesYou" + " integer not null default 0, "
                    + "isDislikesYou" + " integer not null default 0, "
                    + "isYouLikes" + " integer not null default 0, "
                    + "isYouDislikes" + " integer not null default 0, "
                    + "isMutualLikes" + " integer not null default 0, "
                    + "profileAnswers" + " text null, "
                    + "lastFetched" + " integer not null"
                    + ");");
            db.execSQL("create index profiles_idx_name"
                    + " on profiles (name);");
        }

        /**
         * Dropping the table also removes profiles_idx_name in SQLite, so createTable can recreate
         * the index without a name clash; a failed drop is ignored.
         */
        static void recreateTable(SQLiteDatabase db) {
            try {
                db.execSQL("drop table profiles");
            } catch (SQLException e) {
            }

            createTable(db);
        }

    }

    /**
     * Map locations table; LAT and LON are text here, unlike the real columns elsewhere, so
     * comparing them with numbers in SQL compares text unless they are cast.
     */
    public static final class MapLocsColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/maplocs");

        /**
         * savedUri, searchUri and mapUri each extend contentUri's path by one more segment, and
         * any of them can be passed to buildMapUri as its base.
         */
        public static final Uri savedUri =
                Uri.parse(SamContract.baseUri + "/maplocs/saved");

        public static final Uri searchUri =
                Uri.parse(SamContract.baseUri + "/maplocs/search");

        public static final Uri mapUri =
                Uri.parse(SamContract.baseUri + "/maplocs/map");

        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String USERNAME = "username";
        public static final String UPDATED = "updated";
        public static final String DISTANCE = "distance";

        /**
         * Includes _ID and DISTANCE; only LAT and LON are required, and DISTANCE is the single
         * integer column.
         */
        public static final String[] projection = {_ID, LAT, LON, USERNAME, UPDATED, DISTANCE};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table maplocs ("
                    + _ID + " integer primary key autoincrement, "
                    + LAT + " text not null, "
                    + LON + " text not null, "
                    + USERNAME + " text null, "
                    + UPDATED + " text null, "
                    + DISTANCE + " integer null"
                    + ");");
        }


        /**
         * Carries one coordinate pair into an Intent; the constructor hands LoadConfig a fixed
         * byte and stores both doubles, which applyToIntent then writes after LoadConfig's own
         * extras.
         */
        public static final class MapLocsExtras extends LoadConfig {
            public final double latitude;
            public final double longitude;

            public MapLocsExtras(double latitude, double longitude) {
                super((byte) 0);
                this.latitude = latitude;
                this.longitude = longitude;
            }

            @Override
            public final void applyToIntent(Intent intent) {
                super.applyToIntent(intent);
                // Stored as strings, not doubles, so a receiver must read them with getStringExtra
                // and parse them; getDoubleExtra would hit a type mismatch and return its default.
                // E.g. 48.85 becomes "48.85".
                intent.putExtra("latitude", Double.toString(latitude));
                intent.putExtra("longitude", Double.toString(longitude));
            }
        }

        /**
         * Builds a paged map query URI. ProviderQuery.buildPagedUri lays down the paging parts
         * from state, from, to, size and birthdate with an empty string array, and then four query
         * parameters are appended. The contentUri parameter shadows the class field, so the caller
         * picks the base URI.
         */
        public static Uri buildMapUri(
                Uri contentUri, double latitude, double longitude,
                long from, long to, int size, int birthdate,
                int total, int isExtra, int state) {

            Uri uri = ProviderQuery.buildPagedUri(
                    contentUri, state, from, to, size, birthdate, new String[0]);

            // Each buildUpon/build pair yields a new Uri with one more parameter, appended after
            // those from buildPagedUri. E.g. 40.0, -3.5, total 12 and isExtra 1 add
            // latitude=40.0&longitude=-3.5&totalVisitedUserTillNow=12&getExtra=1.
            uri = uri.buildUpon().appendQueryParameter(
                    "latitude", Double.toString(latitude)).build();

            uri = uri.buildUpon().appendQueryParameter(
                    "longitude", Double.toString(longitude)).build();

            // This parameter name equals the column string of
            // QueryResultsColumns.TOTAL_VISITED_USER_TILL_NOW.
            uri = uri.buildUpon().appendQueryParameter(
                    "totalVisitedUserTillNow", Integer.toString(total)).build();

            uri = uri.buildUpon().appendQueryParameter(
                    "getExtra", Integer.toString(isExtra)).build();

            return uri;
        }

    }

    /**
     * Location update rows; unlike maplocs, LAT and LON are real and UPDATED is an integer, and
     * all three are required.
     */
    public static final class LocUpdateColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/locupdate");

        public static final Uri locationNameUri =
                Uri.parse(SamContract.baseUri + "/locupdate/locationName");

        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String UPDATED = "updated";

        public static final String[] projection = {LAT, LON, UPDATED};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table locupdate ("
                    + _ID + " integer primary key autoincrement, "
                    + LAT + " real not null, "
                    + LON + " real not null, "
                    + UPDATED + " integer not null"
                    + ");");
        }


    }

    /**
     * Geolocation names table; the three URIs after contentUri differ only in their final numeric
     * segment.
     */
    public static final class GeolocsColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/geolocs");

        public static final Uri geolocUri =
                Uri.parse(SamContract.baseUri + "/geolocs/1");

        public static final Uri suggestedUri =
                Uri.parse(SamContract.baseUri + "/geolocs/2");

        public static final Uri nameUri =
                Uri.parse(SamContract.baseUri + "/geolocs/3");

        public static final String LOCATION_TYPE = "location_type";
        public static final String PARENT_COUNTRY = "parent_country";
        public static final String PARENT_REGION = "parent_region";
        public static final String NAME = "name";

        public static final String[] projection = {LOCATION_TYPE, PARENT_COUNTRY, PARENT_REGION, NAME};

        static void createTable(SQLiteDatabase db) {
            // Text columns use nocase collation, so name matches ignore ASCII case; only NAME and
            // LOCATION_TYPE are required, and the parent columns may be null.
            db.execSQL("create table geolocs ("
                    + _ID + " integer primary key autoincrement, "
                    + LOCATION_TYPE + " integer not null, "
                    + PARENT_COUNTRY + " text collate nocase null, "
                    + PARENT_REGION + " text collate nocase null, "
                    + NAME + " text collate nocase not null"
                    + ");");
        }
    }

    /**
     * Same columns and types as LocUpdateColumns, but in a separate table with a recreateTable
     * that empties it.
     */
    public static final class PreloginLocColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/preloginloc");

        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String UPDATED = "updated";

        public static final String[] projection = {LAT, LON, UPDATED};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table preloginloc ("
                    + _ID + " integer primary key autoincrement, "
                    + LAT + " real not null, "
                    + LON + " real not null, "
                    + UPDATED + " integer not null"
                    + ");");
        }

        /**
         * Ignores a failed drop, e.g. when the table is missing, and then creates the table empty.
         */
        static void recreateTable(SQLiteDatabase db) {
            try {
                db.execSQL("drop table preloginloc");
            } catch (SQLException e) {
            }

            createTable(db);
        }
    }

    /**
     * Maps REQUESTED_LOCATION text to SUGGESTED_LOCATION and a coordinate pair; every column is
     * required, including LAST_FETCHED.
     */
    public static final class GeolocPointColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/geolocpoint");

        public static final String REQUESTED_LOCATION = "requested_location";
        public static final String SUGGESTED_LOCATION = "suggested_location";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String LAST_FETCHED = "lastFetched";

        public static final String[] projection = {_ID, REQUESTED_LOCATION, SUGGESTED_LOCATION, LAT, LON, LAST_FETCHED};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table geolocpoint ("
                    + _ID + " integer primary key autoincrement, "
                    + REQUESTED_LOCATION + " text collate nocase not null, "
                    + SUGGESTED_LOCATION + " text not null, "
                    + LAT + " real not null, "
                    + LON + " real not null, "
                    + LAST_FETCHED + " integer not null"
                    + ");");
            // The index takes the column's nocase collation, so case-insensitive equality lookups
            // on REQUESTED_LOCATION can use it.
            db.execSQL("create index geolocpoint"
                    + "_idx_" + REQUESTED_LOCATION
                    + " ON geolocpoint (" + REQUESTED_LOCATION + ")");
        }


    }

    /**
     * Rows keyed by a requested point; nothing makes the coordinate pair unique, so several rows,
     * told apart by RESULT_NUM, can share one point.
     */
    public static final class PointToGeolocColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/point_to_geoloc");

        /**
         * The constants LAT and LON hold requested_lat and requested_lon, so code that uses them
         * gets the prefixed column names.
         */
        public static final String LAT = "requested_lat";
        public static final String LON = "requested_lon";
        public static final String RESULT_NUM = "result_num";
        public static final String FORMATTED_ADDRESS = "formatted_address";
        public static final String ADDRESS_COMPONENTS = "address_components";
        public static final String TYPES = "types";
        public static final String LAST_FETCHED = "lastFetched";

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table point_to_geoloc ("
                    + _ID + " integer primary key autoincrement, "
                    + LAT + " real not null, "
                    + LON + " real not null, "
                    + RESULT_NUM + " integer not null, "
                    + FORMATTED_ADDRESS + " text not null, "
                    + ADDRESS_COMPONENTS + " text not null, "
                    + TYPES + " text not null, "
                    + LAST_FETCHED + " integer not null"
                    + ");");
            // Two separate single-column indexes, not one composite index on both coordinates.
            db.execSQL("create index point_to_geoloc"
                    + "_idx_" + PointToGeolocColumns.LAT
                    + " ON point_to_geoloc (" + PointToGeolocColumns.LAT + ")");
            db.execSQL("create index point_to_geoloc"
                    + "_idx_" + PointToGeolocColumns.LON
                    + " ON point_to_geoloc (" + PointToGeolocColumns.LON + ")");
        }
    }

    /**
     * Blocked users list: one required, case-insensitive username per row with no unique
     * constraint, so the same name can be stored twice.
     */
    public static final class ListBlockedColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/list_blocked");

        public static final String USERNAME = "username";

        public static final String[] projection = {_ID, USERNAME};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table list_blocked ("
                    + _ID + " integer primary key autoincrement, "
                    + USERNAME + " text collate nocase not null"
                    + ");");
        }


    }

    /**
     * Same shape as ListBlockedColumns, in its own table.
     */
    public static final class ListHotColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/list_hot");

        public static final String USERNAME = "username";

        public static final String[] projection = {_ID, USERNAME};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table list_hot ("
                    + _ID + " integer primary key autoincrement, "
                    + USERNAME + " text collate nocase not null"
                    + ");");
        }


    }

    /**
     * Like the other username lists, but with a nullable TYPE text column and PHOTOURL; the
     * projection puts TYPE before USERNAME, unlike the DDL.
     */
    public static final class ListAllLikeColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/list_alllike");

        public static final String USERNAME = "username";
        public static final String TYPE = "type";
        public static final String PHOTOURL = "photoUrl";

        public static final String[] projection = {_ID, TYPE, USERNAME, PHOTOURL};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table list_alllike ("
                    + _ID + " integer primary key autoincrement, "
                    + TYPE + " text null, "
                    + USERNAME + " text collate nocase not null, "
                    + PHOTOURL + " text null"
                    + ");");
        }


    }

    /**
     * Same single-username shape as ListBlockedColumns and ListHotColumns.
     */
    public static final class ListLikeColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/list_like");

        public static final String USERNAME = "username";

        public static final String[] projection = {_ID, USERNAME};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table list_like ("
                    + _ID + " integer primary key autoincrement, "
                    + USERNAME + " text collate nocase not null"
                    + ");");
        }


    }

    public static final class ListDislikeColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/list_dislike");

        public static final String USERNAME = "username";

        public static final String[] projection = {_ID, USERNAME};

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table list_dislike ("
                    + _ID + " integer primary key autoincrement, "
                    + USERNAME + " text collate nocase not null"
                    + ");");
        }


    }

    /**
     * Column constants map to profile-style strings: USERNAME is "name" and GENDER is "sex", so
     * raw SQL must use those strings.
     */
    public static final class ListViewedMeColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/list_viewed_me");

        // Database table column names and projections
        public static final String USERNAME = "name";
        /**
         * Defaults to 1 when an insert omits it.
         */
        public static final String GENDER = "sex";
        public static final String COUNTRY = "country";
        public static final String REGION = "region";
        public static final String CITY = "city";
        public static final String PHOTOURL = "photoUrl";
        public static final String MEDIUM_PHOTOURL = "photoMediumQualityUrl";
        public static final String LOW_PHOTOURL = "photoLowQualityUrl";

        /**
         * Omits PHOTOURL and LOW_PHOTOURL, so only the medium photo URL reaches cursors; the
         * trailing comma is legal in Java array initializers.
         */
        public static final String[] projection = {
                _ID, USERNAME, GENDER, COUNTRY, REGION, CITY, MEDIUM_PHOTOURL,
        };

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table list_viewed_me ("
                    + _ID + " integer primary key autoincrement, "
                    + USERNAME + " text collate nocase not null, "
                    + GENDER + " integer not null default 1, "
                    + COUNTRY + " text null, "
                    + REGION + " text null, "
                    + CITY + " text null, "
                    + PHOTOURL + " text null, "
                    + MEDIUM_PHOTOURL + " text null, "
                    + LOW_PHOTOURL + " text null"
                    + ");");
        }

        static void recreateTable(SQLiteDatabase db) {
            try {
                db.execSQL("drop table list_viewed_me");
            } catch (SQLException e) {
            }

            createTable(db);
        }
    }

    /**
     * Besides its constants, the DDL adds count, photoUrl and photoLowQualityUrl as literals, and
     * the projection leaves those three out.
     */
    public static final class ListBychanceMatchesColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/list_bychance_matches");

        // Database table column names and projections
        public static final String USERNAME = "name";
        public static final String GENDER = "sex";
        public static final String AGE = "age";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String LAST_ONLINE = "lastOnline";
        public static final String MEDIUM_PHOTOURL = "photoMediumQualityUrl";

        public static final String[] projection = {
                _ID, USERNAME, GENDER, LAT, LON, AGE, LAST_ONLINE, MEDIUM_PHOTOURL,
        };

        /**
         * Only name is required with no default; GENDER defaults to 1, and every other column may
         * be null.
         */
        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table list_bychance_matches ("
                    + _ID + " integer primary key autoincrement, "
                    + USERNAME + " text collate nocase not null, "
                    + GENDER + " integer not null default 1, "
                    + LAT + " real null, "
                    + LON + " real null, "
                    + AGE + " integer null, "
                    + "count" + " integer null, "
                    + LAST_ONLINE + " text null, "
                    + "photoUrl" + " text null, "
                    + MEDIUM_PHOTOURL + " text null, "
                    + "photoLowQualityUrl" + " text null"
                    + ");");
        }

        static void recreateTable(SQLiteDatabase db) {
            try {
                db.execSQL("drop table list_bychance_matches");
            } catch (SQLException e) {
            }

            createTable(db);
        }
    }

    /**
     * Like ListBychanceMatchesColumns, without the count and lastOnline columns.
     */
    public static final class ListNewPeepsColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/list_new_peeps");

        // Database table column names and projections
        public static final String USERNAME = "name";
        public static final String GENDER = "sex";
        public static final String AGE = "age";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String MEDIUM_PHOTOURL = "photoMediumQualityUrl";

        public static final String[] projection = {
                _ID, USERNAME, GENDER, LAT, LON, AGE, MEDIUM_PHOTOURL,
        };

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table list_new_peeps ("
                    + _ID + " integer primary key autoincrement, "
                    + USERNAME + " text collate nocase not null, "
                    + GENDER + " integer not null default 1, "
                    + LAT + " real null, "
                    + LON + " real null, "
                    + AGE + " integer null, "
                    + "photoUrl" + " text null, "
                    + MEDIUM_PHOTOURL + " text null, "
                    + "photoLowQualityUrl" + " text null"
                    + ");");
        }

        static void recreateTable(SQLiteDatabase db) {
            try {
                db.execSQL("drop table list_new_peeps");
            } catch (SQLException e) {
            }

            createTable(db);
        }
    }

    /**
     * Unlike the other list tables, it has a separate deleteUri and no recreateTable; its
     * projection drops PHOTO_URL and LOW_PHOTO_URL.
     */
    public static final class MingleRoomListColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/mingleRoomList");

        /**
         * The content:// style URL for deletes on this table
         */
        public static final Uri deleteUri =
                Uri.parse(SamContract.baseUri + "/mingleRoomList/delete");

        // Database table column names
        public static final String NAME = "name";
        public static final String GENDER = "sex";
        public static final String AGE = "age";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String CITY = "city";
        public static final String REGION = "region";
        public static final String COUNTRY = "country";
        public static final String LAST_ONLINE = "lastOnline";
        public static final String PHOTO_URL = "photoUrl";
        public static final String MEDIUM_PHOTO_URL = "photoMediumQualityUrl";
        public static final String LOW_PHOTO_URL = "photoLowQualityUrl";

        public static final String[] projection = {
                _ID, NAME, GENDER, LAT, LON, AGE, LAST_ONLINE,
                CITY, REGION, COUNTRY, MEDIUM_PHOTO_URL,
        };

        static void createTable(SQLiteDatabase db) {
            db.execSQL("create table mingleRoomList ("
                    + _ID + " integer primary key autoincrement, "
                    + NAME + " text collate nocase not null, "
                    + GENDER + " integer not null default 1, "
                    + LAT + " real null, "
                    + LON + " real null, "
                    + AGE + " integer null, "
                    + CITY + " text null, "
                    + REGION + " text null, "
                    + COUNTRY + " text null, "
                    + LAST_ONLINE + " text null, "
                    + PHOTO_URL + " text null, "
                    + MEDIUM_PHOTO_URL + " text null, "
                    + LOW_PHOTO_URL + " text null"
                    + ");");
        }

    }

    /**
     * Scratch settings: NAME is stored as "idx" and VALUE as "val".
     */
    public static final class TmpSettingsColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/tmpSettings");

        /**
         * The content:// style URL for the search criteria
         */
        public static final Uri searchCriteriaUri =
                Uri.parse(SamContract.baseUri + "/tmpSettings/search_criteria");

        // Database table column names and projections
        public static final String NAME = "idx";
        public static final String VALUE = "val";

        public static final String[] projection = {
                _ID, NAME, VALUE};

        static void createTable(SQLiteDatabase db) {
            // A temporary table exists only on the database connection that created it and
            // vanishes when that connection closes; "if not exists" makes a repeat call on the
            // same connection a no-op.
            db.execSQL("create temporary table if not exists tmpSettings ("
                    + _ID + " integer primary key autoincrement, "
                    + NAME + " text, "
                    + VALUE + " text"
                    + ");");
        }
    }

    /**
     * One row per origin URI: ORIGIN_URI is the text primary key, so a second plain insert for the
     * same URI fails.
     */
    public static final class QueryResultsColumns implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri contentUri =
                Uri.parse(SamContract.baseUri + "/query_results");

        // Database table column names and projections
        public static final String ORIGIN_URI = "originUri";
        public static final String ORIGIN_KEY = "originKey";
        public static final String ORIGIN_KEY_STR = "originKeyString";
        public static final String STATE = "state";
        public static final String MESSAGES = "messages";
        public static final String TOTAL_RESULTS = "totalResults";
        public static final String TOTAL_VISITED_USER_TILL_NOW = "totalVisitedUserTillNow";
        public static final String EXTRA_DATA = "extraData";
        public static final String LAST_FETCHED = "lastFetched";

        static void createTable(SQLiteDatabase db) {
            // The DDL declares no _id column, so the inherited _ID constant names no column here.
            // ORIGIN_KEY, STATE, TOTAL_RESULTS, TOTAL_VISITED_USER_TILL_NOW and LAST_FETCHED are
            // not null with no default.
            db.execSQL("create table query_results ("
                    + ORIGIN_URI + " text primary key, "
                    + ORIGIN_KEY + " integer not null, "
                    + ORIGIN_KEY_STR + " text collate nocase null, "
                    + STATE + " integer not null, "
                    + MESSAGES + " text null, "
                    + TOTAL_RESULTS + " integer not null, "
                    + TOTAL_VISITED_USER_TILL_NOW + " integer not null, "
                    + EXTRA_DATA + " text null, "
                    + LAST_FETCHED + " integer not null"
                    + ");");
        }

        /**
         * Drops all rows, ignores a failed drop, and builds the table empty.
         */
        static void recreateTable(SQLiteDatabase db) {
            try {
                db.execSQL("drop table query_results");
            } catch (SQLException e) {
            }

            createTable(db);
        }
    }

    /**
     * URIs under baseUri that no createTable in this class pairs with a table; each path segment
     * starts with cmd.
     */
    public static final class CommandUris {

        public static final Uri profileViewUri =
                Uri.parse(SamContract.baseUri + "/cmdProfileView");
        public static final Uri refreshAllUri =
                Uri.parse(SamContract.baseUri + "/cmdRefreshAll");
        public static final Uri uploadPhotoUri =
                Uri.parse(SamContract.baseUri + "/cmdUploadPhoto");
        public static final Uri reportUserUri =
                Uri.parse(SamContract.baseUri + "/cmdReportUser");
        public static final Uri forgotUri =
                Uri.parse(SamContract.baseUri + "/cmdForgot");
        public static final Uri updateLastOnlineUri =
                Uri.parse(SamContract.baseUri + "/cmdUpdateLastOnline");
        public static final Uri byeByeUri =
                Uri.parse(SamContract.baseUri + "/cmdByeBye");
        public static final Uri allGoneUri =
                Uri.parse(SamContract.baseUri + "/cmdAllGone");
        public static final Uri registerGcmUri =
                Uri.parse(SamContract.baseUri + "/cmdRegisterGCM");
        public static final Uri prefetchUri =
                Uri.parse(SamContract.baseUri + "/cmdPrefetch");
        public static final Uri applySubUri =
                Uri.parse(SamContract.baseUri + "/cmdApplySub");
        public static final Uri acctInfoUri =
                Uri.parse(SamContract.baseUri + "/cmdAcctInfo");
        public static final Uri updateByChanceUri =
                Uri.parse(SamContract.baseUri + "/cmdUpdateByChance");

    }
}

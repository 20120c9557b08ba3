/*
 * Declares the SQLite schema and content URIs that a content provider uses for cached lists,
 * profiles, photos, geocoding results, location updates, login data and messages. Each nested Dao
 * class pairs with a Columns interface: the interface names the columns, and the Dao adds the
 * table name, a content URI under the shared base URI, optional projections, and package-private
 * createTable and upgradeTable methods that run the DDL on a caller-supplied SQLiteDatabase. Every
 * upgrade method drops its table (and, where named, its indexes) and then recreates it, so an
 * upgrade discards all cached rows. ThreadedMessageDao defines a view over the received and sent
 * message tables, so queries on it need both tables to exist. FakeDao only supplies command URIs
 * and has no table behind it.
 */
package com.bravario.android.data.provider;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class SamContent {
	/**
	 * Inserted between a table name and a column name to form index names, for example
	 * "point_to_geoloc" + "_idx_" + "requested_lat" gives "point_to_geoloc_idx_requested_lat".
	 */
	protected static final String INDEX_MIDFIX = "_idx_";

	/**
	 * Base URI of the provider; every Dao builds its own CONTENT_URI by appending "/" and its
	 * table or view name to this value.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.bravario.android.data.provider.SamProvider");

	/**
	 * Cache of query state keyed by the URI a query came from; although it implements BaseColumns,
	 * its table has no _id column.
	 */
	public static final class QueryResultsDao implements QueryResultsColumns, BaseColumns {
		public static final String TABLE_NAME = "query_results";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);

		/**
		 * Creates the local query results table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// originUri is the text primary key, so each origin URI has at most one row and a
			// second insert for the same URI conflicts; originKeyString compares
			// case-insensitively because of collate nocase.
			theDb.execSQL(
					String.format("create table %s (%s text primary key, %s integer not null, %s text collate nocase null, %s integer not null, %s text null, %s integer not null, %s text null, %s integer not null);",
							TABLE_NAME,
							URI_OF_ORIGIN,
							URI_KEY,
							URI_KEY_STRING,
							STATE,
							MESSAGES,
							TOTAL_RESULTS,
							EXTRA_DATA,
							LAST_FETCHED));
		}

		/**
		 * The version arguments are not read: any upgrade drops and recreates the table, so all
		 * cached query results are lost.
		 */
		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				// A failing drop, such as when the table does not exist yet, throws SQLException;
				// it is caught so that createTable still runs and the schema ends up current.
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface QueryResultsColumns {
		public static final String URI_OF_ORIGIN = "originUri";
		public static final String URI_KEY = "originKey";
		public static final String URI_KEY_STRING = "originKeyString";
		public static final String STATE = "state";
		public static final String MESSAGES = "messages";
		public static final String TOTAL_RESULTS = "totalResults";
		public static final String EXTRA_DATA = "extraData";
		public static final String LAST_FETCHED = "lastFetched";
	}

	/**
	 * Cached list of new users; the table has an autoincrement _id, so rows get increasing ids
	 * that are not reused after deletes.
	 */
	public static final class NewUsersListDao implements NewUsersListColumns, BaseColumns {
		public static final String TABLE_NAME = "list_new_peeps";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Lists every column the table creates, with _id first.
		 */
		public static final String[] PROJECTION = new String[] {
				_ID,
				USERNAME,
				GENDER,
				LAT,
				LON,
				AGE,
				PHOTO_URL };

		/**
		 * Creates the local new users list table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// The username column compares case-insensitively, sex defaults to 1 when an insert
			// omits it, and latitude and longitude are stored as real numbers.
			theDb.execSQL(
					String.format("create table %s (%s integer primary key autoincrement, %s text collate nocase not null, %s integer not null default 1, %s real null, %s real null, %s integer null, %s text null);",
							TABLE_NAME,
							BaseColumns._ID,
							USERNAME,
							GENDER,
							LAT,
							LON,
							AGE,
							PHOTO_URL));
		}

		/**
		 * Drops and recreates the table whatever the versions, losing its rows; a drop failure is
		 * ignored so creation still happens.
		 */
		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface NewUsersListColumns {
		public static final String USERNAME = "name";
		public static final String GENDER = "sex";
		public static final String LAT = "lat";
		public static final String LON = "lon";
		public static final String AGE = "age";
		public static final String PHOTO_URL = "photoUrl";
	}

	/**
	 * Cached list of users shown as having viewed the current profile, with place stored as
	 * separate country, region and city texts.
	 */
	public static final class ViewedMeListDao implements ViewedMeListColumns, BaseColumns {
		public static final String TABLE_NAME = "list_viewed_me";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String[] PROJECTION = new String[] {
				_ID,
				USERNAME,
				GENDER,
				COUNTRY,
				REGION,
				CITY,
				PHOTO_URL };

		/**
		 * Creates the local "viewed me" list table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Only the username is required besides sex (default 1); the three place columns and
			// the photo URL accept null.
			theDb.execSQL(
					String.format("create table %s (%s integer primary key autoincrement, %s text collate nocase not null, %s integer not null default 1, %s text null, %s text null, %s text null, %s text null);",
							TABLE_NAME,
							BaseColumns._ID,
							USERNAME,
							GENDER,
							COUNTRY,
							REGION,
							CITY,
							PHOTO_URL));
		}

		/**
		 * Same drop-then-create upgrade as the other tables; rows do not survive it.
		 */
		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}
	}

	public interface ViewedMeListColumns {
		public static final String USERNAME = "name";
		public static final String GENDER = "sex";
		public static final String COUNTRY = "country";
		public static final String REGION = "region";
		public static final String CITY = "city";
		public static final String PHOTO_URL = "photoUrl";
	}

	/**
	 * Cached list of usernames only, each with an autoincrement _id.
	 */
	public static final class HotListDao implements HotListColumns, BaseColumns {
		public static final String TABLE_NAME = "list_hot";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String[] PROJECTION = new String[] {
				_ID,
				USERNAME };

		/**
		 * Creates the local hot list table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Duplicate usernames are not prevented because no unique constraint is declared;
			// comparisons on the name ignore case.
			theDb.execSQL(
					String.format("create table %s (%s integer primary key autoincrement, %s text collate nocase not null);",
							TABLE_NAME,
							BaseColumns._ID,
							USERNAME));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface HotListColumns {
		public static final String USERNAME = "username";
	}

	/**
	 * Same two-column layout as the hot list, kept in its own table named list_blocked.
	 */
	public static final class BlockListDao implements BlockListColumns, BaseColumns {
		public static final String TABLE_NAME = "list_blocked";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String[] PROJECTION = new String[] {
				_ID,
				USERNAME };

		/**
		 * Creates the local block list table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Usernames compare case-insensitively, so "Ann" and "ann" match in a where clause on
			// this table.
			theDb.execSQL(
					String.format("create table %s (%s integer primary key autoincrement, %s text collate nocase not null);",
							TABLE_NAME,
							BaseColumns._ID,
							USERNAME));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface BlockListColumns {
		public static final String USERNAME = "username";
	}

	/**
	 * Caches reverse geocoding results, one row per result number for a requested latitude and
	 * longitude pair.
	 */
	public static final class ReverseGeocodeDao implements ReverseGeocodeDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "point_to_geoloc";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Both index names come from INDEX_MIDFIX and are needed again in upgradeTable to drop the
		 * indexes before the table.
		 */
		protected static final String INDEX_NAME_LAT = TABLE_NAME + INDEX_MIDFIX + LAT;
		protected static final String INDEX_NAME_LON = TABLE_NAME + INDEX_MIDFIX + LON;

		/**
		 * Creates the local reverse geocode table and its indexes.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Every column is not null, so an insert must supply the point, the result number, the
			// address, the components and types texts, and the fetch time.
			theDb.execSQL(
					String.format(
							"create table %s (%s integer primary key autoincrement, %s real not null, %s real not null, %s integer not null, %s text not null, %s text not null, %s text not null, %s integer not null);",
							TABLE_NAME,
							BaseColumns._ID,
							LAT,
							LON,
							RESULT_NUM,
							FORMATTED_ADDRESS,
							RESULT_COMPONENTS,
							RESULT_TYPES,
							LAST_FETCHED));
			// Separate single-column indexes on latitude and on longitude speed up lookups that
			// filter on either coordinate.
			theDb.execSQL(String.format("create index %s ON %s (%s)", INDEX_NAME_LAT, TABLE_NAME, LAT));
			theDb.execSQL(String.format("create index %s ON %s (%s)", INDEX_NAME_LON, TABLE_NAME, LON));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				// The index drops use "if exists" so they do not throw when the indexes are
				// missing; if any statement in this block throws, the remaining drops are skipped
				// and createTable still runs.
				theDb.execSQL(String.format("drop index if exists %s", INDEX_NAME_LAT));
				theDb.execSQL(String.format("drop index if exists %s", INDEX_NAME_LON));
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface ReverseGeocodeDaoColumns {
		public static final String LAT = "requested_lat";
		public static final String LON = "requested_lon";
		public static final String RESULT_NUM = "result_num";
		public static final String FORMATTED_ADDRESS = "formatted_address";
		public static final String RESULT_COMPONENTS = "address_components";
		public static final String RESULT_TYPES = "types";
		public static final String LAST_FETCHED = "lastFetched";
	}

	/**
	 * Caches forward geocoding results that map a typed location text to a suggested location and
	 * its coordinates.
	 */
	public static final class GeocodeDao implements GeocodeDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "geolocpoint";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String[] PROJECTION = new String[] {
				BaseColumns._ID,
				REQUESTED_LOC,
				SUGGESTED_LOC,
				LAT,
				LON,
				LAST_FETCHED };
		/**
		 * Index on the requested location text, reused by upgradeTable when dropping it.
		 */
		protected static final String INDEX_NAME_REQUESTED_LOC = TABLE_NAME + INDEX_MIDFIX + REQUESTED_LOC;

		/**
		 * Creates the local geocode table and its index.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// The requested location compares case-insensitively, so lookups for "paris" and
			// "Paris" hit the same rows and the same index.
			theDb.execSQL(
					String.format(
							"create table %s (%s integer primary key autoincrement, %s text collate nocase not null, %s text not null, %s real not null, %s real not null, %s integer not null);",
							TABLE_NAME,
							BaseColumns._ID,
							REQUESTED_LOC,
							SUGGESTED_LOC,
							LAT,
							LON,
							LAST_FETCHED));
			// Index on requested_location so lookups by the typed text avoid a full table scan.
			theDb.execSQL(String.format("create index %s ON %s (%s)", INDEX_NAME_REQUESTED_LOC, TABLE_NAME, REQUESTED_LOC));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				// The index is dropped before the table; in SQLite dropping a table also drops its
				// indexes, so a missing index here is harmless.
				theDb.execSQL(String.format("drop index if exists %s", INDEX_NAME_REQUESTED_LOC));
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface GeocodeDaoColumns {
		public static final String REQUESTED_LOC = "requested_location";
		public static final String SUGGESTED_LOC = "suggested_location";
		public static final String LAT = "lat";
		public static final String LON = "lon";
		public static final String LAST_FETCHED = "lastFetched";
	}

	/**
	 * Queue or log of device location fixes with latitude, longitude and the time each was
	 * recorded.
	 */
	public static final class LocationUpdateDao implements LocationUpdateDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "locupdate";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Leaves out _id, so cursors from this projection carry only the coordinates and time.
		 */
		public static final String[] PROJECTION = new String[] {
				LOC_LAT,
				LOC_LON,
				LOC_TIME };

		/**
		 * Creates the local location update table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// All three data columns are not null, so a fix must always include both coordinates
			// and a time value.
			theDb.execSQL(
					String.format("create table %s (%s integer primary key autoincrement, %s real not null, %s real not null, %s integer not null);",
							TABLE_NAME,
							BaseColumns._ID,
							LOC_LAT,
							LOC_LON,
							LOC_TIME));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface LocationUpdateDaoColumns {
		public static final String LOC_LAT = "lat";
		public static final String LOC_LON = "lon";
		public static final String LOC_TIME = "updated";
	}

	/**
	 * Stores a hierarchy of place names where location_type says whether a row is a country,
	 * region or city.
	 */
	public static final class GeoLocationDao implements GeoLocationDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "geolocs";

		/**
		 * Values stored in location_type: 1 country, 2 region, 3 city.
		 */
		public static final int TYPE_COUNTRY = 1;
		public static final int TYPE_REGION = 2;
		public static final int TYPE_CITY = 3;

		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Type-specific URIs append the type number as a path segment, for example the regions URI
		 * ends in "/geolocs/2".
		 */
		public static final Uri CONTENT_URI_COUNTRIES = Uri.parse(CONTENT_URI + "/" + TYPE_COUNTRY);
		public static final Uri CONTENT_URI_REGIONS = Uri.parse(CONTENT_URI + "/" + TYPE_REGION);
		public static final Uri CONTENT_URI_CITIES = Uri.parse(CONTENT_URI + "/" + TYPE_CITY);
		/**
		 * Leaves out _id; rows come back with their type, the parent names and the place name.
		 */
		public static final String[] PROJECTION = new String[] {
				LOC_TYPE,
				LOC_PARENT_COUNTRY,
				LOC_PARENT_REGION,
				NAME };

		/**
		 * Creates the local geographic location table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Parent country and region may be null while the name is required; all three text
			// columns compare case-insensitively.
			theDb.execSQL(String.format(
							"create table %s (%s integer primary key autoincrement, %s integer not null, %s text collate nocase null, %s text collate nocase null, %s text collate nocase not null);",
							TABLE_NAME,
							BaseColumns._ID,
							LOC_TYPE,
							LOC_PARENT_COUNTRY,
							LOC_PARENT_REGION,
							NAME));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface GeoLocationDaoColumns {
		public static final String LOC_TYPE = "location_type";
		public static final String LOC_PARENT_COUNTRY = "parent_country";
		public static final String LOC_PARENT_REGION = "parent_region";
		public static final String NAME = "name";
	}

	/**
	 * Cached user positions for the map and search screens, with three extra URIs that differ only
	 * by their last path segment.
	 */
	public static final class UserLocationDao implements UserLocationDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "maplocs";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Saved, search and map URIs share this table name and differ by the trailing segment
		 * "saved", "search" or "map".
		 */
		public static final Uri CONTENT_URI_SAVED = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME + "/saved");
		public static final Uri CONTENT_URI_DESTINATION = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME + "/search");
		public static final Uri CONTENT_URI_MAP = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME + "/map");
		public static final String[] PROJECTION = new String[] {
				_ID,
				LAT,
				LON,
				USERNAME,
				UPDATED_AT,
				DISTANCE };

		/**
		 * Creates the local user location table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Latitude and longitude are declared as text here, unlike the real columns of the
			// other tables, so SQL comparisons on them are textual; distance is an optional
			// integer.
			theDb.execSQL(String.format(
							"create table %s (%s integer primary key autoincrement, %s text not null, %s text not null, %s text null, %s text null, %s integer null);",
							TABLE_NAME,
							BaseColumns._ID,
							LAT,
							LON,
							USERNAME,
							UPDATED_AT,
							DISTANCE));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

		/**
		 * Builds a single-page query: page 0, rows per page -1, and query state 1 when forceUpdate
		 * is true or 2 otherwise.
		 */
		public static Uri createQueryUri(Uri theUri, double theLat, double theLon, boolean forceUpdate) {
			return createQueryUri(theUri, theLat, theLon, 0, -1, forceUpdate ? 1 : 2);
		}

		public static Uri createQueryUri(Uri theUri, double theLat, double theLon, int theCurrPage, int theRowsPerPage,
				int theQueryState) {
			// Starts from the paging URI that ProviderHelper builds and adds "latitude" and
			// "longitude" query parameters; Double.toString gives text such as "51.5", or "1.0E-4"
			// for 0.0001.
			return ProviderHelper.createPagingUri(theUri, theQueryState, theCurrPage, theRowsPerPage)
					.buildUpon()
					.appendQueryParameter("latitude", Double.toString(theLat))
					.appendQueryParameter("longitude", Double.toString(theLon))
					.build();
		}

	}

	public interface UserLocationDaoColumns {
		public static final String LAT = "lat";
		public static final String LON = "lon";
		public static final String USERNAME = "username";
		public static final String UPDATED_AT = "updated";
		public static final String DISTANCE = "distance";
	}

	/**
	 * Stores alert messages, which use only the shared message columns from BaseMessageDaoColumns.
	 */
	public static final class AlertMessageDao implements AlertMessageDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "messages_alerts";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Lists every created column; the trailing comma inside the array initializer is legal
		 * Java.
		 */
		public static final String[] PROJECTION = new String[] {
				_ID,
				GENDER,
				BODY,
				IS_READ,
				PHOTO_URL,
				DATE_SENT, };

		/**
		 * Creates the local alert message table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Only the photo column may be null; sex, the read flag and the date sent must be
			// provided.
			theDb.execSQL(String.format(
							"create table %s (%s integer primary key autoincrement, %s integer not null, %s text not null, %s integer not null, %s text null, %s text not null);",
							TABLE_NAME,
							BaseColumns._ID,
							GENDER,
							BODY,
							IS_READ,
							PHOTO_URL,
							DATE_SENT));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	/**
	 * Adds no columns of its own; it exists to give the alert table its own Columns type.
	 */
	public interface AlertMessageDaoColumns extends BaseMessageDaoColumns {
	}

	/**
	 * Stores received winks, each with a sender and a wink type.
	 */
	public static final class WinkMessageDao implements WinkMessageDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "messages_winks";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String[] PROJECTION = new String[] {
				_ID,
				FROM,
				GENDER,
				BODY,
				IS_READ,
				PHOTO_URL,
				WINK_TYPE,
				DATE_SENT, };

		/**
		 * Values for the wink_type column, from 0 for a plain wink up to 4.
		 */
		public static final int WINK_ONLY = 0;
		public static final int WINK_AND_GPS = 1;
		public static final int WINK_AND_DRINK = 2;
		public static final int WINK_AND_DINNER = 3;
		public static final int WINK_AND_DANCE = 4;

		/**
		 * Creates the local wink message table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// wink_type is not null with no default, so every insert must set it, typically to one
			// of the WINK_* values.
			theDb.execSQL(String.format(
							"create table %s (%s integer primary key autoincrement, %s text not null, %s integer not null, %s text not null, %s integer not null, %s text null, %s integer not null, %s text not null);",
							TABLE_NAME,
							BaseColumns._ID,
							FROM,
							GENDER,
							BODY,
							IS_READ,
							PHOTO_URL,
							WINK_TYPE,
							DATE_SENT));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface WinkMessageDaoColumns extends BaseMessageDaoColumns {
		public static final String FROM = "sender";
		public static final String WINK_TYPE = "wink_type";
	}

	/**
	 * Stores outgoing messages with a recipient, optional photo bytes, a wink type and a delivery
	 * status.
	 */
	public static final class SentMessageDao implements SentMessageDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "messages_sent";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String[] PROJECTION = new String[] {
				_ID,
				TO,
				GENDER,
				BODY,
				IS_READ,
				PHOTO_URL,
				PHOTO_DATA,
				WINK_TYPE,
				DATE_SENT,
				STATUS };

		/**
		 * Values for the status column, running from -1 for an error through 0 draft and 1 sending
		 * to 2 sent.
		 */
		public static final int STATUS_ERROR = -1;
		public static final int STATUS_DRAFT = 0;
		public static final int STATUS_SENDING = 1;
		public static final int STATUS_SENT = 2;

		/**
		 * Creates the local sent message table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// The photo is kept inline as a nullable blob; wink_type defaults to -1, a value
			// outside the WINK_* range of 0 to 4, when an insert omits it.
			theDb.execSQL(String.format(
							"create table %s (%s integer primary key autoincrement, %s text not null, %s integer not null, %s text not null, %s integer not null, %s text null, %s blob null, %s integer not null default -1, %s text not null, %s integer not null);",
							TABLE_NAME,
							BaseColumns._ID,
							TO,
							GENDER,
							BODY,
							IS_READ,
							PHOTO_URL,
							PHOTO_DATA,
							WINK_TYPE,
							DATE_SENT,
							STATUS));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface SentMessageDaoColumns extends BaseMessageDaoColumns {
		public static final String TO = "sent_to";
		public static final String WINK_TYPE = "wink_type";
		public static final String PHOTO_DATA = "photo_data";
		public static final String STATUS = "status";
	}

	/**
	 * Stores incoming messages, including the sender's latitude and longitude when known.
	 */
	public static final class ReceivedMessageDao implements ReceivedMessageDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "messages_received";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String[] PROJECTION = new String[] {
				_ID,
				FROM,
				GENDER,
				BODY,
				IS_READ,
				PHOTO_URL,
				LAT,
				LON,
				DATE_SENT, };
		/**
		 * Returns one row per distinct sender and names that column _id, the column name Android
		 * cursor adapters look for.
		 */
		public static final String[] PROJECTION_GROUP = new String[] {
				"DISTINCT(sender) as _id" };

		/**
		 * Creates the local received message table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Latitude and longitude are nullable text columns here, while sender, body and date
			// sent are required.
			theDb.execSQL(String.format(
							"create table %s (%s integer primary key autoincrement, %s text not null, %s integer not null, %s text not null, %s integer not null, %s text null, %s text null, %s text null, %s text not null);",
							TABLE_NAME,
							BaseColumns._ID,
							FROM,
							GENDER,
							BODY,
							IS_READ,
							PHOTO_URL,
							LAT,
							LON,
							DATE_SENT));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

	}

	public interface ReceivedMessageDaoColumns extends BaseMessageDaoColumns {
		public static final String FROM = "sender";
		public static final String LAT = "lat";
		public static final String LON = "lon";
	}

	/**
	 * Columns shared by all message tables; their values are also reused as names in the threaded
	 * view.
	 */
	public interface BaseMessageDaoColumns {
		public static final String GENDER = "sex";
		public static final String BODY = "body";
		public static final String IS_READ = "is_read";
		public static final String PHOTO_URL = "photo";
		public static final String DATE_SENT = "date_sent";
	}

	/**
	 * Read-only view that merges received and sent messages into conversation threads keyed by the
	 * other party's username.
	 */
	public static final class ThreadedMessageDao implements ThreadedMessageDaoColumns, BaseColumns {
		public static final String VIEW_NAME = "messages_threaded";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + VIEW_NAME);
		public static final String[] PROJECTION = new String[] {
				_ID,
				THREAD,
				FROM,
				LAT,
				LON,
				TO,
				GENDER,
				BODY,
				IS_READ,
				PHOTO_URL,
				DATE_SENT,
				WINK_TYPE,
				STATUS,
				SOURCE };

		/**
		 * Projection for grouped queries: the thread becomes _id, followed by the latest row's
		 * body, its date and the message count.
		 */
		public static final String[] PROJECTION_GROUP = new String[] {
				THREAD + " AS " + _ID,
				BODY,
				DATE_SENT,
				MSG_COUNT, };
		/**
		 * Adds grouped=1 to the view URI so a query can be told apart from a plain one.
		 */
		public static final Uri GROUPED_URI = CONTENT_URI.buildUpon()
				.appendQueryParameter("grouped", "1").build();

		/**
		 * Short aliases for the two source table names, used many times in the view definition
		 * below.
		 */
		private static final String rmd = ReceivedMessageDao.TABLE_NAME;
		private static final String smd = SentMessageDao.TABLE_NAME;
		/**
		 * From-clause for grouped queries: the subquery finds, per thread, the largest _id and the
		 * number of rows, and the natural join on thread and _id keeps only the matching row of
		 * the view. For example, thread "ann" with received ids 3 and 7 and sent id 5 yields the
		 * row with _id 7 and num_msgs 3.
		 */
		public static final String TABLE_GROUP = VIEW_NAME + " mt NATURAL JOIN ( "
				+ "SELECT " + THREAD + ", MAX(" + _ID + ") AS " + _ID + ", COUNT(*) AS " + MSG_COUNT + " "
				+ "FROM " + VIEW_NAME + " "
				+ "GROUP BY " + THREAD + " "
				+ ")"
				+ " most_recent";

		/**
		 * Builds the view as a UNION of two selects with the same 14 columns in the same order,
		 * filling columns one table lacks with NULL.
		 */
		static void createView(SQLiteDatabase theDb) {
			// The received half uses sender as the thread and leaves sent_to, wink_type and status
			// null; the sent half uses sent_to as the thread and leaves sender, lat and lon null.
			// Each half tags its rows with its own table name in the source column, and because
			// the two tables number their rows separately, _id is unique only together with
			// source.
			theDb.execSQL(String.format(
					"create view %s AS "
							+ "SELECT %s.%s, %s.%s AS %s, %s.%s, %s.%s, %s.%s, NULL AS %s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, NULL AS %s, NULL AS %s, \"%s\" AS %s FROM %s "
							+ "UNION " + "SELECT %s.%s, %s.%s AS %s, NULL AS %s, NULL AS %s, NULL AS %s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, \"%s\" AS %s FROM %s",
					VIEW_NAME,
					rmd,
					BaseColumns._ID,
					rmd,
					FROM, THREAD,
					rmd,
					FROM,
					rmd,
					LAT,
					rmd,
					LON,
					TO,
					rmd,
					GENDER,
					rmd,
					BODY,
					rmd,
					IS_READ,
					rmd,
					PHOTO_URL,
					rmd,
					DATE_SENT,
					WINK_TYPE,
					STATUS,
					rmd, SOURCE,
					rmd,
					smd,
					BaseColumns._ID,
					smd,
					TO, THREAD,
					FROM,
					LAT,
					LON,
					smd,
					TO,
					smd,
					GENDER,
					smd,
					BODY,
					smd,
					IS_READ,
					smd,
					PHOTO_URL,
					smd,
					DATE_SENT,
					smd,
					WINK_TYPE,
					smd,
					STATUS,
					smd, SOURCE,
					smd));
		}

		/**
		 * Drops the view if it exists (a missing view is ignored) and recreates it from the
		 * current table definitions.
		 */
		static void upgradeView(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop view " + VIEW_NAME);
			} catch (SQLException e) {
			}
			createView(theDb);
		}

	}

	/**
	 * Extends the sent-message columns so the view exposes sent_to, wink_type and status, then
	 * adds the received-side names plus thread, source and the grouped count.
	 */
	public interface ThreadedMessageDaoColumns extends SentMessageDaoColumns {
		public static final String THREAD = "thread";
		public static final String FROM = "sender";
		public static final String LAT = "lat";
		public static final String LON = "lon";
		public static final String SOURCE = "source";
		public static final String MSG_COUNT = "num_msgs";
	}

	/**
	 * Ordered key and value rows of metadata, each with a numeric key id.
	 */
	public static final class MetadataDao implements MetadataDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "metadata";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Leaves out _id; the rows are read as key, key id, value and order.
		 */
		public static final String[] PROJECTION = new String[] {
				KEY,
				KEY_ID,
				VALUE,
				ORDER, };

		/**
		 * Creates the local metadata table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// key_name, key_id and order_id are required while value may be null.
			theDb.execSQL(String.format(
							"create table %s (%s integer primary key autoincrement, %s text not null, %s integer not null, %s text null, %s integer not null);",
							TABLE_NAME,
							BaseColumns._ID,
							KEY,
							KEY_ID,
							VALUE,
							ORDER));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

		/**
		 * Fills only the key, value and order columns; key_id is not among the values it sets.
		 */
		public static ContentValues createContentValues(String key,
				String value,
				int order) {
			ContentValues cv = new ContentValues();
			cv.put(KEY, key);
			cv.put(VALUE, value);
			cv.put(ORDER, order);
			return cv;
		}

	}

	public interface MetadataDaoColumns {
		public static final String KEY = "key_name";
		public static final String KEY_ID = "key_id";
		public static final String VALUE = "value";
		public static final String ORDER = "order_id";
	}

	/**
	 * Holds the login request data and the status and result columns of a login attempt.
	 */
	public static final class LoginDao implements LoginDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "login";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Columns a caller supplies for a login; status and result are read through
		 * PROJECTION_RESULTS instead.
		 */
		public static final String[] PROJECTION = new String[] {
				USERNAME,
				PASSWORD,
				LATITUDE,
				LONGITUDE,
				APPLICATION,
				ISNEWFBMATCHPRESENTUSER,
				FACEBOOK_ID,
				FACEBOOK_TOKEN };
		public static final String[] PROJECTION_RESULTS = new String[] {
				STATUS,
				RESULT };

		/**
		 * Creates the local login table.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Apart from _id, no column here is declared not null, so any field may be absent; the
			// username compares case-insensitively.
			theDb.execSQL(String.format(
							"create table %s (%s integer primary key autoincrement, %s text collate nocase, %s text , %s real, %s real, %s integer, %s text, %s integer,%s integer,%s text,%s text);",
							TABLE_NAME,
							BaseColumns._ID,
							USERNAME,
							PASSWORD,
							LATITUDE,
							LONGITUDE,
							APPLICATION,
							STATUS,
							RESULT,
							ISNEWFBMATCHPRESENTUSER,
							FACEBOOK_ID,
							FACEBOOK_TOKEN));
		}

		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

		/**
		 * Builds the values for a login row from the credentials, position and the fb_id and
		 * fb_token pair.
		 */
		public static ContentValues createContentValues(String user, String pass,
				double lat, double lon, String fb_id, String fb_token, int isNewFBMatchPresentUser) {
			ContentValues contentValues = new ContentValues();
			// A null or empty username is stored as the empty string, so the username key is
			// always present.
			contentValues.put(USERNAME, TextUtils.isEmpty(user) ? "" : user);
			// An empty or null password leaves the key out, so these values do not set the
			// password column at all.
			if (!TextUtils.isEmpty(pass))
				contentValues.put(PASSWORD, pass);
			// The flag is put only when it equals 1; 0 or any other value leaves the key out.
			if(isNewFBMatchPresentUser == 1) contentValues.put(ISNEWFBMATCHPRESENTUSER, isNewFBMatchPresentUser);
			contentValues.put(LATITUDE, lat);
			contentValues.put(LONGITUDE, lon);
			// The app column is always set to 0 by this method.
			contentValues.put(APPLICATION, 0);
			// fb_id and fb_token are put even when null, which stores null in those columns.
			contentValues.put(FACEBOOK_ID, fb_id);
			contentValues.put(FACEBOOK_TOKEN, fb_token);
			return contentValues;
		}
	}

	public interface LoginDaoColumns {
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lon";
		public static final String APPLICATION = "app";
		public static final String STATUS = "status";
		public static final String RESULT = "result";
		public static final String ISNEWFBMATCHPRESENTUSER = "isNewFBMatchPresentUser";
		public static final String FACEBOOK_ID = "fbid";
		public static final String FACEBOOK_TOKEN = "fbtoken";
	}

	/**
	 * Caches photo URLs per user, with a small and a large URL and a primary-photo flag.
	 */
	public static final class ProfilePhotosDao implements ProfilePhotosDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "profile_photos";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Index name for the username column, built the same way as the other index names.
		 */
		protected static final String INDEX_NAME_USERNAME = TABLE_NAME + INDEX_MIDFIX + USERNAME;

		/**
		 * Creates the local profile photos table and its index.
		 * 
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// _id is a plain integer primary key without autoincrement, so SQLite may reuse ids
			// after deletes; isPrimary defaults to 0.
			theDb.execSQL(
					String.format(
							"create table %s (%s integer primary key, %s text collate nocase not null, %s text not null, %s text not null, %s boolean not null default 0, %s integer not null);",
							TABLE_NAME,
							BaseColumns._ID,
							USERNAME,
							URL_SMALL,
							URL_LARGE,
							IS_PRIMARY,
							LAST_FETCHED));
			// Index on username so fetching all photos of one user avoids a full scan.
			theDb.execSQL(String.format("create index %s on %s (%s);", INDEX_NAME_USERNAME, TABLE_NAME, USERNAME));
		}

		/**
		 * No explicit index drop is needed here because SQLite removes a table's indexes when the
		 * table is dropped.
		 */
		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}

		/**
		 * Appends the username as an encoded path segment, giving a URI ending in
		 * "/profile_photos/bob" for "bob".
		 */
		public static Uri createUri(String username) {
			return CONTENT_URI.buildUpon().appendPath(username).build();
		}
		
		/**
		 * Adds the row id as an _id query parameter, for example "bob" and 12 give
		 * ".../profile_photos/bob?_id=12".
		 */
		public static Uri createUpdateUri(String username, int id) {
			return createUri(username).buildUpon().appendQueryParameter(BaseColumns._ID, Integer.toString(id)).build();
		}
	}

	public interface ProfilePhotosDaoColumns {
		public static final String USERNAME = "username";
		public static final String URL_SMALL = "urlOfSmall";
		public static final String URL_LARGE = "urlOfLarge";
		public static final String IS_PRIMARY = "isPrimary";
		public static final String LAST_FETCHED = "lastFetched";
	}

	/**
	 * Cached user profiles, where isStub marks a row holding only part of a profile.
	 */
	public static final class ProfileDao implements ProfileDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "profiles";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * The index is on the name column, though its constant is called INDEX_NAME_USERNAME.
		 */
		protected static final String INDEX_NAME_USERNAME = TABLE_NAME + INDEX_MIDFIX + NAME;

		/**
		 * Creates the local profiles table and its index.
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// Name, sex, interested-in and the fetch time are required; isStub defaults to 0 and
			// every other field may be null.
			theDb.execSQL(
					String.format(
							"create table %s (%s integer primary key autoincrement, %s text collate nocase not null, %s text null, %s integer not null default 0, %s integer not null, %s integer not null, %s text null, %s text null, %s text null, %s text null, %s real null, %s real null, %s integer null, %s text null, %s text null, %s text null, %s text null, %s text null, %s integer not null);",
							TABLE_NAME,
							BaseColumns._ID,
							NAME,
							EMAIL,
							IS_STUB,
							GENDER,
							INTERESTED_IN,
							FACEBOOK_ID,
							COUNTRY,
							REGION,
							CITY,
							LAT,
							LON,
							AGE,
							PHOTO_URL,
							ALL_PHOTOS,
							BIRTH_DATE,
							LAST_ONLINE,
							PROFILE_DATA,
							LAST_FETCHED));
			// Index on the case-insensitive name column to speed up profile lookups by username.
			theDb.execSQL(String.format("create index %s on %s (%s);", INDEX_NAME_USERNAME, TABLE_NAME, NAME));
		}

		/**
		 * Drops and recreates the profiles table, discarding all cached profiles; its index goes
		 * with the table.
		 */
		static void upgradeTable(SQLiteDatabase theDb, int theOldVersion, int theNewVersion) {
			try {
				theDb.execSQL("drop table " + TABLE_NAME);
			} catch (SQLException e) {
			}
			createTable(theDb);
		}
	}

	public interface ProfileDaoColumns {
		public static final String NAME = "name";
		public static final String EMAIL = "email";
		public static final String IS_STUB = "isStub";
		public static final String GENDER = "sex";
		public static final String INTERESTED_IN = "interestedIn";
		public static final String FACEBOOK_ID = "fbid";
		public static final String COUNTRY = "country";
		public static final String REGION = "region";
		public static final String CITY = "city";
		public static final String LAT = "lat";
		public static final String LON = "lon";
		public static final String AGE = "age";
		public static final String PHOTO_URL = "photoUrl";
		public static final String ALL_PHOTOS = "allPhotos";
		public static final String BIRTH_DATE = "birthDate";
		public static final String LAST_ONLINE = "lastOnline";
		public static final String PROFILE_DATA = "profileAnswers";
		public static final String LAST_FETCHED = "lastFetched";
	}

	/**
	 * Temporary key and value store for settings, with a separate URI for search criteria.
	 */
	public static final class SettingsProxyDao implements SettingsProxyDaoColumns, BaseColumns {
		public static final String TABLE_NAME = "tmpSettings";
		public static final Uri CONTENT_URI = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final Uri SEARCH_CRITERIA_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + TABLE_NAME + "/search_criteria");
		public static final String[] PROJECTION = new String[] {
				_ID,
				KEY,
				VALUE };

		/**
		 * Creates the temporary settings table if it does not exist yet.
		 * @param theDb database to create the table in
		 */
		static void createTable(SQLiteDatabase theDb) {
			// A temporary table lives only as long as this database connection; "if not exists"
			// lets createTable be called again without error.
			theDb.execSQL(
					String.format("create temporary table if not exists %s (%s integer primary key autoincrement, %s text, %s text);",
							TABLE_NAME,
							BaseColumns._ID,
							KEY,
							VALUE));
		}

		/**
		 * "if exists" makes this call harmless when the temporary table was never created or is
		 * already gone.
		 */
		static void dropTable(SQLiteDatabase theDb) {
			theDb.execSQL("drop table if exists " + TABLE_NAME);
		}
	}

	public interface SettingsProxyDaoColumns {
		public static final String KEY = "idx";
		public static final String VALUE = "val";
	}

	/**
	 * Command URIs under the provider's base URI; each appends its command name as a single path
	 * segment, and no table is defined for any of them.
	 */
	public static final class FakeDao {
		public static final String CMD_PROFILE_VIEW = "cmdProfileView";
		public static final Uri PROFILE_VIEW_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_PROFILE_VIEW);
		
		public static final String CMD_REFRESH_MSGS = "cmdRefreshAll";
		public static final Uri REFRESH_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_REFRESH_MSGS);
		
		public static final String CMD_UPLOAD_PHOTO = "cmdUploadPhoto";
		public static final Uri PHOTO_UPLOAD_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_UPLOAD_PHOTO);
		
		public static final String CMD_SEND_REPORT = "cmdReportUser";
		public static final Uri REPORT_USER_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_SEND_REPORT);
		
		public static final String CMD_FORGOT = "cmdForgot";
		public static final Uri FORGOT_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_FORGOT);
		
		public static final String CMD_UPDATE_ONLINE = "cmdUpdateLastOnline";
		public static final Uri UPDATE_ONLINE_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_UPDATE_ONLINE);
		
		public static final String CMD_DELETE_ACCOUNT = "cmdByeBye";
		public static final Uri DELETE_ACCOUNT_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_DELETE_ACCOUNT);
		
		public static final String CMD_DB_WIPE = "cmdAllGone";
		public static final Uri DATABASE_WIPE_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_DB_WIPE);
		
		public static final String CMD_REGISTER_GCM = "cmdRegisterGCM";
		public static final Uri REGISTER_GCM_URI  = Uri.parse(SamContent.CONTENT_URI + "/" + CMD_REGISTER_GCM);
	}
}

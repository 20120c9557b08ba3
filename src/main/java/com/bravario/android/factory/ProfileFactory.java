/*
 * Converts user profiles between Profile objects and their stored and wire forms: content-provider
 * cursor rows, ContentValues for writes, server profile JSON and search-result JSON. Each query
 * helper builds a profile Uri, runs it through the ContentResolver, hands the first row to
 * fromCursor and closes the cursor. toContentValues can embed the output of toJSON, which can in
 * turn add a registration token built from generateProfileHashRequest. The photo helpers address
 * single photo rows by profile name and photo id.
 */
package com.bravario.android.factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.PhotoMetadata;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.ProviderHelper;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.util.GsonUtil;
import com.bravario.android.util.HashUtil;
import com.bravario.android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ProfileFactory {



	public static final String TAG = "SAM" + ProfileFactory.class.getSimpleName();

	/**
	 * Row kinds accepted by toAbbrevContentValues; any other value passed there throws
	 * IllegalArgumentException.
	 */
	public static final int
		ABBREV_TYPE_VIEWED_ME_LIST = 1,
		ABBREV_TYPE_NEW_USERS_LIST = 2,
		ABBREV_TYPE_SEARCH_STUB = 3;

	/**
	 * Returns the number of rows the provider reports as deleted for the Uri built from the
	 * profile name and photo id.
	 */
	public static int deletePhoto(Context ctx, String profileName, int photoId) {
		return ctx.getContentResolver().delete(SamContent.ProfilePhotosDao.createUpdateUri(profileName, photoId), null, null);
	}

	/**
	 * Reads the row the cursor is currently on, looking up each column by name, so callers must
	 * position the cursor first; returns null for a null, closed or empty cursor.
	 */
	public static Profile fromCursor(Cursor c) {
		Profile out = null;

		if (c != null && !c.isClosed() && c.getCount() != 0) {

			out = new Profile();

			out.setUsername(c.getString(c.getColumnIndex("name")));

			out.setAge( c.getInt(c.getColumnIndex("age")));

			out.setEmail( c.getString(c.getColumnIndex("email")) );

			out.setIsStub(c.getInt(c.getColumnIndex("isStub")) != 0);

			String photoUrl = c.getString(c.getColumnIndex("photoUrl"));
			// A malformed stored URL is logged and the photo is left unset, so the rest of the row
			// still loads.
			try {if (!TextUtils.isEmpty(photoUrl))
				out.setPhoto(new URL(photoUrl));
			} catch (MalformedURLException e) {Log.e(TAG, "Invalid URL from DB", e);}

			Gson g = new Gson();
			// allPhotos holds a JSON array of strings, the same form that toContentValues writes
			// with Gson.
			List<String> photos =  g.fromJson(c.getString(c.getColumnIndex("allPhotos")), new TypeToken<List<String>>() {}.getType());
			out.setPhotos(photos);

			out.cleanUpPhotoList();

			// birthDate is read only for full profiles; stub rows leave it unset.
			if (!out.isStub())
				out.setBirthDate(c.getString(c.getColumnIndex("birthDate")));

			out.setCity(c.getString(c.getColumnIndex("city")));
			out.setRegion(c.getString(c.getColumnIndex("region")));
			out.setCountry(c.getString(c.getColumnIndex("country")));

			out.setEmail(c.getString(c.getColumnIndex("email")));

			out.setGender(c.getInt(c.getColumnIndex("sex")));

			out.setInterestedIn(c.getInt(c.getColumnIndex("interestedIn")));

			out.setLastOnline(c.getString(c.getColumnIndex("lastOnline")));
			out.setLocation(c.getFloat(c.getColumnIndex("lat")), c.getFloat(c.getColumnIndex("lon")));

			out.setProfileData(c.getString(c.getColumnIndex("profileAnswers")));

		}
		return out;
	}

	/**Converts JSON in the form that is returned by the server directly for profile
	 * information (i.e. not login token) to a Profile object.
	 */
	public static Profile fromJSON(String in) {

		Gson g = new Gson();

		// Gson fills the typed fields, then the profileAnswers segment is copied as raw JSON text
		// because its shape varies.
		Profile out = g.fromJson(in, Profile.class);
		//profileAnswers can be anything, so we cannot parse into a class
		out.setProfileData(new GsonUtil(in).getBaseJsonSegmentAsJsonString("profileAnswers"));

		return out;
	}

	/**
	 * Returns the token inputs in fixed order: username, email, password, the current UTC hour
	 * stamp, then a fixed string. The object must hold all three named properties; a missing one
	 * makes get return null and getAsString then throws.
	 */
	public static String[] generateProfileHashRequest(JsonObject jProfile) {

		// username, email, password, time
		// current time must be in UTC
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-H");
	    // Pattern "H" does not pad the hour, so hour 9 formats as "9" and hour 17 as "17"; fixing
	    // the zone makes every device produce the same stamp for the same moment.
	    sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

		return new String[] {
				jProfile.get("username").getAsString(),
				jProfile.get("email").getAsString(),
				jProfile.get("password").getAsString(),
				sdf.format(new Date()),
				"ew0KCSJyZWdpb24iOiAiIiwNCgkiY2l0eSI6ICIiLA0KCSJjb25maXJtUGFzc3dvcmQiOiAiYWJjMTIzIiwNCgkiY291bnRyeSI6ICJDYW5hZGEiLA0KCSJlbWFpbCI6ICJ0ZW1wQWNjb3VudEBleGFtcGxlLmNvbSIsDQoJInBhc3N3b3JkIjogImFiYzEyMyIsDQoJImludGVyZXN0ZWRJbiI6IDIsDQoJImdlbmRlciI6IDEsDQoJImdwcyI6IFswLDBdLA0KCSJiaXJ0aFllYXIiOiAxOTg0LA0KCSJiaXJ0aE1vbnRoIjogMTAsDQoJImJpcnRoRGF5IjogMTUsDQoJImFnZSI6IDI4LA0KCSJwcm9maWxlQW5zd2VycyI6IHsNCgkJIjEiOiAiIiwNCgkJIjMiOiAiIiwNCgkJIjIxIjogIiIsDQoJCSIzMCI6ICIiLA0KCQkiMjUiOiAiIiwNCgkJIjMxIjogIiIsDQoJCSIyNiI6ICIiLA0KCQkiMjgiOiAiIiwNCgkJIjI3IjogIiIsDQoJCSIyOSI6ICIiLA0KCQkiMzciOiAiIiwNCgkJIjM2IjogWw0KCQkJIkVuZ2xpc2giLA0KCQkJIkZyZW5jaCIsDQoJCQkiTW5hZGFyaW4iDQoJCV0sDQoJCSIzMiI6ICJub24gc21va2VyIiwNCgkJIjM0IjogIm5vbiBkcmlua2VyIiwNCgkJIjM1IjogIiIsDQoJCSI0MCI6ICIiLA0KCQkiNDEiOiAiIiwNCgkJIjQyIjogIm5vIiwNCgkJIjQzIjogIiIsDQoJCSI0NSI6ICJUZXN0eSB0ZXN0IiwNCgkJIjEwIjogIiIsDQoJCSI5IjogIiIsDQoJCSIxNCI6ICIiLA0KCQkiMzgiOiAiIg0KCX0NCn0N"
		};
	}

	/**
	 * Passes profileName as both the viewer and the viewed profile.
	 */
	public static Profile getDiscreetly(Context ctx, String profileName, boolean forceServerLoad, boolean includeStubs) {
		Uri uri = ProviderHelper.createProfileUri(profileName, profileName, forceServerLoad, false, includeStubs);

		Profile out = null;

		Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
		if (c != null) {
			// On an empty cursor moveToFirst finds no row, but fromCursor returns null for a zero
			// count before reading any column.
			c.moveToFirst();
			out = fromCursor(c);
			c.close();
		}

		return out;
	}

	public static Profile getDiscreetlyIfHidden(Context ctx, String viewer, String profileName, boolean forceServerLoad, boolean includeStubs) {
		// Same Uri as getEvidently with the extra query parameter special=fetchDiscreetlyIfHidden
		// added for the provider.
		Uri uri = ProviderHelper.createProfileUri(viewer, profileName, forceServerLoad, false, includeStubs).buildUpon()
				.appendQueryParameter("special", "fetchDiscreetlyIfHidden").build();

		Profile out = null;

		Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			out = fromCursor(c);
			c.close();
		}

		return out;
	}

	/**
	 * Unlike getDiscreetly, the viewer and the viewed profile are separate arguments, passed to
	 * the Uri in that order.
	 */
	public static Profile getEvidently(Context ctx, String viewer, String profileName, boolean forceServerLoad, boolean includeStubs) {
		Uri uri = ProviderHelper.createProfileUri(viewer, profileName, forceServerLoad, false, includeStubs);

		Profile out = null;

		Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			out = fromCursor(c);
			c.close();
		}

		return out;

	}

	public static PhotoMetadata[] getPhotos(Context ctx, String profileName) {
		// Starts as an empty array so a null cursor yields zero photos instead of null.
		PhotoMetadata[] out = new PhotoMetadata[0];

		Cursor c =  ctx.getContentResolver().query(SamContent.ProfilePhotosDao.createUri(profileName), null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			out = PhotoMetadata.fromCursor(c, false);
			c.close();
		}
		return out;

	}

	/**Used for the search response, field names are camel case and require translation
	 */
	public static Profile[] stubsFromSearchResults(String jsonData) {
		Profile[] out;
		Gson g = new Gson();
		 JsonParser jP = new JsonParser();
		// The input must be a JSON array of objects; any other shape makes the casts throw
		// ClassCastException.
		JsonArray jStubs = (JsonArray) jP.parse(jsonData);
		double lat = 0, lon = 0;
		for (JsonElement elem : jStubs) {
			JsonObject jStub = (JsonObject) elem;
			Iterator<Map.Entry<String, JsonElement>> it;

			Map<String, JsonElement> newMap = new HashMap<String,JsonElement>();
			Set<Map.Entry<String, JsonElement>> procPropSet = jStub.entrySet();
			Map.Entry<String, JsonElement> b;
			String key;
			// Removing each entry through the iterator empties the stub as it goes; the renamed
			// pairs are gathered in newMap and added back after the loop, so the object is never
			// added to while it is being iterated.
			it = procPropSet.iterator();
			while (it.hasNext()) {
				b = it.next();
				it.remove();
				//everything on the SAM server is camel case
				key = b.getKey().toLowerCase();
				// serverside, that's the primaryPhoto, but everywhere else, it is photo
				if (key.equals("primaryphoto"))
					key = "photo";
				//separate handling for lat/long
				if (key.equals("latitude")) {
					lat = b.getValue().getAsDouble();
				}
				if (key.equals("longitude")) {
					lon = b.getValue().getAsDouble();
				}

				// Trace: with "latitude": 45.5 ahead of "longitude": -73.6, latitude is copied
				// under "latitude" because lon is still 0; at longitude both values are non-zero,
				// so "gps": [45.5, -73.6] is stored instead of "longitude".
				if (!(key.equals("latitude") || key.equals("longitude")) || (lat == 0 || lon == 0)) {
					newMap.put(key, b.getValue());
				} else {
					JsonArray jLoc = new JsonArray();
					jLoc.add(new JsonPrimitive(lat));
					jLoc.add(new JsonPrimitive(lon));
					newMap.put("gps", jLoc);
				}
			}

			it = newMap.entrySet().iterator();
			while (it.hasNext()) {
				b = it.next();
				jStub.add(b.getKey(), b.getValue());
 			}
		}

		// Gson maps the rewritten objects into Profile instances by their new lower-case keys.
		out = g.fromJson(jStubs, Profile[].class);

		return out;
	}

	/**
	 * Marks the photo as primary for the application's current user and returns the number of rows
	 * the provider reports as updated.
	 */
	public static int setPrimaryPhoto(SAMApplication app, int id) {
		ContentValues cv = new ContentValues();

		cv.put("isPrimary", 1);

		return app.getContentResolver().update(SamContent.ProfilePhotosDao.createUpdateUri(app.getUsername(), id), cv, null, null);
	}

	/**
	 * Builds a partial row: name, sex and photoUrl for every type, then the columns of the chosen
	 * type; photoUrl is left out when there is no photo.
	 */
	public static ContentValues toAbbrevContentValues(Profile in, int type) {
		ContentValues out = new ContentValues();
		out.put("name", in.getUsername());
		out.put("sex", in.getGender());
		if (in.getPhoto() != null)
			out.put("photoUrl", in.getPhoto().toString());
		switch (type) {
			case ABBREV_TYPE_SEARCH_STUB:
				// Only search stubs are flagged isStub and timestamped, so fromCursor skips
				// birthDate when it reads them back.
				out.put("isStub", true);
				out.put("country", in.getCountry());
				out.put("region", in.getRegion());
				out.put("city", in.getCity());
				out.put("age", in.getAge());
				out.put("interestedIn", in.getInterestedIn());
				out.put("lastFetched", System.currentTimeMillis() / 1000);
				break;
			case ABBREV_TYPE_VIEWED_ME_LIST:
				out.put("country", in.getCountry());
				out.put("region", in.getRegion());
				out.put("city", in.getCity());
				break;
			case ABBREV_TYPE_NEW_USERS_LIST:
				out.put("lat", in.getLat());
				out.put("lon", in.getLon());
				out.put("age", in.getAge());
				break;

			default:
				throw new IllegalArgumentException("Invalid type " + type);
		}

		return out;
	}

	public static ContentValues toContentValues(Profile in) {
		// Full row with neither the json column nor a token.
		return toContentValues(in, false, false);
	}

	public static ContentValues toContentValues(Profile in, boolean includeJSON, byte[] image) {
		// Always asks for a token, which takes effect only when includeJSON is true; the fixed
		// columns below are then added on top of the full row.
		ContentValues out = toContentValues(in, includeJSON, true);
		//non moveable fb ones
		out.put("isfacebookreg", true);
		out.put("desc", "");
		out.put("image", image);
		out.put("isPrimary", false);

		return out;
	}

	/**
	 * Writes every stored profile column; lastFetched is in whole seconds, so 1500 ms becomes 1.
	 */
	public static ContentValues toContentValues(Profile in, boolean includeJSON, boolean includeToken) {
		Gson g = new Gson();
		ContentValues out = new ContentValues();

		out.put("name", in.getUsername());
		out.put("email", in.getEmail());
		out.put("sex", in.getGender());
		out.put("isStub", in.isStub());
		out.put("interestedIn", in.getInterestedIn());
		out.put("fbid", in.getFbid());
		out.put("country", in.getCountry());
		out.put("region", in.getRegion());
		out.put("city", in.getCity());

		out.put("lat", in.getLat());
		out.put("lon", in.getLon());

		out.put("age", in.getAge());

		if (in.getPhoto() != null)
			out.put("photoUrl", in.getPhoto().toString());
		else
			out.put("photoUrl", "");

		out.put("allPhotos", g.toJson(in.getPhotos()));

		out.put("birthDate", in.getBirthDate());
		out.put("lastOnline", in.getLastOnline());

		out.put("profileAnswers", in.getProfileData());

		out.put("lastFetched", System.currentTimeMillis() / 1000);

		// The json column is built only on request, so includeToken has an effect only when
		// includeJSON is true.
		if (includeJSON)
			out.put("json", toJSON(in, includeToken));
		return out;
	}

	/**
	 * Serializes the profile with Gson into a tree, optionally adds regToken, strips fields the
	 * server does not take, and puts the raw profileAnswers back in.
	 */
	public static String toJSON(Profile in, boolean addToken) {

		Gson g = new Gson();
		JsonParser jParser = new JsonParser();
		String midway = g.toJson(in);
		JsonObject jProfile = (JsonObject) jParser.parse(midway);
		// get the profileAnswers as is
		JsonElement jProfileAnswers = jParser.parse((in.getProfileData() == null) ? "" : in.getProfileData());

		if (addToken) {
			try {
				// This must run before username is removed below, because
				// generateProfileHashRequest reads username. If hashing throws, the error is
				// logged and reported, and the JSON is returned without regToken.
				jProfile.add("regToken", new JsonPrimitive(HashUtil.hash(generateProfileHashRequest(jProfile), '|')));
			} catch (NoSuchAlgorithmException e) {
				Log.wtf(TAG, "Unknown algorithm", e);
				// IllegalStateException from the tracker is swallowed so that reporting cannot
				// break serialization.
				try { EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false); } catch (IllegalStateException e1) {}
			} catch (UnsupportedEncodingException e) {
				Log.wtf(TAG, "Unknown encoding", e);
				try { EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false); } catch (IllegalStateException e1) {}
			}
		}

		//not required for server, if ever used
		jProfile.remove("username");

		//internal / calculated fields
		jProfile.remove("isStub");
		jProfile.remove("lat");
		jProfile.remove("lon");
		jProfile.remove("photos");

		// not a thing serverside
		jProfile.remove("profileData");
		// put back the original segment read for profile answers
		jProfile.add("profileAnswers",  jProfileAnswers);

		return jProfile.toString();
	}

}

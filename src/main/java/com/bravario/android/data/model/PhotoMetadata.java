package com.bravario.android.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.PhotoUrls;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Model for metadata about a single profile photo.
 */
public class PhotoMetadata {
	
	private static final String TAG = "SAM" + PhotoMetadata.class.getSimpleName();
	
	@SerializedName("ip")
	protected boolean isPrimary = false;
	
	@SerializedName("pid")
	protected int id;
	
	@SerializedName("lurl")
	protected URL largePhotoURL;
	
	@SerializedName("surl")
	protected URL smallPhotoURL;
	
	public PhotoMetadata() {}
	
	/**
	 * Takes the numeric "id" query parameter as the photo id and derives the medium and small
	 * variants from the given URL.
	 */
	public PhotoMetadata(URL photo, boolean isPrimary) {
		// Set before the try so the given URL remains the large photo if parsing fails early.
		largePhotoURL = photo;
		this.isPrimary = isPrimary;
		try {
			Uri photoUri = Uri.parse(largePhotoURL.toString());
			this.id = Integer.parseInt(photoUri.getQueryParameter("id"));
			// The large field holds the MEDIUM size, not the original.
			this.largePhotoURL = PhotoUrls.resizePhotoUrl(photo, PhotoUrls.PhotoSize.MEDIUM);
			this.smallPhotoURL = PhotoUrls.resizePhotoUrl(photo, PhotoUrls.PhotoSize.SMALL);
		} catch (NumberFormatException | NullPointerException | MalformedURLException e) {
			// Fall back to ID -1 and the given URL for the small photo if the URL is null or otherwise incorrectly structured.
			this.id = -1;
			// If only the small resize failed, largePhotoURL keeps the MEDIUM variant already
			// assigned.
			this.smallPhotoURL = photo;
		}
	}
	
	public int getId() { return this.id; }
	public void setId(int id) { this.id = id; }
	
	public boolean isPrimary() { return this.isPrimary; }
	public void setPrimary(boolean isPrimary) { this.isPrimary = isPrimary; }
	
	public URL getLargePhotoURL() { return this.largePhotoURL; }
	public void setLargePhotoURL(URL largePhotoURL) { this.largePhotoURL = largePhotoURL; }
	
	public URL getSmallPhotoURL() { return this.smallPhotoURL; }
	public void setSmallPhotoURL(URL smallPhotoURL) { this.smallPhotoURL = smallPhotoURL; }
	
	public ContentValues toContentValues(String userName) {
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("_id", this.id);
		contentValues.put("username", userName);
		
		// A null URL is stored as the text "null"; fromCursor then fails to build a URL from it
		// and logs a warning, and for the large URL it drops the row.
		if (this.smallPhotoURL != null) contentValues.put("urlOfSmall", this.smallPhotoURL.toString());
		else contentValues.put("urlOfSmall", "null");
		
		if (this.largePhotoURL != null) contentValues.put("urlOfLarge", this.largePhotoURL.toString());
		else contentValues.put("urlOfLarge", "null");
		
		contentValues.put("isPrimary", this.isPrimary ? 1 : 0);
		// Seconds since the epoch, not milliseconds.
		contentValues.put("lastFetched", System.currentTimeMillis() / 1000);
		
		return contentValues;
	}
	
	/**
	 * Takes the large photo URL and determines whether
	 * it is a placeholder photo. It does so by checking the value of the
	 * "id" query parameter in the URL: a negative ID marks a placeholder.
	 * 
	 * A null URL counts as a placeholder; a missing or unparsable
	 * ID does not.
	 *  
	 * @param profilePhotoURL The large URL to the profile photo.
	 * @return Returns true if the URL is null or its image ID is negative;
	 * else returns false.
	 */
	public static boolean isBlankOrPlaceholder(URL profilePhotoURL) {
		if (profilePhotoURL == null) return true;
		
		Uri uri = Uri.parse(profilePhotoURL.toString());
		// Defaults to 0, so a missing or non-numeric id counts as a real photo. Example: id=-1
		// gives true, id=abc gives false.
		int imageId = 0;
		try {
			String sImageId = uri.getQueryParameter("id");
			imageId = Integer.parseInt(sImageId, 10);
		} catch (NumberFormatException | NullPointerException e) {}
		
		return imageId < 0;
	}
	
	public static boolean hasID(String largePhotoUrl, Long id) {
		if (largePhotoUrl == null) {
			return false;
		}
		
		// Matches the id between underscores anywhere in the URL, so 42 matches "..._42_...".
		// Otherwise the "id" query parameter must equal it exactly, so id=420 does not match 42.
		if (largePhotoUrl.contains("_" + id + "_")) {
			return true;
		}
		
		Uri uri = Uri.parse(largePhotoUrl);
		String sId = uri.getQueryParameter("id");
		return sId != null && sId.equals(Long.toString(id));
	}
	
	/**
	 * Needs at least one row, since the loop reads before checking the result of moveToFirst. When
	 * onlyValidOnes is true, rows without a usable large URL or with a placeholder are skipped, so
	 * the array may be empty.
	 */
	public static PhotoMetadata[] fromCursor(Cursor cursor, boolean onlyValidOnes) {
		ArrayList<PhotoMetadata> result = new ArrayList<>();
		
		final int COL_ID = cursor.getColumnIndex("_id");
		final int COL_SMALL_PHOTO = cursor.getColumnIndex("urlOfSmall");
		final int COL_LARGE_PHOTO = cursor.getColumnIndex("urlOfLarge");
		
		final int COL_PRIMARY = cursor.getColumnIndex("isPrimary");
		
		cursor.moveToFirst();
		
		do {
			PhotoMetadata photo = new PhotoMetadata();
			
			photo.setId(cursor.getInt(COL_ID));
			
			try {
				// A bad small URL leaves smallPhotoURL null but does not skip the row.
				photo.setSmallPhotoURL(new URL(cursor.getString(COL_SMALL_PHOTO)));
			} catch (MalformedURLException e) {
				AppLog.logWarning(TAG, "Invalid URL: " + cursor.getString(COL_SMALL_PHOTO), null);
			}
			boolean containsValidLargePhoto = true;
			try {
				photo.setLargePhotoURL(new URL(cursor.getString(COL_LARGE_PHOTO)));
			} catch (MalformedURLException e) {
				AppLog.logWarning(TAG, "Invalid URL: " + cursor.getString(COL_LARGE_PHOTO), null);
				containsValidLargePhoto = false;
			}
			// Skip adding photos that aren't provided in larger size or which are blank placeholders
			boolean isValid = containsValidLargePhoto && !PhotoMetadata.isBlankOrPlaceholder(photo.getLargePhotoURL());
				
			// Only a stored 1 reads as primary.
			photo.setPrimary(cursor.getInt(COL_PRIMARY) == 1);
			if (isValid || !onlyValidOnes)
				result.add(photo);
		} while (cursor.moveToNext());
		
		return result.toArray(new PhotoMetadata[result.size()]);
		
	}
	
	public static PhotoMetadata[] fromJSON(String dataString) {
		// Null input yields null rather than an empty array.
		return new Gson()
			.fromJson(dataString, PhotoMetadata[].class);
	}

}

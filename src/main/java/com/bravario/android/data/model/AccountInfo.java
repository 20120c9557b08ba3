package com.bravario.android.data.model;

import android.content.ContentValues;

import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Model containing the user's account info.
 */
public class AccountInfo {
	
	protected boolean isPremium;
	protected Date isPremiumUntil;

	/**
	 * Construct an object from a JSON string.
	 * @param jsonString The string representation.
	 * @return The AccountInfo, or <b>null</b> if the parameter is null.
	 */
	public static AccountInfo fromJSON(String jsonString) {
		// Dates must match this pattern with a numeric zone offset, such as "+0000", or Gson fails
		// the whole parse.
		if (jsonString == null) return null;
		else return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create().fromJson(jsonString, AccountInfo.class);
	}
	
	/* May be null if isPremium is false. No premium means no expiry date. */
	public Date getIsPremium() { return isPremiumUntil; }
	public boolean isPremium() { return isPremium; }
	
	public ContentValues toCV() {
		ContentValues result = new ContentValues();
		
		// Stores the expiry as epoch milliseconds when premium and 0 otherwise, so 0 means no
		// premium.
		result.put("isPremium", isPremium ? isPremiumUntil.getTime() : 0L);
		
		return result;
	}
}

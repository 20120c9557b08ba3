/*
 * Holds a geocoded place: coordinates, a formatted address, the fetch time, its place types and
 * address components, each component with long and short names and its own types. Both
 * constructors reject null arguments and null array elements, then keep the caller's arrays as
 * given. isUsableForProfile matches the place's types against TYPES_FOR_PROFILE. getCountry,
 * getRegion and getCity return the long name of the first component carrying a given type, or
 * null.
 */
package com.bravario.android.data.model;

import java.util.Date;

public class NamedLocation {
	
	// Location types precise enough to be used for a profile
	public static final String[] TYPES_FOR_PROFILE = new String[] { 
			"street_address",
			"postal_code", 
			"neighborhood", 
			"sublocality",
			"locality" 
	};
	
	public final AddressComponent[] addressComponents;
	public final double lat, lon;
	public final String formattedAddress;
	public final Date fetchTime;
	public final String[] types;

	public NamedLocation(AddressComponent[] addressComponents,
			double lat,
			double lon, String formattedAddress, Date fetchTime, String[] types) {
		super();
		
		// Basic null-checking
		if (addressComponents == null) throw new IllegalArgumentException("addressComponents may not be null");
		else if (formattedAddress == null) throw new IllegalArgumentException("formattedAddress may not be null");
		else if (fetchTime == null) throw new IllegalArgumentException("fetchTime may not be null");
		else if (types == null) throw new IllegalArgumentException("types may not be null");
		// All null checks run before any field is assigned, so a rejected argument never leaves a
		// half-built object; empty arrays pass.
		for (AddressComponent addressComponent: addressComponents)
			if (addressComponent == null) throw new IllegalArgumentException("addressComponents may not be null");
		for (String type: types)
			if (type == null) throw new IllegalArgumentException("types may not be null");
		
		// Set fields
		this.addressComponents = addressComponents; // FIXME Should make copy rather than just reference
		this.lat = lat;
		this.lon = lon;
		this.formattedAddress = formattedAddress;
		this.fetchTime = fetchTime;	
		this.types = types; // FIXME Should make copy rather than just reference
	}
	
	/**
	 * Returns on the first match. For example, types {"political", "locality"} match on
	 * "locality", while {"country"} or an empty array yields false.
	 */
	public boolean isUsableForProfile() {
		for (String type: types)
			for (String profileLocType: TYPES_FOR_PROFILE)
				if (profileLocType.equals(type))
					return true;
		
		return false;
	}
	
	public static class AddressComponent {
		
		public final String longName;
		public final String shortName;
		public final String[] types;
		
		public AddressComponent(String longName, String shortName, String[] types) {
			super();
			// Basic null-checking
			if (longName == null) throw new IllegalArgumentException("longName may not be null");
			else if (shortName == null) throw new IllegalArgumentException("shortName may not be null");
			else if (types == null) throw new IllegalArgumentException("types may not be null");
			for (String type: types)
				if (type == null) throw new IllegalArgumentException("types may not be null");
			
			this.longName = longName;
			this.shortName = shortName;
			this.types = types;
		}
	}
	
	/**
	 * When several components carry "country", their order in addressComponents decides which long
	 * name is returned.
	 */
	public String getCountry() {
		for (AddressComponent addressComponent: addressComponents)
			for (String type: addressComponent.types)
				if (type.equals("country"))
					return addressComponent.longName;
		
		return null;
	}
	
	public String getRegion() {
		for (AddressComponent addressComponent: addressComponents)
			for (String type: addressComponent.types)
				if (type.equals("administrative_area_level_1"))
					return addressComponent.longName;
		
		return null;
	}
	
	/**
	 * Checks "locality" only, so a place whose components lack that type returns null here even if
	 * it has a sublocality.
	 */
	public String getCity() {
		for (AddressComponent addressComponent: addressComponents)
			for (String type: addressComponent.types)
				if (type.equals("locality"))
					return addressComponent.longName;
		
		return null;
	}
	
	@Override
	public String toString() {
		return formattedAddress;
	}
	
}

package com.bravario.android.data.model;

import java.net.URL;
import java.util.List;

/**
 * Model containing a set of ByChance match results.
 */
public class ByChanceMatchResults {
	
	protected int TotalUsers;
	/**
	 * getMatches hands out this list itself rather than a copy, and it stays null unless
	 * populated.
	 */
	protected List<ByChanceUser> UserList;
	
	/**
	 * Retrieve the current set of ByChance matches, which have been loaded into memory.
	 * @return Returns a list of ByChanceUser objects representing each match.
	 */
	public List<ByChanceUser> getMatches() { return this.UserList; }
	
	/**
	 * Model representing a ByChance match user, containing name, age, photo URL, location, and "last online" time.
	 */
	public class ByChanceUser {
		
		protected String username, age, updated;
		protected URL photoUrl;
		protected Double longitude, latitude;
		protected int counter;
		
		public String getUsername() { return this.username; };
		public String getAge() { return this.age; };
		public URL getPhoto() { return this.photoUrl; };
		public Double getLatitude() { return this.latitude; };
		public Double getLongitude() { return this.longitude; };
		/**
		 * The last online time is passed on as the raw string, unparsed.
		 */
		public String getLastOnline() { return this.updated; };
		public int getCounter() { return this.counter; };
		
	}	
}

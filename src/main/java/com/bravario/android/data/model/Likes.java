/*
 * Holds four lists of LikeItem entries, each pairing a username with a photo URL, plus a badge
 * count. The setters store the caller's list reference as given and the getters return that same
 * reference, so changes made through either side are shared.
 */
package com.bravario.android.data.model;

import java.net.URL;
import java.util.List;

/**
 * Model containing the user's lists of likes.
 */
public class Likes {
	
	/**
	 * No initializer, so each list stays null until it is set or filled by deserialization.
	 */
	protected List<LikeItem> likesyou;
	protected List<LikeItem> youlikes;
	protected List<LikeItem> youdislikes;
	protected List<LikeItem> mutuallikes;
	protected int badge;
	
	public List<LikeItem> getLikesyou() { return this.likesyou; }
	public void setLikesyou(List<LikeItem> likesyou) { this.likesyou = likesyou; }
	
	public List<LikeItem> getYoulikes() { return this.youlikes; }
	public void setYoulikes(List<LikeItem> youlikes) { this.youlikes = youlikes; }

	public List<LikeItem> getYoudislikes() { return this.youdislikes; }
	public void setYoudislikes(List<LikeItem> youdislikes) { this.youdislikes = youdislikes; }

	public List<LikeItem> getMutuallikes() { return this.mutuallikes; }
	public void setMutuallikes(List<LikeItem> mutuallikes) { this.mutuallikes = mutuallikes; }
	
	/**
	 * Non-static inner class, so a LikeItem can only be constructed through an enclosing Likes
	 * instance.
	 */
	public class LikeItem {
		
		protected String username;
		protected URL photo;
		
		public String getUsername() { return this.username; }
		public void setUsername(String username) { this.username = username; }

		public URL getPhoto() { return this.photo; }
		public void setPhoto(URL photo) { this.photo = photo; }
		
	}

}

/*
 * Holds one shared array of 25 profile field keys, written in lowercase with underscores. Two of
 * the keys contain an apostrophe and one ends in three dots, so code that matches against them
 * must use these exact strings.
 */
package com.bravario.android;

/**
 * The array is public and not final in content, so any caller can change its elements.
 */
public class ProfileMetadata {
	
	/**
	 * The profile fields, in this order.
	 */
	public static final String[] fields = {
		"height",
		"body_type",
		"marital_status", 		
		"sexuality",
		"eyes",
		"hair",
		"ethnicity",
		"body_piercings",
		"tattoos",
		"star_sign",
		"what_i'm_interested_in_finding",
		"nationality",
		"languages_spoken",
		"smoking",
		"drinking",
		"fitness",
		"religion",
		"education",
		"have_children",
		"want_children",
		"headline_message",
		"about_me",
		"my_idea_of_a_fun_date",
		"skype_id",
		"what_i'm_doing_with_my_life..."
	};

}

/*
 * Declares two public string constants holding dotted property key names.
 */
package com.bravario.android.roboguice;

public class NamedMapping {
	static final public String SAM_REST_URL = "rest.url";
	static final public String MAP_APIKEY = "map.apikey";
}

package com.bravario.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
 * Reads values from app.properties.
 */
public class AppPropertiesUtil {
	/**
	 * Reloads app.properties on every call. Returns null when the key is absent.
	 */
	public static String getProperties(String key) throws IOException{
		//Call for the file to read
		Properties properties = new Properties();
		// If the resource is not found, the stream is null and load throws, not this method
		// returning null.
		try (InputStream in = getInputStream("app.properties")) {
			properties.load(in);
		}
		//Get appropriate properties value
		String propertyValue = properties.getProperty(key);
		
		return propertyValue;
	}
	
	//get the given properties file as an input stream.
	private static InputStream getInputStream(String propertyfile){
		// Resolved from the class-loader root, not from this package.
		ClassLoader loader = AppPropertiesUtil.class.getClassLoader();
		return loader.getResourceAsStream(propertyfile);
	}
	
}

/*
 * Configures Guice by reading project.properties from the classpath and binding each entry as a
 * named string constant. configure calls bindProperties, which calls loadProperties and hands the
 * result to Names.bindProperties. A missing resource yields empty properties and so no bindings.
 * Any exception is logged, printed and, when the tracker is available, reported to analytics
 * instead of failing the module.
 */
package com.bravario.android.roboguice;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.bravario.android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class SAMModule extends AbstractModule {

	static final protected String PROJECT_PROPERTIES = "project.properties";

	@Override
	protected void configure() {
		bindProperties();      
	}

	/**
	 * Bind all the properties.
	 */
	protected void bindProperties() {
	    try {
	    	Properties properties = loadProperties(PROJECT_PROPERTIES);
			Names.bindProperties(binder(), properties);
	    }
	    catch (Exception e) {
	        Log.wtf("SAM", "Roboguice module couldn't read properties -- Looks like we're on our own now!", e);
	        e.printStackTrace();
	        try { EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false); }
	        catch (IllegalStateException ex) {} // tracker not available; just don't send the exception info.
	    }
	}
	
	/**
	 * Loads the properties from properties mapFile.
	 *
	 * @return the loaded properties.
	 */
	protected Properties loadProperties(String mapFile) throws Exception {
		
		Properties mapProperties = new Properties();
		
	    // Resources are resolved through the class loader that loaded Guice's AbstractModule, not
	    // this class's own loader.
	    final ClassLoader loader = AbstractModule.class.getClassLoader();
	    
	    URL url = loader.getResource(mapFile);
	    // A null URL means the resource is absent; the empty Properties is then returned and
	    // nothing is bound.
	    if (null != url) {
	        InputStream is = url.openStream();
	        try {
	            mapProperties.load(is);
	        } finally {
	            // Closing in finally releases the stream even when load throws, and the exception
	            // still reaches bindProperties.
	            is.close();
	        }
	    }
	    
	    return mapProperties;
	    
	}
	
}

package com.dalvinia.plugin.wpicore;

import com.aldelix.util.Debug;
import com.dalvinia.util.TranslationHelper;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * This class is used to get the absolute URL to locale-specific resource
 * file in Eclipse.  The given resource is assumed to be under the wpicore
 * plugin directory.
 */
public class EclipseTranslationHelper {
	
	/**
	 * Returns the URL representing either a locale-specific or non-locale
	 * specific resource file, trying in turn each candidate filename that
	 * TranslationHelper calculates for the given resource.
	 *  
	 * @param resouce_filename e.g. myrsrc.dat
	 * @return the URL or null if not found
	 */
	public static URL getLocaleSpecificResourceURL(String resouce_filename) {
		
		// Candidates are tried in list order and the first one found wins, so the order
		// TranslationHelper returns decides which locale is preferred.
		List filenames = TranslationHelper.calculateLocaleSpecificFilenames(resouce_filename);
		
		Bundle bundle = Platform.getBundle("com.dalvinia.wpicore");
		URL url = null;
				
		for (Iterator iter = filenames.iterator(); iter.hasNext();) {
			String filename = (String) iter.next();
			Path path = new Path(filename);

			try {
				// find returns null for a missing entry; resolve turns the bundle URL into a local
				// URL and may throw IOException.
				url = Platform.find(bundle, path);
				if (url != null) {
					url = Platform.resolve(url);
					return url;
				}
            } catch (IOException e) {
                // could not resolve this candidate; try the next one
            }
		}
		
		// Reached when the list is empty or when no candidate exists or resolves.
		Debug.log.out("EclipseTranslationHelper.getLocaleSpecificResourceURL() - unable to resolve resource: " + resouce_filename);
		
		return null;		
	}

}

package com.bravario.android.util;

import android.net.Uri;

import com.bravario.android.data.model.PhotoMetadata;
import com.bravario.android.data.model.Profile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoUrls {
	private static final String TAG = PhotoUrls.class.getSimpleName();
	/** The image server; the system property com.bravario.android.photohost points it elsewhere. */
	private static final Uri PHOTO_HOST = Uri.parse(System.getProperty("com.bravario.android.photohost", "http://www.photohost.example"));

	/**
	 * Matches photo file names of the form photoface_&lt;id&gt;_&lt;n&gt;_&lt;n&gt;.&lt;ext&gt;,
	 * capturing the photo id.
	 */
	protected static final Pattern	photoFacePattern	= Pattern.compile("photoface_([0-9]+)_[0-9]+_[0-9]+\\..+", Pattern.CASE_INSENSITIVE);

	/**
	 * Constants defining a number of desired sizes for photo URLs.
	 *
	 * Be aware that the dimensions we use for these sizes might not be intuitive. Do not assume
	 * that the SMALL photo size is in fact a very small photo.
	 *
	 */
	public static final class PhotoSize {
		protected PhotoSize() {}

		public static final int	MEDIUM	= 1;
		public static final int	SMALL	= 2;
		public static final int	FULL	= 3;

		/**
		 * Returns all the photo sizes.
		 */
		public static int[] values() {
			// Returns a copy, so callers cannot change VALUES.
			return VALUES.clone();
		}

		private static final int[] VALUES = { MEDIUM, SMALL, FULL };
	}

	private static URL buildUrlFromUri(Uri uri, String id, String width, String height) throws MalformedURLException {
		return buildUrl(uri.getScheme(), uri.getHost(), uri.getPath(), id, width, height);
	}
	private static URL buildUrl(String scheme, String host, String path, String id, String width, String height)
			throws MalformedURLException {

		// These parameters are appended for the web server only. Any path containing "Mobile" gets
		// none.
		String userAgentParams = "&diskCache=1&findFace=1";
		if (path == null) {
			// default to web server
			path = "/Image.ashx";
		} else if (path.contains("Mobile")) {
			// from mobile server
			userAgentParams = "";
		}
		return new URL(String.format("%1$s://%2$s%6$s?id=%3$s&width=%4$s&height=%5$s", scheme, host, id, width, height, path) + userAgentParams);
	}

	/**
	 * Builds a URL for a photo with the specified ID and size on the image server.
	 *
	 * @param id		The photo id.
	 * @param size		The desired photo size.
	 * @return			New URL to a photo with the specified ID and size.
	 *
	 * @throws MalformedURLException
	 *
	 */
	public static URL getPhotoUrl(String id, int size) throws MalformedURLException {
		final String sizeParameter = getSizeParameter(size);
		return buildUrl(PHOTO_HOST.getScheme(), PHOTO_HOST.getEncodedAuthority(), null, id, sizeParameter, sizeParameter);
	}

	private static String getSizeParameter(int size) {
		// Be aware that this switch may assign weird dimensions to these CDN sized photos. 'SMALL' might be 450x450.
		String sizeParameter;
		// Width and height always receive the same value, and an unknown size falls back to 2000.
		switch (size) {
		case PhotoSize.MEDIUM:
			sizeParameter = "2000";
			break;
		case PhotoSize.SMALL:
			sizeParameter = "450";
			break;
		case PhotoSize.FULL:
			sizeParameter = "125";
			break;
		default:
			// just in case something is off ;)
			sizeParameter = "2000";
			break;
		}
		return sizeParameter;
	}

	/**
	 * Returns a URL scaled to the requested size, so long as it points to our image server and
	 * either has a width parameter or a file name matching {@link #photoFacePattern}. Other
	 * URLs are returned unchanged.
	 *
	 * @param original	The old URL to a photo in a supported format.
	 * @param size		The desired photo size.
	 * @return			A URL that is identical to the old URL except with an updated size parameter.
	 * @throws MalformedURLException 
	 */
	public static URL resizePhotoUrl(URL original, int size) throws MalformedURLException {
		String thisURL = original.toString();
		// If it isn't on our image host then don't mess with it because some of our other images
		//  are hosted elsewhere.
		if (!thisURL.contains("photohost.example")) {
			return original;
		}

		Uri uri = Uri.parse(thisURL);
		String sizeParameter = getSizeParameter(size);

		if (uri.getQueryParameter("width") != null) {
			String id = uri.getQueryParameter("id");
			// Only the id is carried over, so other query parameters are dropped. The extra
			// parameters are recomputed from the path.
			return buildUrlFromUri(uri, id, sizeParameter, sizeParameter);
		} else if (uri.getLastPathSegment() != null) {
			Matcher matcher = photoFacePattern.matcher(uri.getLastPathSegment() );
			if (matcher.matches()) {
				// For example, the file name photoface_123_1_2.jpg gives id 123.
				String id = matcher.group(1);
				return buildUrlFromUri(uri, id, sizeParameter, sizeParameter);
			} else {
				return original;
			}
		} else {
			return original;
		}
	}

	/**
	 * Drops the first gallery photo when its id equals the primary photo's id. Only index 0 is
	 * compared.
	 */
	public static void removeDuplicatePrimaryPhoto(Profile profile){

		// Runs first so that getFullPhoto is read after modifyPrimaryPhotoQuality.
		profile.modifyPrimaryPhotoQuality();
		List<URL> photos = profile.getPhotos();

		if(photos != null){
			int numPhotos = photos.size();
			if(numPhotos > 0){
				URL primary = profile.getFullPhoto();
				PhotoMetadata primaryMetadata = new PhotoMetadata(primary, true);
				PhotoMetadata otherMetadata = new PhotoMetadata(photos.get(0), false);

				if(primaryMetadata.getId() == otherMetadata.getId())
				{
					photos.remove(0);
					profile.setPhotosWithURLs(photos);
				}
			}
		}


	}
}

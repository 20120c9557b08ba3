/*
 * Measures, samples, packs and loads images. readImageInfo measures an image through a
 * ContentResolver, picks a full-load sample size by comparing the image's sides to 2048, and
 * builds an icon about 256 pixels across. serializeImageInfo turns the resulting ImageInfo into
 * bytes, and deserializeBitmap turns those bytes back into a bitmap decoded at the stored sample
 * size. Every stream decode goes through decodeSampled, which retries with larger sample sizes
 * when memory runs out. downloadBitmap fetches over HTTP with paced retries, and the remaining
 * helpers build dated camera paths, encode JPEG and read the screen size.
 */
package com.bravario.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.bravario.android.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class ImageHelper 
{
	private static final String tag = "SAM"+ImageHelper.class.getSimpleName();

	protected static final boolean useSmallRaster = false;
	protected static final boolean preMarshmallow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	/**
	 * compressToJpeg encodes with this format, so changing it changes what that method's bytes
	 * contain.
	 */
	protected static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;


	/**
	 * Thrown by decodeSampled when memory runs out past sample size 16, or when the stream cannot
	 * be rewound for a retry.
	 */
	public final static class ImageDecodeException
	extends Exception
	{
		public ImageDecodeException() {
		}

		public ImageDecodeException(Throwable cause) {
			super(cause);
		}
	}



	/**
	 * Serializable record of an image: the sample size for a full load, the width and height set
	 * by readImageInfo, and the URI kept as a string. uri and bitmap are transient, so a
	 * deserialized copy has no icon, and getUri rebuilds the Uri from uriString.
	 */
	public final static class ImageInfo
	implements Serializable
	{
		protected int sampleSize;
		protected int width;
		protected int height;
		protected String uriString;
		protected transient Uri uri;
		protected transient Bitmap bitmap;

		public ImageInfo(final Uri uri, final int ss, final int w, final int h, final Bitmap b)
		{
			if (uri == null) {
				throw new IllegalArgumentException("sourceURI is null.");
			}
			height = h;
			sampleSize = ss;
			this.uri = uri;
			uriString = uri.toString();
			width = w;
			bitmap = b;
		}

		public final int getSampleSize() {
			return sampleSize;
		}

		public final Uri getUri() {
			if (uri == null) {
				uri = Uri.parse(uriString);
			}
			return uri;
		}

		public final Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		public final String toString()
		{
			// For example, a 4000 by 3000 image with sample size 2 prints as 4000x3000/2@ followed
			// by the URI.
			return "" + width + "x" + height + "/" + sampleSize + "@"
					+ getUri().toString();
		}
	}

	private static void closeQuietly(final InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Nothing more can be done
			}
		}
	}

	/**
	 * Only the directories are created, never the file itself, and the result of mkdirs is
	 * ignored.
	 */
	private static void ensureParentDirectory(final File file) {
		final File parentDir = file.getParentFile();
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
	}

	/**
	 * Names the file IMG_ plus the local date and time down to the second under DCIM/Camera in
	 * external storage, so two calls within the same second return the same name.
	 */
	public static Uri createCameraImageUri() {
		Calendar calendar = Calendar.getInstance();
		// Calendar months count from zero, hence the +1, and %02d pads each field, so month 3
		// becomes 03 and minute 7 becomes 07.
		final String fileName = "IMG_" + calendar.get(Calendar.YEAR) 
				+ String.format("%02d", (calendar.get(Calendar.MONTH) + 1))
				+ String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
				+ "_" + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
				+ String.format("%02d", calendar.get(Calendar.MINUTE))
				+ String.format("%02d", calendar.get(Calendar.SECOND)) 
				+ ".jpg";
		final String returnPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		final File file = new File(returnPath + "/DCIM/Camera/" + fileName);
		ensureParentDirectory(file);
		return Uri.fromFile(file);
	}
	
	public static File createCameraImageFile() {
		Calendar calendar = Calendar.getInstance();
		final String fileName = "IMG_" + calendar.get(Calendar.YEAR) 
				+ String.format("%02d", (calendar.get(Calendar.MONTH) + 1))
				+ String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
				+ "_" + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
				+ String.format("%02d", calendar.get(Calendar.MINUTE))
				+ String.format("%02d", calendar.get(Calendar.SECOND)) 
				+ ".jpg";
		final String returnPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		final File file = new File(returnPath + "/DCIM/Camera/" + fileName);
		ensureParentDirectory(file);
		return file;
	}
	
	/**
	 * Only a try that gets no response code at all (the code stays -1) is retried, after a
	 * one-second pause. An HTTP error, a failed decode or a success ends the loop at once. retries
	 * is decremented before each check, so 3 allows three attempts and 0 or less still makes one.
	 * The method returns null on every failure.
	 */
	public static Bitmap downloadBitmap(final URL url, int retries)
	{
		InputStream stream = null;
		Bitmap bitmap = null;
		do {
			--retries;
			HttpURLConnection connection = null;
			int responseCode = -1;
			try {
				connection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				AppLog.logError(tag, "Failed to open HttpConnection for " + url.getPath(), e);
			}
			if (connection != null) {
				try {
					responseCode = connection.getResponseCode();
				} catch (IOException e) {
					AppLog.logError(tag, "Failed to get response code for " + connection.getURL(), e);
				}
				if (HttpURLConnection.HTTP_OK == responseCode) {
					try {
						stream = connection.getInputStream();
					} catch (IOException e) {
						AppLog.logError(tag, "Failed to open InputStream for " + connection.getURL(), e);
					}
					if (stream != null) {
						bitmap = null;
						try {
							// Sample size 1 decodes at full resolution unless decodeSampled has to
							// step up after running out of memory.
							bitmap = decodeSampled(stream, 1);
						}
						catch (ImageDecodeException ide) {
							AppLog.logError(tag, "Giving up on decoding " + connection.getURL(), ide);
						} finally {
							closeQuietly(stream);
						}
					}
				} else {
					if (-1 != responseCode) {
						if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
							AppLog.logDebug(tag, "Image not found: "+url.toString(), null);
						} else {
							AppLog.logError(tag,"Unexpected response code "+responseCode+" for "+connection.getURL(), null);
						}
					}
				}
				connection.disconnect();
			}
			if ((bitmap != null) || (responseCode != -1) || (retries <= 0)) {
				break;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ie) {
				// An interrupt stops the retries, and the method returns null, because a decoded
				// bitmap would already have ended the loop.
				AppLog.logWarning(tag, "Download interrupted: "+url.getPath(), ie);
				break;
			}
			AppLog.logDebug(tag, "Retrying download of " + url.getPath()	+ url.getQuery(), null);
		} while (true);
		return bitmap;
	}

	/**
	 * Every failure is logged according to its kind and yields null, and the stream is closed on
	 * every path, including when openInputStream itself fails.
	 */
	private static Bitmap loadBitmap(final Uri sourceURI, final ContentResolver resolver, int sampleSize)
	{
		InputStream stream = null;
		try {
			stream = resolver.openInputStream(sourceURI);
			return decodeSampled(stream, sampleSize);
		} catch (ImageDecodeException ide) {
			AppLog.logWarning(tag, "Giving up on loading bitmap " + sourceURI.toString(), ide);
		} catch (FileNotFoundException fnfe) {
			AppLog.logWtf(tag, "Image ceased to exist!", fnfe);
		} catch (SecurityException se) {
			AppLog.logError(tag, "Not allowed to read image!", se);
		} catch (Exception e) {
			AppLog.logError(tag, "Can't load image!", e);
		} finally {
			closeQuietly(stream);
		}
		return null;
	}

	/**
	 * On OutOfMemoryError the sample size doubles and decoding is tried again from the stream's
	 * first byte. From 1 the tries run 1, 2, 4, 8, 16, 32, and an out-of-memory failure at 32
	 * throws. A null return means BitmapFactory could not decode the data.
	 */
	private static Bitmap decodeSampled(final InputStream source, final int inSampleSize)
	throws ImageDecodeException
	{
		// Marked at the start, so that a retry reads the image again from its first byte.
		final InputStream stream = new BufferedInputStream(source);
		// With an unlimited read limit, reset works however far BitmapFactory read before it
		// failed; in exchange, the buffer keeps every byte read so far in memory.
		stream.mark(Integer.MAX_VALUE);
		int sampleSize = inSampleSize;
		do {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = sampleSize;
			// RGB_565 stores two bytes per pixel and keeps no alpha channel.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				opt.inPreferQualityOverSpeed = true;
			} catch (NoSuchFieldError nsfe) {
				// Field missing on old platforms
			}
			try {
				return BitmapFactory.decodeStream(stream, null, opt);
			} catch (java.lang.OutOfMemoryError err) {
				if (sampleSize > 16) {
					throw new ImageDecodeException(err);
				}
				sampleSize *= 2;
				try {
					stream.reset();
				} catch (IOException ioe) {
					throw new ImageDecodeException(ioe);
				}
			}
		} while (true);
	}


	/**
	 * Reverses serializeImageInfo, so the URI stored in the ImageInfo must still be readable
	 * through the resolver. An I/O or class-lookup failure while reading yields null, as does a
	 * failed load.
	 */
	public static Bitmap deserializeBitmap(final byte[] startPath, final ContentResolver resolver)
	{
		ObjectInputStream stream = null;
		ImageInfo info;
		try {
			stream = new ObjectInputStream(new ByteArrayInputStream(startPath));
			info = (ImageInfo) stream.readObject();
			stream.close();
		} catch (ClassNotFoundException cnfe) {
			AppLog.logWtf(tag, "Class went AWOL?", cnfe);
			return null;
		} catch (IOException ioe) {
			AppLog.logError(tag, "Error de-serializing metadata", ioe);
			return null;
		}
		return loadBitmap(info.getUri(), resolver, info.getSampleSize());
	}

	/**
	 * A first pass reads only the bounds, without decoding pixels. When preview is given, its size
	 * replaces the measured size stored in the ImageInfo and the icon is scaled from it. The
	 * preview is then recycled, so the caller must not use it afterwards.
	 */
	public static ImageInfo readImageInfo(final Uri sourceURI,
			final ContentResolver resolver, 
			final Bitmap preview)
	{
		// First round is just to determine the size
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		InputStream boundsStream = null;
		try {
			boundsStream = resolver.openInputStream(sourceURI);
			BitmapFactory.decodeStream(boundsStream,
					null, opt);
		} catch (IOException ie) {
			AppLog.logError(tag, "Can't get image metadata!", ie);
			return null;
		} finally {
			closeQuietly(boundsStream);
		}

		// Sample size is side/2048 + 1, and the larger result of the two sides is kept. For
		// example, a 4000-pixel height gives 4000/2048 + 1 = 2, while sides of 2048 or less leave
		// it at 1.
		int finalSampleSize = 1;
		if (opt.outHeight > 2048) {
			finalSampleSize = (opt.outHeight / 2048) + 1;
		}
		if (opt.outWidth > 2048) {
			int sampleSize = (opt.outWidth / 2048) + 1;
			if (sampleSize > finalSampleSize) {
				finalSampleSize = sampleSize;
			}
		}

		// From here on, the stored size and the icon sample come from the preview, but
		// finalSampleSize still reflects the source image.
		if (null != preview) {
			opt.outHeight = preview.getHeight();
			opt.outWidth = preview.getWidth();
		}

		// Sample size for the icon
		int fixedSample = 1;
		// The same rule with 256: a 1000-pixel side gives 1000/256 + 1 = 4.
		if (opt.outHeight > 256) {
			fixedSample = (opt.outHeight / 256) + 1;
		}
		if (opt.outWidth > 256) {
			int sampleSize = (opt.outWidth / 256) + 1;
			if (sampleSize > fixedSample) {
				fixedSample = sampleSize;
			}
		}

		Bitmap icon;
		if (null == preview) {
			icon = loadBitmap(sourceURI, resolver, fixedSample);
		} else {
			final float previewWidth = preview.getWidth();
			final float previewHeight = preview.getHeight();
			// Fits the preview inside 256 by 256 and keeps its aspect ratio. A 1024 by 512 preview
			// gives min(0.25, 0.5) = 0.25, so the icon is 256 by 128; smaller previews are scaled
			// up.
			final float scale = Math.min(256.0F / previewWidth, 256.0F / previewHeight);
			icon = Bitmap.createScaledBitmap(preview, (int) (previewWidth * scale),
		            (int) (previewHeight * scale), true);
			preview.recycle();
		}
		
		final ImageInfo info = new ImageInfo(sourceURI, finalSampleSize,
				opt.outWidth, opt.outHeight, icon);
		AppLog.logDebug(tag, "Image is " + info.toString(), null);
		return info;
	}
	


	public static Bitmap loadLauncherIcon(final Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ic_launcher_sam, null);
	}


	public static Point getScreenSize(final Context context)
	{
		final Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final Point point = new Point();
		display.getSize(point);
		return point;
	}

	public static byte[] compressToJpeg(final Bitmap image)
	{
		final ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
		image.compress(compressFormat, 90, jpegStream);
		return jpegStream.toByteArray();
	}

	/**
	 * Transient fields are skipped, so the bytes carry only the sample size, dimensions and URI
	 * string, which is all deserializeBitmap needs.
	 */
	public static byte[] serializeImageInfo(final ImageInfo info)
	throws IOException
	{
		final ByteArrayOutputStream metaStream = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(metaStream);
		out.writeObject(info);
		out.close();
		return metaStream.toByteArray();
	}
}

/*
 * Loads, downloads, scales and serializes bitmaps while keeping decode memory in check. Every
 * image read ends in the InputStream form of getBitmapSafely, which decodes in RGB_565 and, on
 * OutOfMemoryError, rewinds the stream and retries with a doubled sample size. The Uri, download
 * and serialized-metadata paths all reach that method. getBitmapMetadata first reads only an
 * image's bounds, picks a sample size that brings each side below 2048 and builds a thumbnail
 * within 256. serializeMetadata and deserializeMetadata turn that record into bytes, so
 * getBitmapSafely(byte[], ...) can later reload the full image. All members are static and no
 * mutable state is shared.
 */
package com.bravario.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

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
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class ImageUtil
{
	/**
	 * Java serialization writes only the non-transient fields, so a deserialized copy has the URI
	 * string but a null Uri and a null thumbnail.
	 */
	public static class BitmapMetadata implements Serializable
	{
		protected int height;
		protected int sampleSize;
		/**
		 * Kept as a string because the Uri field is transient; getSourceURI rebuilds the Uri from
		 * it.
		 */
		protected String sourceURIString;
		protected int width;

		protected transient Uri sourceURI;
		protected transient Bitmap thumbnail;

		/**
		 * A null URI is rejected because toString and any later reload depend on it.
		 */
		public BitmapMetadata(Uri sourceURI, int sampleSize, int width, int height, Bitmap thumbnail)
		{
			if(sourceURI == null)
			{
				throw new IllegalArgumentException("sourceURI is null.");
			}

			this.height = height;
			this.sampleSize = sampleSize;
			this.sourceURI = sourceURI;
			this.sourceURIString = sourceURI.toString();
			this.width = width;
			this.thumbnail = thumbnail;
		}

		public int getSampleSize()
		{
			return sampleSize;
		}

		public int getHeight()
		{
			return height;
		}

		/**
		 * After deserialization sourceURI is null, so the first call parses the stored string and
		 * caches the result.
		 */
		public Uri getSourceURI()
		{
			if(sourceURI == null)
			{
				this.sourceURI = Uri.parse(this.sourceURIString);
			}

			return sourceURI;
		}

		public int getWidth()
		{
			return width;
		}

		public Bitmap getThumbnail()
		{
			return thumbnail;
		}

		@Override
		public String toString()
		{
			return width + "x" + height + "/" + this.sampleSize + "@" + getSourceURI().toString();
		}
	}

	/**
	 * Thrown by the stream decoder when even the largest sample size runs out of memory, or when
	 * the stream cannot be rewound for a retry.
	 */
	public static class BitmapTooLargeException extends Exception
	{
		public BitmapTooLargeException()
		{
			super();
		}

		public BitmapTooLargeException(String detailMessage)
		{
			super(detailMessage);
		}

		public BitmapTooLargeException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}

		public BitmapTooLargeException(Throwable throwable)
		{
			super(throwable);
		}
	}
	
	/**
	 * Longest side allowed for a full decode; getBitmapMetadata derives the full-image sample size
	 * from it.
	 */
	protected static final int BITMAP_DIMENSION_LIMIT = 2048;
	
	private static final int PHOTO_QUALITY = 90;
	
	/**
	 * An OutOfMemoryError becomes final only once sampleSize is above this, so starting from 1 the
	 * sizes 1, 2, 4, 8, 16 and 32 are tried.
	 */
	protected static final int SAMPLE_REDUCTION_LIMIT = 16;
	
	protected static final int THUMBNAIL_DIMENSION_LIMIT = 256;
	private static final String TAG = "SAM" + ImageUtil.class.getSimpleName();
	private static final Bitmap.CompressFormat PHOTO_COMPRESSION = Bitmap.CompressFormat.JPEG;

	/**
	 * Reverse of serializeMetadata; the transient Uri and thumbnail come back null.
	 */
	public static BitmapMetadata deserializeMetadata(byte[] data) throws ClassNotFoundException,
	        StreamCorruptedException, IOException
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		BitmapMetadata metadata = (BitmapMetadata) ois.readObject();
		ois.close();
		return metadata;
	}

	protected static void ensureFilePathExists(File file)
	{
		File parentFile = file.getParentFile();

		if(!parentFile.exists())
		{
			parentFile.mkdirs();
		}
	}
	
	/**
	 * attemptsLeft counts tries including this one. A retry happens after one second only when no
	 * response code was obtained; HTTP errors and decode failures are not retried. Returns null on
	 * failure.
	 */
	public static Bitmap downloadBitmap(Context ctx, URL url, int attemptsLeft)
	{
		Bitmap bitmap = null;
		InputStream is = null;
		HttpURLConnection connection = null;
		// -1 stays only if the connection could not be opened or gave no response code, which is
		// the single case that triggers a retry.
		int responseCode = -1;

		// Decremented first, so a value of 1 means exactly one try.
		attemptsLeft -= 1;
		
		// The tracker is given a context before any sendException call below.
		EasyTracker.getInstance().setContext(ctx);
		
		try
		{
			connection = (HttpURLConnection) url.openConnection();
		}
		catch(IOException e)
		{
			Log.e(TAG, "Failed to open HttpConnection for " + url.getPath(), e);
			EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
		}

		if(connection != null)
		{
			try
			{
				responseCode = connection.getResponseCode();
			}
			catch(IOException e)
			{
				Log.e(TAG, "Failed to get response code for " + connection.getURL(), e);
				EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
			}

			if(HttpURLConnection.HTTP_OK == responseCode)
			{
				try
				{
					is = connection.getInputStream();
				}
				catch(IOException e)
				{
					Log.e(TAG, "Failed to open InputStream for " + connection.getURL(), e);
					EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
				}
				
				if(is != null)
				{
					try
					{
						// Starts at full size; the helper halves resolution on each
						// OutOfMemoryError.
						bitmap = getBitmapSafely(is, 1);
					}
					catch(BitmapTooLargeException e)
					{
						Log.e(TAG, "Giving up on decoding " + connection.getURL(), e);
						EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
					}
				}
			}
			else if(responseCode != -1)
			{
				if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
				{
					Log.d(TAG, "Image not found: " + url.toString());
				}
				else
				{
					Log.e(TAG, "Unexpected response code " + responseCode + " for " + connection.getURL());
				}
			}
		}

		// Stream and connection are released before any sleep or retry, so a waiting retry holds
		// neither.
		if(is != null)
		{
			try
			{
				is.close();
			}
			catch(IOException e)
			{
				Log.w(TAG, "Failed to close InputStream for " + url.getPath(), e);
			}
		}

		if(connection != null)
		{
			connection.disconnect();
		}

		// Example: attemptsLeft 3 with the network down gives tries at 2, 1 and 0 remaining, and
		// the third stops.
		if(bitmap == null && responseCode == -1 && attemptsLeft > 0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				Log.w(TAG, "Download interrupted: " + url.getPath(), e);
				// An interrupt ends the retries and returns null.
				return bitmap;
			}

			Log.d(TAG, "Retrying download of " + url.getPath() + url.getQuery());
			bitmap = downloadBitmap(ctx, url, attemptsLeft);
		}

		return bitmap;
	}
	
	/**
	 * Builds IMG_ plus the local date and time as yyyyMMdd_HHmmss with a .jpg suffix under
	 * DCIM/Camera on external storage. Calendar months are zero-based, hence the +1. Only the
	 * directories are created, not the file, and two calls in the same second yield the same Uri.
	 */
	public static Uri generateGalleryUri()
	{
		Calendar now = Calendar.getInstance();
		String zeroPadFormat = "%02d";
		String filename = "IMG_" + now.get(Calendar.YEAR) + String.format(zeroPadFormat, (now.get(Calendar.MONTH) + 1))
		        + String.format(zeroPadFormat, now.get(Calendar.DATE)) + "_"
		        + String.format(zeroPadFormat, now.get(Calendar.HOUR_OF_DAY))
		        + String.format(zeroPadFormat, now.get(Calendar.MINUTE))
		        + String.format(zeroPadFormat, now.get(Calendar.SECOND)) + ".jpg";
		String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(basePath + "/DCIM/Camera/" + filename);
		ImageUtil.ensureFilePathExists(file);
		return Uri.fromFile(file);
	}

	/**
	 * Returns null instead of throwing on any failure; the finally block closes the stream even
	 * when decoding throws.
	 */
	public static Bitmap getBitmapSafely(Uri imageDataUri, ContentResolver cr, int sampleSize)
	{
		try
		{
			InputStream is = cr.openInputStream(imageDataUri);
			try
			{
				return getBitmapSafely(is, sampleSize);
			}
			finally
			{
				if(is != null)
				{
					is.close();
				}
			}
		}
		catch(BitmapTooLargeException e)
		{
			Log.w(TAG, "Giving up on loading bitmap " + imageDataUri.toString(), e);
		}
		catch(FileNotFoundException e)
		{
			Log.wtf(TAG, "Image ceased to exist!", e);
		}
		catch(IOException e)
		{
			Log.e(TAG, "Can't load image!", e);
		}
		return null;
	}

	/**
	 * Decodes at the given sample size. On OutOfMemoryError it rewinds to the mark and recurses
	 * with twice the sample size until the limit is passed.
	 */
	public static Bitmap getBitmapSafely(InputStream inputStream, int sampleSize) throws BitmapTooLargeException
	{
		// Marked at the start, so that a retry reads the image again from its first byte.
		if(!inputStream.markSupported())
		{
			inputStream = new BufferedInputStream(inputStream);
		}
		inputStream.mark(Integer.MAX_VALUE);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// RGB_565 uses two bytes per pixel and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		try
		{
			// On runtimes without this field, the NoSuchFieldError below is caught and decoding
			// goes on without it.
			options.inPreferQualityOverSpeed = true;
		}
		catch(java.lang.NoSuchFieldError e)
		{
			// Ignore, field missing on older platforms
		}

		Bitmap bitmap;

		try
		{
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		}
		catch(OutOfMemoryError e)
		{
			// Example: an error at 16 passes this check and retries at 32; an error at 32 throws.
			if(sampleSize > SAMPLE_REDUCTION_LIMIT)
			{
				throw new BitmapTooLargeException(e);
			}

			try
			{
				// Returns to the mark set at the start; if the buffered data no longer covers it,
				// the IOException ends the attempts.
				inputStream.reset();
			}
			catch(IOException ioe)
			{
				throw new BitmapTooLargeException(ioe);
			}
			bitmap = getBitmapSafely(inputStream, sampleSize * 2);
		}

		return bitmap;
	}

	/**
	 * Reloads the full image that serialized metadata points to, at its recorded sample size; null
	 * if deserialization or loading fails.
	 */
	public static Bitmap getBitmapSafely(byte[] serializedMetadata, ContentResolver cr)
	{
		Bitmap bitmap = null;
		BitmapMetadata metadata;

		try
		{
			metadata = ImageUtil.deserializeMetadata(serializedMetadata);
		}
		catch(ClassNotFoundException e)
		{
			Log.wtf(TAG, "Class went AWOL?", e);
			return bitmap;
		}
		catch(IOException e)
		{
			Log.e(TAG, "Error de-serializing metadata", e);
			return bitmap;
		}

		bitmap = ImageUtil.getBitmapSafely(metadata.getSourceURI(), cr, metadata.getSampleSize());
		return bitmap;
	}

	public static BitmapMetadata getBitmapMetadata(Uri imageDataUri, ContentResolver cr, Bitmap thumbnail)
	{
		BitmapMetadata bm = null;
		int sampleSize = 1;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;

		try
		{
			InputStream is = cr.openInputStream(imageDataUri);
			try
			{
				BitmapFactory.decodeStream(is, null, options);
			}
			finally
			{
				if(is != null)
				{
					is.close();
				}
			}
		}
		catch(IOException e)
		{
			Log.e(TAG, "Can't get image metadata!", e);
			// Null when the source cannot be opened or read.
			return bm;
		}

		if(options.outHeight > BITMAP_DIMENSION_LIMIT)
		{
			// Example: 5000 pixels tall gives 5000/2048 = 2, plus 1 = 3, for a decoded height of
			// about 1666.
			sampleSize = (options.outHeight / BITMAP_DIMENSION_LIMIT) + 1;
		}

		// The larger of the height and width sample sizes is kept, so both sides fit.
		if(options.outWidth > BITMAP_DIMENSION_LIMIT)
		{
			int wSampleSize = (options.outWidth / BITMAP_DIMENSION_LIMIT) + 1;
			if(wSampleSize > sampleSize)
			{
				sampleSize = wSampleSize;
			}
		}

		
		// From here outWidth and outHeight hold the thumbnail's size, and those are the dimensions
		// recorded in the metadata.
		if(thumbnail != null)
		{
			// If we have a thumbnail to scale down, we'll want its sizing data
			options.outWidth = thumbnail.getWidth();
			options.outHeight = thumbnail.getHeight();
		}
		
		int thumbSampleSize = 1;
		
		// Example: 1000 pixels gives 1000/256 = 3, plus 1 = 4, for 250 pixels.
		if(options.outHeight > THUMBNAIL_DIMENSION_LIMIT)
		{
			thumbSampleSize = (options.outHeight / THUMBNAIL_DIMENSION_LIMIT) + 1;
		}

		if(options.outWidth > THUMBNAIL_DIMENSION_LIMIT)
		{
			int wThumbSampleSize = (options.outWidth / THUMBNAIL_DIMENSION_LIMIT) + 1;
			if(wThumbSampleSize > thumbSampleSize)
			{
				thumbSampleSize = wThumbSampleSize;
			}
		}

		Bitmap newThumbnail;
		
		if(thumbnail == null)
		{
			// With no thumbnail given, the source is decoded again at the thumbnail sample size;
			// this may yield null.
			newThumbnail = ImageUtil.getBitmapSafely(imageDataUri, cr, thumbSampleSize);
		}
		else
		{
			// The caller's thumbnail is recycled right after scaling, so the caller must not use
			// it afterwards.
			newThumbnail = ImageUtil.scaleBitmap(thumbnail, THUMBNAIL_DIMENSION_LIMIT,
			        THUMBNAIL_DIMENSION_LIMIT);
			thumbnail.recycle();
		}

		bm = new BitmapMetadata(imageDataUri, sampleSize, options.outWidth, options.outHeight,
		        newThumbnail);

		Log.d(TAG, "Image is " + bm.toString());

		return bm;
	}

	/**
	 * Where Display.getSize is missing, the NoSuchMethodError falls back to the deprecated width
	 * and height getters.
	 */
	public static Point getScreenDimensions(Context ctx)
	{
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point dimensions;

		try
		{
			// Not available on older platforms
			dimensions = new Point();
			display.getSize(dimensions);
		}
		catch(NoSuchMethodError e)
		{
			//noinspection deprecation
			dimensions = new Point(display.getWidth(), display.getHeight());
		}

		return dimensions;
	}

	/**
	 * Scales by the smaller of the two ratios, keeping the aspect ratio and also enlarging small
	 * images. Example: 1024x512 into 256x256 gives 0.25, so 256x128; fractions are truncated.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, final int maxWidth, final int maxHeight)
	{
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		float scale = Math.min(((float) maxWidth / bitmapWidth), ((float) maxHeight / bitmapHeight));

		int scaledWidth = (int) (bitmapWidth * scale);
		int scaledHeight = (int) (bitmapHeight * scale);

		Bitmap decoded = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

		return decoded;
	}

	/**
	 * JPEG at quality 90, so any alpha is lost.
	 */
	public static byte[] serializeBitmapCompressed(Bitmap bitmap) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(PHOTO_COMPRESSION, PHOTO_QUALITY, baos);
		return baos.toByteArray();
	}

	/**
	 * Counterpart of deserializeMetadata; only the non-transient fields are written.
	 */
	public static byte[] serializeMetadata(BitmapMetadata metadata) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(baos);
		out.writeObject(metadata);
		out.close();
		return baos.toByteArray();
	}
}

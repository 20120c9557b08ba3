package com.bravario.android.data.model;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Simple data class used to couple image data with a name and description as needed when uploading/editing/creating user photos.
 */
public class PhotoData {
	public static final Bitmap.CompressFormat PHOTO_COMPRESSION = Bitmap.CompressFormat.JPEG;
	/**
	 * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
	 */
	public static final int PHOTO_QUALITY = 90; 
	
	protected String name, desc, data;
	protected Boolean isPrimary;	// Null when not specified.
	/**
	 * Transient, so it is left out when the object is serialized; encodeData moves its content
	 * into data as Base64.
	 */
	protected transient byte[] compressedData;
	
	/**
	 * Construct a PhotoData object from a bitmap and metadata used for photo add/edit operations. <b>Not</b> designed for thread safety.<br />
	 */
	public PhotoData(String name, String desc, Bitmap data, boolean isPrimary) {
		// The bitmap is compressed right away and must not be null.
		this.setCompressedData(data);
		
		this.name = name;
		this.desc = desc;
		this.isPrimary = isPrimary;
	}
	
	public PhotoData(String name, String desc, byte[] data, boolean isPrimary) {
		this.setCompressedData(data);
		
		this.name = name;
		this.desc = desc;
		this.isPrimary = isPrimary;
	}
	
	/**
	 * Construct a PhotoData object from compressed image data for photo add operations. <b>Not</b> designed for thread safety.
	 */
	public PhotoData(byte[] data) {
		this.setCompressedData(data);
		
		this.isPrimary = null;
	}
	
	/**
	 * Runs at most once: after data is set, later calls do nothing. It clears compressedData, so
	 * getData has no bytes to encode afterwards.
	 */
	public void encodeData() {
		if (this.data == null) {
			this.data = getData();
			this.compressedData = null;
		}
	}
	
	public byte[] getCompressedData() {
		return this.compressedData;
	}
	
	public void setCompressedData(byte[] data) {
		this.compressedData = data;
	}
	
	public void setCompressedData(Bitmap data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		data.compress(PhotoData.PHOTO_COMPRESSION, PHOTO_QUALITY, baos);
		this.compressedData = baos.toByteArray();
	}
	
	/** (Re)converts the data from its compressed byte[] representation to Base64 encoding. It does not clear the compressed data.*/
	public String getData() {
		// NO_WRAP keeps the Base64 on one line without line breaks.
		return Base64.encodeToString(this.compressedData, Base64.NO_WRAP);
	}
	public String getName() { return this.name; }
	public void setName(String name) { this.name = name; }
	
	public String getDesc() { return this.desc; }
	public void setDesc(String desc) { this.desc = desc; }
	
	public Boolean getPrimary() { return this.isPrimary; }
	public void setPrimary(Boolean isPrimary) { this.isPrimary = isPrimary; }
}

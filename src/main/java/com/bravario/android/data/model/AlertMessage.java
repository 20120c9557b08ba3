package com.bravario.android.data.model;

/**
 * Model used to store "alert" messages inside "conversations".
 */
public class AlertMessage extends Message {
	
	// No special functionality needed here. It's just used to explicitly distinguish alert messages from regular messages.

}

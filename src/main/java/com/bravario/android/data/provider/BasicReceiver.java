package com.bravario.android.data.provider;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that hands every reply from QueryService to one listener, on the thread of the
 * Handler it was made with.
 */
public class BasicReceiver extends ResultReceiver {

	/**
	 * Gets the replies; a reply that arrives while none is set is dropped.
	 */
	private ResultListener listener;

	public BasicReceiver(Handler handler) {
		super(handler);
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (listener != null) {
			listener.onReceiveResult(resultCode, resultData);
		}
	}

	public interface ResultListener {
		void onReceiveResult(int resultCode, Bundle resultData);
	}
}

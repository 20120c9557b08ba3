package com.bravario.android.network;

import com.bravario.android.SAMApplication;
import com.bravario.android.util.AppHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This interceptor will be called with every network cal and add following information
 * with the request<br>
 * "Content-Type", "application/json;charset=utf-8"<br>
 * "Accept", "application/json"<br>
 * "User-Agent", "SAM"<br>
 * "appVersionCode",appVersionCode
 * @see {@link Interceptor}
 */
public final class AppVersionInterceptor implements Interceptor {

	/**
	 * Static, so the lookup is shared by every instance and stays cached once it succeeds.
	 */
	private static Integer appVersionCode;

	@Override
	public final Response intercept(final Interceptor.Chain chain) throws IOException {

		// A null result leaves this null, so the lookup is retried on the next request and "-1" is
		// sent in the meantime.
		if (appVersionCode == null) {
			appVersionCode = AppHelper.getAppVersionCode(SAMApplication.getAppContext());
		}

		Request.Builder builder = chain.request()
				.newBuilder()
				.header("Content-Type", "application/json;charset=utf-8")
				.header("Accept", "application/json")
				.header("User-Agent", "SAM")
				.header("appVersionCode", String.valueOf((appVersionCode != null ? appVersionCode : -1)));

		return chain.proceed(builder.build());
	}
}

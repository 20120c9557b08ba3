package com.bravario.android.network;

import com.bravario.android.SAMApplication;
import com.bravario.android.util.AppHelper;

import java.io.IOException;

import okhttp3.s;
import okhttp3.x;
import okhttp3.z;

/**
 * This interceptor will be called with every network cal and add following information
 * with the request<br>
 * "Content-Type", "application/json;charset=utf-8"<br>
 * "Accept", "application/json"<br>
 * "User-Agent", "SAM"<br>
 * "appVersionCode",appVersionCode
 * @see {@link s}
 */
public final class AppVersionInterceptor implements s {

	/**
	 * Static, so the lookup is shared by every instance and stays cached once it succeeds.
	 */
	private static Integer appVersionCode;

	@Override
	public final z a(final s.a_2 chain) throws IOException {

		// A null result leaves this null, so the lookup is retried on the next request and "-1" is
		// sent in the meantime.
		if (appVersionCode == null) {
			appVersionCode = AppHelper.getAppVersionCode(SAMApplication.getAppContext());
		}

		x.a_2 builder = chain.a()
				.a()
				.a("Content-Type", "application/json;charset=utf-8")
				.a("Accept", "application/json")
				.a("User-Agent", "SAM")
				.a("appVersionCode", String.valueOf((appVersionCode != null ? appVersionCode : -1)));

		return chain.a(builder.a());
	}
}

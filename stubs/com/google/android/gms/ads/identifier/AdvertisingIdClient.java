/*
 * Stand-in for Google Play services' advertising-ID client, an ad service not served here.
 * It has only the members AdIdTask calls, is compiled for the build and left out of the jar;
 * an app that embeds the SDK brings the real one. The ID is a random UUID, one per process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

	private static final String ID = UUID.randomUUID().toString();

	private AdvertisingIdClient() {
	}

	/**
	 * Ignores the context and, unlike Play services, which throws on the main thread, allows calls
	 * from any thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		return new Info(ID);
	}

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}

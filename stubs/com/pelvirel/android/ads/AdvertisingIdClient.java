/*
 * Stand-in for the advertising-id service, which can't be had here: it answers that no id is
 * available, so callers take their other sources.
 */
package com.pelvirel.android.ads;

import android.content.Context;

public class AdvertisingIdClient {

	public static class AdvertisingIdInfo {
		public String getId() {
			return null;
		}
	}

	public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
		return new AdvertisingIdInfo();
	}
}

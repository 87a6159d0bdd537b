/*
 * Wraps LocationManager so that one listener at a time gets updates on the main looper, from a
 * named provider or from every enabled one, with a timeout posted on the same looper.
 * stopRequesting cancels both the timeout and the updates, and each new request calls it first.
 * The class also picks the newest last known fix across enabled providers and checks how old a fix
 * is.
 */
package com.pelvirel.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Requests locations for a listener on the main looper; when the timeout passes first, the
 * listener hears onStatusChanged(provider, -1, null).
 */
public class LocationHelper {

	public static final String ANY_PROVIDER = "any_provider";

	private LocationManager locationManager_;
	private LocationListener listener_;
	private Handler handler_ = new Handler(Looper.getMainLooper());
	private Runnable timeout_;

	public LocationHelper(Context context) {
		locationManager_ = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * "any_provider" asks every enabled provider. Returns false when nothing could be requested.
	 */
	public boolean requestLocation(final String provider, long minTimeMs, float minDistance, final LocationListener listener, boolean singleUpdate, int timeoutSeconds) {
		// Clears any earlier timeout and listener before registering the new one, so a second
		// request replaces the first instead of adding to it.
		stopRequesting();
		List<String> providers = new ArrayList<String>();
		if (locationManager_ != null) {
			for (String p : ANY_PROVIDER.equals(provider) ? locationManager_.getProviders(true) : Collections.singletonList(provider)) {
				try {
					if (locationManager_.isProviderEnabled(p)) {
						if (singleUpdate) {
							locationManager_.requestSingleUpdate(p, listener, Looper.getMainLooper());
						} else {
							locationManager_.requestLocationUpdates(p, minTimeMs, minDistance, listener, Looper.getMainLooper());
						}
						// A provider counts only if it was enabled and accepted the request; one
						// whose call throws is skipped.
						providers.add(p);
					}
				} catch (Exception e) {
				}
			}
		}
		if (providers.isEmpty()) {
			return false;
		}
		// listener_ is set only when some provider took the request, which also means
		// locationManager_ is non-null, so removeUpdates in stopRequesting always has a manager to
		// call.
		listener_ = listener;
		timeout_ = new Runnable() {
			@Override
			public void run() {
				// The timeout does not remove the updates itself; the listener has to call
				// stopRequesting to end them.
				timeout_ = null;
				listener.onStatusChanged(provider, -1, null);
			}
		};
		// Multiplying by 1000L does the arithmetic in long, so a 10-second timeout is posted after
		// 10000 ms.
		handler_.postDelayed(timeout_, timeoutSeconds * 1000L);
		return true;
	}

	public void stopRequesting() {
		if (timeout_ != null) {
			handler_.removeCallbacks(timeout_);
			timeout_ = null;
		}
		if (listener_ != null) {
			try {
				locationManager_.removeUpdates(listener_);
			} catch (Exception e) {
			}
			listener_ = null;
		}
	}

	/**
	 * The newest last known location of all providers, or null.
	 */
	public Location getLastKnownLocation() {
		Location best = null;
		if (locationManager_ != null) {
			for (String p : locationManager_.getProviders(true)) {
				try {
					Location l = locationManager_.getLastKnownLocation(p);
					// Only a strictly newer fix wins, so when two times are equal the provider
					// listed first is kept.
					if (l != null && (best == null || l.getTime() > best.getTime())) {
						best = l;
					}
				} catch (Exception e) {
				}
			}
		}
		return best;
	}

	public static boolean isLocationNew(Location location, int expiredSeconds) {
		// The age check is inclusive and in milliseconds: with expiredSeconds 60, a fix taken
		// exactly 60000 ms ago still counts as new, and a null location never does.
		return (location != null && (System.currentTimeMillis() - location.getTime()) <= expiredSeconds * 1000L);
	}
}

/*
 * Asks every enabled provider for a single update with a ten-second timeout. The task finishes
 * once, through finish, on whichever comes first: the first fix, the timeout, or a request that
 * could not be made.
 */
package com.pelvirel.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.pelvirel.android.util.MEKTask;

/**
 * Finishes with the first location any provider gives, or with the last known one (maybe null)
 * when none comes within the timeout or none can be requested.
 */
public class LocationTask extends MEKTask implements LocationListener {

	private static final int TIMEOUT_SECONDS = 10;

	private LocationHelper helper_;
	private Location location_;
	/**
	 * Guards finish, since several providers and the timeout can each call back after the first
	 * result has arrived.
	 */
	private boolean finished_;

	public LocationTask(int id, Context context) {
		super(id, MODE.LISTENER);
		helper_ = new LocationHelper(context);
	}

	public Location getLocation() {
		return location_;
	}

	@Override
	protected void executeTask() {
		if (!helper_.requestLocation(LocationHelper.ANY_PROVIDER, 0, 0, this, true, TIMEOUT_SECONDS)) {
			finish(helper_.getLastKnownLocation());
		}
	}

	private void finish(Location location) {
		if (!finished_) {
			finished_ = true;
			location_ = location;
			// Stops the other providers and the timeout before reporting, so no later callback
			// reaches this listener.
			helper_.stopRequesting();
			postFinishTask();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		finish(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only the helper's timeout sends -1; any other status report is ignored.
		if (status == -1) {
			finish(helper_.getLastKnownLocation());
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

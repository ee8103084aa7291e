package com.dalsatro.remotecamera.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dalsatro.remotecamera.b.AppLog;

/**
 * While recording locations is on, listens to the GPS and network providers, keeps the newest
 * location and reports the state: -1 off, 0 searching, 1 located by network, 2 located by GPS.
 */
public class LocationTracker implements LocationListener {
	/**
	 * Both providers are registered; one that refuses is logged and skipped.
	 */
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final LocationManager manager;
	private StateListener listener;
	private boolean recording;
	private Location current;

	public LocationTracker(Context context, StateListener listener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener;
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	/** True when a provider is switched on. */
	public boolean isLocationAvailable() {
		for (String provider : PROVIDERS) {
			if (manager.isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}

	public void recordLocation(boolean record) {
		// A repeated call with the same value does nothing, so providers are never registered
		// twice.
		if (record == recording) {
			return;
		}
		recording = record;
		// A location from an earlier session is dropped on every switch.
		current = null;
		if (record) {
			for (String provider : PROVIDERS) {
				try {
					// At most one update a second, no minimum distance, delivered on the main
					// thread.
					manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
				} catch (SecurityException | IllegalArgumentException e) {
					AppLog.warning("LocationTracker", "provider " + provider + " unavailable: " + e);
				}
			}
			// Searching until the first fix arrives.
			notifyState(0);
		} else {
			manager.removeUpdates(this);
			notifyState(-1);
		}
	}

	/** The newest location while recording, else null. */
	public Location getCurrentLocation() {
		return recording ? current : null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// A network fix does not replace a GPS fix until it is newer by more than a minute.
		if (current != null && LocationManager.GPS_PROVIDER.equals(current.getProvider())
				&& !LocationManager.GPS_PROVIDER.equals(location.getProvider())
				&& location.getTime() - current.getTime() < 60000) {
			return;
		}
		current = location;
		// State 2 for a GPS fix, 1 for any other provider.
		notifyState(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 2 : 1);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only losing the provider of the kept location resets to searching; losing the other one
		// changes nothing.
		if (current != null && provider.equals(current.getProvider())) {
			current = null;
			notifyState(0);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void notifyState(int state) {
		if (listener != null) {
			listener.onLocationStateChanged(state);
		}
	}

	public interface StateListener {
		void onLocationStateChanged(int state);
	}
}

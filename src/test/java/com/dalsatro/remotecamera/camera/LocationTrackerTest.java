/*
 * Checks that the location tracker reports availability from the enabled providers. It must keep a
 * fix only while recording is on, dropping its current location and ignoring new fixes once
 * recording is turned off.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

	/**
	 * Builds a fix at a fixed point for the given provider and time, so the test can see which fix
	 * was kept.
	 */
	private static Location fix(String provider, long time) {
		Location location = new Location(provider);
		location.setLatitude(35.0);
		location.setLongitude(139.0);
		location.setTime(time);
		return location;
	}

	@Test
	public void locationsAreKeptOnlyWhileRecordingIsOn() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, no location can be available.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		List<Integer> states = new ArrayList<>();
		LocationTracker tracker = new LocationTracker(context, states::add);
		assertFalse(tracker.isLocationAvailable());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(tracker.isLocationAvailable());

		// Recording must be on before a simulated fix is taken up, and idling the looper delivers
		// it.
		tracker.recordLocation(true);
		Location gps = fix(LocationManager.GPS_PROVIDER, 1000);
		shadowOf(manager).simulateLocation(gps);
		ShadowLooper.idleMainLooper();
		assertEquals(35.0, tracker.getCurrentLocation().getLatitude(), 0);
		assertEquals(LocationManager.GPS_PROVIDER, tracker.getCurrentLocation().getProvider());

		// Turning recording off clears the current location right away, and the later fix stays
		// ignored.
		tracker.recordLocation(false);
		assertNull(tracker.getCurrentLocation());
		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 2000));
		ShadowLooper.idleMainLooper();
		assertNull(tracker.getCurrentLocation());
		// The states the tracker reported to its listener, in the order they came.
		assertEquals(List.of(0, 2, -1), states);
	}
}

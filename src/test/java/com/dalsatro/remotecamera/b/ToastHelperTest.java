/*
 * Checks that ToastHelper reuses one Toast: a later call returns the same instance and changes
 * only its text.
 */
package com.dalsatro.remotecamera.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {

	@Test
	public void aLaterMessageReplacesTheTextOfTheSharedToast() {
		Toast first = ToastHelper.showToast(RuntimeEnvironment.getApplication(), "first", Toast.LENGTH_LONG);
		first.show();
		Toast second = ToastHelper.showToast(RuntimeEnvironment.getApplication(), "second", Toast.LENGTH_SHORT);
		second.show();
		// The duration stays LENGTH_LONG from the first call; the second call's LENGTH_SHORT is
		// not applied to the shared toast.
		assertSame(first, second);
		assertEquals("second", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, second.getDuration());
	}
}

/*
 * Checks that PlusOneButtonCreator, with no remote creator to load under Robolectric, falls back
 * to a local Button labelled "+1".
 */
package com.dalsatro.remotecamera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.plus.a.PlusOneButtonCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlusOneButtonCreatorTest {

	@Test
	public void withoutARemoteCreatorTheLocalButtonIsReturned() {
		View view = PlusOneButtonCreator.create(RuntimeEnvironment.getApplication(), 2, 1,
				"https://play.google.com/store/apps/details?id=com.dalsatro.remotecamera", 0);
		// The cast itself fails if any other view type comes back.
		assertEquals("+1", ((Button) view).getText().toString());
	}
}

/*
 * Tests BitmapLruCache through a subclass whose load records each requested id and returns null
 * for ids starting with "missing".
 */
package com.dalsatro.remotecamera.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapLruCacheTest {

	private final List<String> loads = new ArrayList<>();

	// 10x10 ARGB bitmaps weigh 400 bytes each: the budget holds two.
	private final BitmapLruCache<String> cache = new BitmapLruCache<String>(800) {
		@Override
		protected Bitmap load(String id) {
			loads.add(id);
			return id.startsWith("missing") ? null : Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}
	};

	@Test
	public void aMissLoadsOnceAndTheByteBudgetEvictsTheOldest() {
		// Trace: a loads and the repeat hits; b fills the 800-byte budget; c pushes it to 1200,
		// evicting a, the least recently used; so a loads again.
		Bitmap a = cache.get("a");
		assertSame(a, cache.get("a"));
		cache.get("b");
		cache.get("c");
		cache.get("a");
		assertEquals(List.of("a", "b", "c", "a"), loads);
	}

	@Test
	public void aFailedLoadIsTriedAgain() {
		// A null load is not kept, so the second get calls load again.
		assertNull(cache.get("missing"));
		assertNull(cache.get("missing"));
		assertEquals(2, loads.size());
	}
}

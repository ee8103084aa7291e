/*
 * Tests the focus manager end to end. A touch on a 1000 by 1000 preview becomes a focus area and a
 * larger metering area in camera coordinates. The indicator switches from focusing to focused, the
 * listener hears its calls in order, and a delayed reset clears the areas and the indicator.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.ui.FocusIndicatorView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FocusManagerTest {
	private final List<String> calls = new ArrayList<>();

	/**
	 * Returns the resource id the indicator's background drawable was made from, or 0 when no
	 * background is set. This lets the test tell which focus state is shown.
	 */
	private static int indicator(FocusIndicatorView view) {
		return view.getBackground() == null ? 0
				: ((ShadowDrawable) Shadow.extract(view.getBackground())).getCreatedFromResId();
	}

	@Test
	public void aTouchFocusesThereShowsTheStatesAndResetsAfterItsTime() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Parameters from a shadowed camera, set to auto focus with one focus area and one
		// metering area allowed.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
		shadow.setSupportedFocusModes("auto");
		shadow.setMaxNumFocusAreas(1);
		shadow.setMaxNumMeteringAreas(1);

		RelativeLayout preview = new RelativeLayout(activity);
		RelativeLayout focusView = new RelativeLayout(activity);
		FocusIndicatorView indicator = new FocusIndicatorView(activity, null);
		indicator.setId(R.id.focus_indicator);
		focusView.addView(indicator);
		preview.addView(focusView, new RelativeLayout.LayoutParams(100, 100));
		activity.setContentView(preview);
		// Lays the views out by hand so that the preview is 1000 pixels square and the focus view
		// 100.
		preview.layout(0, 0, 1000, 1000);
		focusView.layout(0, 0, 100, 100);

		FocusManager focus = new FocusManager();
		focus.setParameters(parameters);
		focus.initialize(focusView, preview, new FocusManager.FocusListener() {
			@Override public void onFocusStart() { calls.add("start"); }
			@Override public void onFocusCancel() { calls.add("cancel"); }
			@Override public boolean capture() { calls.add("snap"); return true; }
			@Override public void onFocusReset() { calls.add("reset"); }
			@Override public void onTouchFocusStarted() { calls.add("touch"); }
			@Override public void onFocusAreaUpdated() { calls.add("areas"); }
			@Override public void onAeAwbLockChanged(boolean isLock) { calls.add("lock " + isLock); }
		});
		// No mirroring, no rotation, and a 1000 by 1000 preview.
		focus.setTouchMatrix(false, 0, 1000, 1000);

		// A touch at the right edge, half way down, maps to the camera's right edge.
		focus.onTouchFocus(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 950, 500, 0));
		// The 100-pixel square around (950, 500) is 900..1000 by 450..550. On the camera's
		// -1000..1000 scale, each pixel here is 2 units, so it becomes 800..1000 by -100..100.
		Rect area = focus.getFocusAreas().get(0).rect;
		assertEquals(new Rect(800, -100, 1000, 100), area);
		// The metering area must be wider than the focus area.
		assertTrue(focus.getMeteringAreas().get(0).rect.width() > area.width());
		assertEquals(R.drawable.ic_focus_focusing, indicator(indicator));

		// A successful focus result switches the indicator to the focused drawable.
		focus.onAutoFocusResult(true);
		assertEquals(R.drawable.ic_focus_focused, indicator(indicator));
		// The first three listener calls must come in this order.
		assertEquals(List.of("areas", "touch", "start"), calls.subList(0, 3));

		// Advances the looper clock by 3 s so the delayed reset fires. After it, the areas are
		// gone and the indicator has no background.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(calls.contains("reset"));
		assertNull(focus.getFocusAreas());
		assertEquals(0, indicator(indicator));
	}
}

/*
 * Exercises the position and callback rules of four custom controls: the zoom bar, the slide
 * controller, the vertical seek bar with a minimum and the horizontal list. Each test builds a
 * control in a plain activity and lays it out at a fixed size so touch coordinates map to known
 * positions. It then feeds synthetic motion events or clicks and checks the values the control
 * reports into a shared list.
 */
package com.dalsatro.remotecamera.camera.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalsatro.remotecamera.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> reported = new ArrayList<>();

	private static MotionEvent touch(int action, float x, float y) {
		// Down time and event time are both 0, since only the action and position matter to these
		// tests.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void zoomBarMovesByItsButtonsAndByFineDrags() {
		ZoomControlBar bar = new ZoomControlBar(activity, null);
		bar.setZoomMax(100);
		// Gives 101 ratios, one for each index from 0 to 100 and all equal to 100, so every report
		// reads "index@100" and only the index varies.
		bar.setZoomRatios(new ArrayList<>(Collections.nCopies(101, 100)));
		bar.setOnZoomChangeListener((index, ratio) -> reported.add(index + "@" + ratio));
		bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 400, 40);

		// One zoom-in click moves from index 0 to 1.
		bar.zoomIn.performClick();
		assertEquals(List.of("1@100"), reported);

		// The bar runs from 40 to 360 px: 200 px is half way, 8 px further a finer step.
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 20));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 20));
		// (200 - 40) / 320 of 100 is 50, and (208 - 40) / 320 of 100 is 52.5, which the bar
		// reports as 53.
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 208, 20));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 208, 20));
		assertEquals(List.of("1@100", "50@100", "53@100"), reported);
	}

	@Test
	public void slideControllerReportsTheTrackEndAndRepeatsWhileHeld() throws Exception {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.sliderOrientation, "horizontal").build();
		SlideControllerView slider = new SlideControllerView(activity, attrs);
		slider.layout(0, 0, 400, 100);
		slider.setHandleImage(Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888));
		// The test expects a drag far past the first argument, 12, to be reported as 12.
		slider.setDragRange(12f, 20L);
		slider.setListener(new Handler(Looper.getMainLooper()), new SlideControllerView.SlideControllerListener() {
			@Override
			public boolean onHandlePressed(SlideControllerView sender, float dx, float dy) {
				reported.add("pressed " + Math.round(dx));
				return true;
			}

			@Override
			public boolean onHandleHeld(SlideControllerView sender, float dx, float dy) {
				reported.add("held " + Math.round(dx));
				return true;
			}

			@Override
			public boolean onHandleReleased(SlideControllerView sender) {
				reported.add("released");
				return true;
			}
		});
		// Focus is delivered directly because the slider is never attached to the activity's
		// window.
		slider.onWindowFocusChanged(true);

		// The 60 px handle leaves a track from 30 to 370 px.
		slider.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 50));
		slider.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 370, 50));
		// A real 150 ms sleep followed by idling lets the held reports posted to the handler run
		// while the handle sits at the track end.
		Thread.sleep(150);
		ShadowLooper.idleMainLooper();
		slider.onTouchEvent(touch(MotionEvent.ACTION_UP, 370, 50));

		// The down at the centre (200) reports 0. The move to 370 is 170 px away but is reported
		// as 12, and at least two held reports follow before the release.
		assertEquals(List.of("pressed 0", "pressed 12", "held 12", "held 12"), reported.subList(0, 4));
		assertEquals("released", reported.get(reported.size() - 1));
	}

	@Test
	public void aSeekBarWithAMinimumDragsAndSetsValuesWithinItsRange() {
		VerticalSeekBar bar = new VerticalSeekBar(activity);
		// Range is 5..25, so 20 steps lie above the minimum.
		bar.setMax(25);
		bar.setMin(5);
		bar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				reported.add(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
			}
		});
		bar.layout(0, 0, 50, 200);
		// Half way up the bar is the middle of 5..25.
		bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100));
		// A touch at y = 100 on a 200 px bar gives 5 + 0.5 × 20 = 15, reported once.
		bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 100));
		assertEquals(15, bar.getProgress());
		assertEquals(List.of("15"), reported);

		// Setting 5, the minimum itself, must leave the progress at exactly 5.
		bar.setModProgress(5);
		assertEquals(5, bar.getProgress());
	}

	@Test
	public void listScrollsTheSelectedItemToTheFront() {
		HorizontalListView list = new HorizontalListView(activity, null);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// Ten items, each at least 50 px wide.
				return 10;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View item = new View(activity);
				item.setMinimumWidth(50);
				return item;
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 200, 50);
		// A 200 px wide list shows 200 / 50 = 4 items.
		assertEquals(4, list.getShowListItemCount());

		list.setDuration(100);
		// The scroll to item 3 takes 100 ms, so idling 200 ms lets it end. A new measure and
		// layout then place the children at their final offsets.
		list.setSelection(3);
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 200, 50);
		// Item 3 sits at the left edge, so item 0 lies three widths, 150 px, to its left.
		assertEquals(0, list.getChildAt(3).getLeft());
		assertEquals(-150, list.getChildAt(0).getLeft());
	}
}

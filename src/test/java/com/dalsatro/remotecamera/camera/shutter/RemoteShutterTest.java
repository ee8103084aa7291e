/*
 * Tests the sound-triggered and headset-triggered remote shutters made by
 * CameraProvider.ShutterFactory: type "2" is cast to CameraController and type "1" to
 * HeadsetShutter. The sound tests feed the microphone through a ShadowAudioRecord source and start
 * listening on a background thread. They pump the main looper so callbacks posted there are
 * delivered. Teardown releases the provider's instance and clears the audio source, so no
 * listening thread or input carries into the next test.
 */
package com.dalsatro.remotecamera.camera.shutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.CameraScreen;
import com.dalsatro.remotecamera.camera.ui.HeadsetRemoteControlButton;
import com.dalsatro.remotecamera.camera.ui.SoundRemoteControllerPopup;
import com.dalsatro.remotecamera.camera.ui.VerticalSeekBar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteShutterTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Counters for shutter firings and level updates reported through the listeners.
	 */
	private final AtomicInteger shots = new AtomicInteger();
	private final AtomicInteger levelUpdates = new AtomicInteger();

	@After
	public void tearDown() {
		CameraProvider instance = CameraProvider.getInstance();
		if (instance != null) {
			instance.release();
		}
		CameraProvider.clearInstance();
		ShadowAudioRecord.clearSource();
	}

	/** Feeds the microphone with samples of the amplitude; every third read is empty. */
	private static void microphone(short amplitude) {
		// The read counter is shared by every read of this source, so reads 3, 6, 9 and so on
		// return no samples.
		AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				if (reads.incrementAndGet() % 3 == 0) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// Samples alternate between +amplitude and -amplitude, so the mean is zero
					// while every sample's magnitude equals the amplitude. For example, 300 gives
					// a steady level of 300.
					data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
				}
				return size;
			}
		});
	}

	/** Lets the listening thread run past the shutter's 3 s start-up cooldown. */
	private CameraController listen() throws InterruptedException {
		CameraController shutter = (CameraController) CameraProvider.ShutterFactory.create(activity, "2");
		// setListener is overloaded: the no-argument method reference counts shots, and the
		// one-argument lambda below counts level updates.
		shutter.setListener(shots::incrementAndGet);
		shutter.setListener(levels -> levelUpdates.incrementAndGet());
		shutter.start(true);
		// Uses wall-clock time because the listen thread runs in real time. 3.5 s clears the 3 s
		// cooldown by half a second, and the main looper is pumped every 50 ms to deliver posted
		// results.
		long end = System.currentTimeMillis() + 3500;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		shutter.stop();
		return shutter;
	}

	@Test
	public void aLoudSoundFiresTheShutterAndTheLevelsReachTheGraph() throws Exception {
		microphone(Short.MAX_VALUE);
		listen();
		// A full-scale signal must fire at least once, and more than one shot within the window is
		// allowed.
		assertTrue(shots.get() >= 1);
		assertTrue(levelUpdates.get() > 0);
	}

	@Test
	public void aQuietInputWithEmptyReadsFiresNothing() throws Exception {
		// An amplitude of 300 must stay below the firing threshold even though two of every three
		// reads are full.
		microphone((short) 300);
		listen();
		assertEquals(0, shots.get());
	}

	@Test
	public void levelsCopiedForTheGraphWhileTheListenThreadAddsStayWhole() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				return size;
			}
		});
		CameraController shutter = (CameraController) CameraProvider.ShutterFactory.create(activity, "2");
		shutter.start(false);
		// Makes 20000 notifySamples calls and idles the main looper every 500 calls, so graph
		// copies run between additions. The test passes if nothing throws.
		for (int i = 0; i < 20000; i++) {
			shutter.notifySamples();
			if (i % 500 == 0) {
				ShadowLooper.idleMainLooper();
			}
		}
		shutter.stop();
	}

	@Test
	public void releasingTheSoundShutterWaitsForItsListenThread() throws Exception {
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch recorderStopped = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Signals that the listen thread is inside a read, then blocks it until the helper
				// thread lets the read return.
				reading.countDown();
				try {
					recorderStopped.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return 0;
			}
		});
		CameraController shutter = (CameraController) CameraProvider.ShutterFactory.create(activity, "2");
		shutter.start(true);
		assertTrue(reading.await(2, TimeUnit.SECONDS));
		// The private listen thread is captured before release so its liveness can be checked
		// afterwards.
		Thread listener = ReflectionHelpers.getField(shutter, "listenThread");
		// A device's read returns once the recorder stops; here it returns a moment later.
		new Thread(() -> {
			CameraScreen.sleep(200);
			recorderStopped.countDown();
		}).start();
		// For the assertion to hold, release must wait for the listen thread, which can finish
		// only after the helper unblocks the read 200 ms later.
		shutter.release();
		assertFalse(listener.isAlive());
	}

	@Test
	public void theSlidersThresholdReachesTheSoundShutter() {
		CameraController shutter = (CameraController) CameraProvider.ShutterFactory.create(activity, "2");
		SoundRemoteControllerPopup popup = (SoundRemoteControllerPopup) LayoutInflater.from(activity)
				.inflate(R.layout.sound_remote_contoller_popup, null);
		popup.show(0);
		VerticalSeekBar bar = popup.findViewById(R.id.rmsControlBar);
		// Lays the bar out 250 px tall so a touch at y = 50 is a fifth of the way down from the
		// top.
		bar.layout(0, 0, 50, 250);
		// The bar runs 0..25 from the bottom: a drag to a fifth of its height sets 20.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 50, 0));
		// The slider value described above reaches the shutter as a threshold of 10.
		assertEquals(10, shutter.getThresholdDb());
	}

	@Test
	public void headsetShutterReportsWiredAndBluetoothHeadsets() {
		// Enables the shadow Bluetooth adapter before the headset shutter is created and started.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		HeadsetShutter shutter = (HeadsetShutter) CameraProvider.ShutterFactory.create(activity, "1");
		HeadsetRemoteControlButton button = new HeadsetRemoteControlButton(activity, null);
		shutter.setListener(button);
		shutter.setListener(shots::incrementAndGet);
		shutter.start(false);

		// Broadcasts a wired plug state of 1 and a connected Bluetooth state, and idling delivers
		// both to the registered receivers.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		ShadowLooper.idleMainLooper();

		ImageView wired = button.findViewById(R.id.wiredStateView);
		ImageView bluetooth = button.findViewById(R.id.bluetoothStateView);
		// A connected wired headset tints its icon white with SRC_ATOP, and Bluetooth switches to
		// the connected drawable.
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), wired.getColorFilter());
		assertEquals(R.drawable.remote_state_bt_connected, shadowOf(bluetooth.getDrawable()).getCreatedFromResId());

		// A direct notify fires the shot listener exactly once.
		shutter.notifyListener();
		assertEquals(1, shots.get());
		shutter.release();
		// A second release must not throw.
		shutter.release();
	}
}

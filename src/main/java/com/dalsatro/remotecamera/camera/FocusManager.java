/*
 * Tracks camera focus as a small state machine and reports each step through FocusListener
 * callbacks, without calling the Camera object itself. A shutter press or a touch release enters
 * FOCUSING through startAutoFocus, and onAutoFocusResult then records SUCCESS or FAIL. When doSnap
 * arrives during FOCUSING it sets FOCUS_FINISH, so listener.capture() runs once the result comes
 * in. Touch focus and face detection fill focusAreas and meteringAreas, and a delayed
 * RESET_TOUCH_FOCUS message cancels touch focus after 3000 ms. setParameters must run before
 * initialize, because methods guarded by initialized do nothing until then.
 */
package com.dalsatro.remotecamera.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.ui.ControlListener;
import com.dalsatro.remotecamera.camera.ui.FaceView;
import com.dalsatro.remotecamera.camera.ui.FocusIndicatorView;
import com.dalsatro.remotecamera.b.AppLog;
import com.dalsatro.remotecamera.b.RectFormatter;

import java.util.ArrayList;
import java.util.List;

public class FocusManager {
	FocusListener listener;

	public interface FocusListener {

		public void onFocusStart();

		public void onFocusCancel();

		public boolean capture();

		public void onFocusReset();

		public void onTouchFocusStarted();

		public void onFocusAreaUpdated();

		public void onAeAwbLockChanged(boolean isLock);
	}

	/**
	 * The handler is built with the no-argument constructor when FocusManager is created, so it
	 * runs on that thread's looper.
	 */
	private class FocusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AppLog.info("FocusManager", "cancelAutoFocus RESET_TOUCH_FOCUS");
				cancelAutoFocus();
				if (listener != null) {
					listener.onFocusReset();
				}
				break;
			}
		}
	};

	private Parameters parameters;
	private View focusView;
	private FocusIndicatorView focusIndicator;
	private View previewFrame;

	private FaceView faceView;
	private Handler handler = new FocusHandler();

	private static final int RESET_TOUCH_FOCUS = 0;
	private static final int RESET_DELAY = 3000;

	private boolean initialized;
	private boolean autoFocusSupported;
	private boolean aeAwbLockSupported;
	private boolean aeAwbLocked;

	private String defaultFocusMode;
	private String focusMode;

	private boolean resetOnTimeout = true;

	private static final int FOCUS_STATE_NONE = 0;
	private static final int FOCUS_STATE_FOCUSING = 1;
	private static final int FOCUS_STATE_FOCUS_FINISH = 2;
	private static final int FOCUS_STATE_SUCCESS = 3;
	private static final int FOCUS_STATE_FAIL = 4;

	private boolean faceMode;

	/**
	 * Holds one of the FOCUS_STATE_ values. FOCUS_FINISH means a capture is waiting for the
	 * running autofocus to finish.
	 */
	private int focusState = FOCUS_STATE_NONE;

	private boolean focusLock;

	private List<Area> focusAreas;
	private List<Area> meteringAreas;
	private int maxFocusAreas;
	private int maxMeteringAreas;

	private boolean manualMode;

	private Matrix touchMatrix = new Matrix();

	public static void computeFocusArea(int width, int height, float sizeMultiple, int x, int y, int previewWidth,
			int previewHight, Rect rect, Matrix matrix) {

		// The compound assignment truncates back to int, so a 101-pixel view at 1.5 becomes 151.
		width *= sizeMultiple;
		height *= sizeMultiple;

		// The box is centred on the touch. Its corner, x - width/2 and y - height/2, goes to
		// TimeFormatter.clamp with bounds 0 and the preview size less the box size. The rectangle
		// is then mapped through matrix and copied into rect by TimeFormatter.toRect.
		RectF rectF = new RectF(TimeFormatter.clamp(x - width / 2, 0, previewWidth - width), TimeFormatter.clamp(y - height / 2, 0, previewHight - height), 0f, 0f);
		rectF.right = rectF.left + width;
		rectF.bottom = rectF.top + height;
		matrix.mapRect(rectF);

		TimeFormatter.toRect(rectF, rect);
	}

	private boolean isValidArea(Rect rect) {
		// Camera.Area rectangles use a grid from -1000 to 1000. A rectangle of zero or negative
		// size is rejected as well.
		return rect.left >= -1000 && rect.right <= 1000 && rect.top >= -1000
				&& rect.bottom <= 1000 && rect.left < rect.right
				&& rect.top < rect.bottom;
	}

	private static boolean containsMode(String mode,
			List<String> modes) {
		return (modes != null) && (modes.indexOf(mode) >= 0);
	}

	private void startAutoFocus() {
		AppLog.info("FocusManager", "Start autofocus.");

		if (listener != null) {
			listener.onFocusStart();
		}

		focusState = FOCUS_STATE_FOCUSING;

		if (faceView != null) {
			faceView.pause();
		}

		updateFocusIndicator();
		handler.removeMessages(RESET_TOUCH_FOCUS);
	}

	private void endAutoFocus() {
		// The state returns to NONE only when capture() returns true. Otherwise the state and any
		// pending reset message stay as they are.
		if (listener != null && listener.capture()) {
			focusState = FOCUS_STATE_NONE;
			handler.removeMessages(RESET_TOUCH_FOCUS);
		}
	}

	private void removeResetMessages() {
		handler.removeMessages(RESET_TOUCH_FOCUS);
	}

	private boolean needsAutoFocus() {
		// A locked focus, the fixed-focus modes, continuous-picture and manual mode all skip
		// autofocus on the shutter.
		if (focusLock) {
			return false;
		}

		String mode = getFocusMode();

		return ((!mode.equals(Parameters.FOCUS_MODE_INFINITY))
				&& (!mode.equals(Parameters.FOCUS_MODE_FIXED))
				&& (!mode.equals(Parameters.FOCUS_MODE_EDOF))
				&& (!mode.equals(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) && (!manualMode));
	}

	private boolean canTouchFocus() {
		String mode = getFocusMode();
		// Touch focus is refused for infinity, EDOF and face mode, while fixed and
		// continuous-picture still let the area move.
		return ((!mode.equals(Parameters.FOCUS_MODE_INFINITY))
				&& (!mode.equals(Parameters.FOCUS_MODE_EDOF)) && (!faceMode));
	}

	public void onShutterDown() {
		if (!initialized)
			return;
		// AE/AWB lock on the first shutter press, and onShutterUp releases them.
		if (aeAwbLockSupported && !aeAwbLocked) {
			aeAwbLocked = true;

			if (listener != null) {
				listener.onAeAwbLockChanged(aeAwbLocked);
			}
		}

		if (needsAutoFocus()) {
			// A finished SUCCESS or FAIL result is reused rather than focusing again.
			if ((focusState != FOCUS_STATE_SUCCESS)
					&& (focusState != FOCUS_STATE_FAIL))
				startAutoFocus();
		}
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;

		autoFocusSupported = ((this.parameters.getMaxNumFocusAreas() > 0) && (containsMode("auto", this.parameters.getSupportedFocusModes())));// 是否支持对焦和是否支持自动对焦
		aeAwbLockSupported = ((this.parameters.isAutoExposureLockSupported()) || (this.parameters.isAutoWhiteBalanceLockSupported()));// 是否支持曝光和白平衡的锁定算法

		// Continuous-picture wins and ends the loop, "auto" comes next, and otherwise the first
		// listed mode is used. [fixed, auto] gives auto, and [auto, continuous-picture] gives
		// continuous-picture. A default left from an earlier call is kept unless one of those two
		// modes is listed.
		for (String mode : this.parameters.getSupportedFocusModes()) {
			if (defaultFocusMode == null) {
				defaultFocusMode = mode;
			}

			if (Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)) {
				defaultFocusMode = mode;
				break;
			}

			if ("auto".equals(mode)) {
				defaultFocusMode = mode;
			}
		}

		maxFocusAreas = this.parameters.getMaxNumFocusAreas();
		maxMeteringAreas = this.parameters.getMaxNumMeteringAreas();
	}

	public void initialize(View focusView, View previewFrame,
			FocusListener listener) {
		this.focusView = focusView;
		focusIndicator = (FocusIndicatorView) focusView
				.findViewById(R.id.focus_indicator);
		this.previewFrame = previewFrame;
		this.listener = listener;
		if (parameters != null) {
			initialized = true;
		} else {
			AppLog.warning("FocusManager", "mParameters is not initialized.");
		}
	}

	public void setListener(FocusListener listener) {
		this.listener = listener;
	}

	public void setFaceView(FaceView faceView) {
		this.faceView = faceView;
	}

	public void setFocusMode(String mode) {
		// "face" uses the default mode and turns on faceMode, which blocks touch focus. "manual"
		// reports "auto" as the mode, but manualMode stops autofocus on the shutter.
		if ("face".equals(mode)) {
			focusMode = defaultFocusMode;
			faceMode = true;
			manualMode = false;
		} else {
			if ("manual".equals(mode)) {
				focusMode = "auto";
				faceMode = false;
				manualMode = true;
			} else {
				focusMode = mode;
				faceMode = false;
				manualMode = false;
			}
		}
	}

	public void setFocusLock(boolean lock) {
		focusLock = lock;
	}

	public void setTouchMatrix(boolean mirror, int displayOrientation,
			int viewWidth, int viewHeight) {
		Matrix matrix = new Matrix();
		TimeFormatter.prepareMatrix(matrix, mirror, displayOrientation, viewWidth, viewHeight);
		// touchMatrix becomes the inverse of the matrix built by TimeFormatter.prepareMatrix, and
		// computeFocusArea maps touch boxes through it. If the matrix cannot be inverted, invert
		// returns false and touchMatrix keeps its old value.
		matrix.invert(touchMatrix);
	}

	
	
	public void onFaceDetected(Camera.Face[] faces) {

		// The lists are reused when present. Each face adds at most one focus area and one
		// metering area, with weight 1, until maxFocusAreas or maxMeteringAreas is reached. Face
		// rectangles outside the valid grid are skipped.
		if (focusAreas == null) {
			focusAreas = new ArrayList<Area>();
			meteringAreas = new ArrayList<Area>();
		} else {
			focusAreas.clear();
			meteringAreas.clear();
		}

		for (int i = 0; i < faces.length; i++) {

			AppLog.info("FocusManager","onFaceDetection area:" + RectFormatter.format(faces[i].rect));
			if (focusAreas.size() < maxFocusAreas && isValidArea(faces[i].rect))
				focusAreas.add(new Area(faces[i].rect, 1));

			if (meteringAreas.size() < maxMeteringAreas
					&& isValidArea(faces[i].rect))
				meteringAreas.add(new Area(faces[i].rect, 1));
		}
	}

	public boolean onTouchFocus(MotionEvent event) {

		// A touch is ignored while a capture waits on focus, so the pending result is not
		// cancelled.
		if (!initialized || focusState == FOCUS_STATE_FOCUS_FINISH) {
			return false;
		}

		// A running or finished focus is cancelled only when areas are set. cancelAutoFocus also
		// sets the lists to null, so they are recreated below.
		if (focusAreas != null
				&& (focusState == FOCUS_STATE_FOCUSING
						|| focusState == FOCUS_STATE_SUCCESS || focusState == FOCUS_STATE_FAIL)) {

			AppLog.info("FocusManager", "cancelAutoFocus by touch");
			cancelAutoFocus();
		}

		if (!canTouchFocus()) {
			return false;
		}

		int x = Math.round(event.getX());
		int y = Math.round(event.getY());

		int focusWidth = focusView.getWidth();
		int focusHeight = focusView.getHeight();
		int previewWidth = previewFrame.getWidth();
		int previewHeight = previewFrame.getHeight();

		if (focusAreas == null) {
			focusAreas = new ArrayList<Area>();
			meteringAreas = new ArrayList<Area>();
		}

		// Element 0 is reused, and computeFocusArea overwrites its Rect in place.
		if (focusAreas.size() == 0) {
			focusAreas.add(new Area(new Rect(), 1));
		}

		if (meteringAreas.size() == 0) {
			meteringAreas.add(new Area(new Rect(), 1));
		}

		final float FOCUS_AREA_MULTIPLE = 1.0F;
		computeFocusArea(focusWidth, focusHeight, FOCUS_AREA_MULTIPLE, x, y,
				previewWidth, previewHeight, focusAreas.get(0).rect,
				touchMatrix);
		
		final float METERING_AREA_MULTIPLE = 1.5f;
		// Metering uses the same centre with a box 1.5 times as large, so a 100×100 focus view
		// gives a 150×150 box before mapping.
		computeFocusArea(focusWidth, focusHeight, METERING_AREA_MULTIPLE, x, y,
				previewWidth, previewHeight, meteringAreas.get(0).rect,
				touchMatrix);

		AppLog.info("FocusManager",
				"focusArea :" + RectFormatter.format(focusAreas.get(0).rect));

		
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) focusView
				.getLayoutParams();

		layoutParams.setMargins(
				TimeFormatter.clamp(x - focusWidth / 2, 0, previewWidth
						- focusWidth), TimeFormatter.clamp(y - focusHeight / 2,
						0, previewHeight - focusHeight), 0, 0);
		// Setting the rule to 0 removes centring, so the margins place the indicator at the touch
		// point.
		layoutParams.getRules()[RelativeLayout.CENTER_IN_PARENT] = 0;
		focusView.requestLayout();

		if (listener != null) {
			listener.onFocusAreaUpdated();
		}
		
		if (listener != null) {
			listener.onTouchFocusStarted();
		}

		// Autofocus starts only when a touch is released. Any other action just shows the area and
		// schedules a reset after RESET_DELAY ms, removing an earlier reset first.
		if (autoFocusSupported && event.getAction() == MotionEvent.ACTION_UP) {
			startAutoFocus();
		} else {
			updateFocusIndicator();
			if (resetOnTimeout) {
				handler.removeMessages(RESET_TOUCH_FOCUS);
				handler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_DELAY);
			}
		}

		return true;
	}

	public void onShutterUp() {
		if (!initialized)
			return;

		if (needsAutoFocus()) {
			if ((focusState == FOCUS_STATE_FOCUSING)
					|| (focusState == FOCUS_STATE_SUCCESS)
					|| (focusState == FOCUS_STATE_FAIL)) {
				AppLog.info("FocusManager", "cancelAutoFocus onShutterUp");
				cancelAutoFocus();
			}
		}

		if (aeAwbLockSupported && aeAwbLocked) {

			// While a capture waits on focus, AE/AWB stay locked and the unlock is skipped.
			if (focusState == FOCUS_STATE_FOCUS_FINISH) {
				return;
			}
			aeAwbLocked = false;

			if (listener != null) {
				listener.onAeAwbLockChanged(aeAwbLocked);
			}
		}
	}

	public void onAutoFocusResult(boolean success) {
		AppLog.info("FocusManager", "onAutoFocus :" + success);
		// For a waiting capture, the result is recorded and the capture then runs through
		// endAutoFocus.
		if (focusState == FOCUS_STATE_FOCUS_FINISH) {
			if (success) {
				focusState = FOCUS_STATE_SUCCESS;
			} else {
				focusState = FOCUS_STATE_FAIL;
			}

			updateFocusIndicator();
			endAutoFocus();
		} else if (focusState == FOCUS_STATE_FOCUSING) {
			if (success) {
				focusState = FOCUS_STATE_SUCCESS;
			} else {
				focusState = FOCUS_STATE_FAIL;
			}

			updateFocusIndicator();
			// For touch focus, where areas are set, the result is cleared again after 3000 ms. For
			// shutter focus focusAreas is null, so nothing is scheduled.
			if (resetOnTimeout && focusAreas != null) {
				handler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_DELAY);
			}
		} else if (focusState == FOCUS_STATE_NONE) {
			return;
		}

	}

	public void doSnap() {
		AppLog.info("FocusManager", "doSnap");

		if (!initialized)
			return;

		// When focus is still needed and not yet done, a running focus moves to FOCUS_FINISH so
		// that onAutoFocusResult captures later. State NONE captures at once, and an existing
		// FOCUS_FINISH is left waiting.
		if (needsAutoFocus()
				&& (focusState != FOCUS_STATE_SUCCESS)
				&& (focusState != FOCUS_STATE_FAIL)) {

			if (focusState == FOCUS_STATE_FOCUSING) {
				focusState = FOCUS_STATE_FOCUS_FINISH;
			} else if (focusState == FOCUS_STATE_NONE) {
				endAutoFocus();
			}
		} else {
			endAutoFocus();
		}

	}

	public void setAeAwbLocked(boolean aeAwbLocked) {
		this.aeAwbLocked = aeAwbLocked;
	}

	public void onFocusReset() {
		updateFocusIndicator();
	}

	public void onFocusAreaUpdated() {
		focusState = FOCUS_STATE_NONE;
	}

	public void resetFocus() {
		focusState = FOCUS_STATE_NONE;
		resetTouchFocus();
		updateFocusIndicator();
	}

	public void clearFocusArea() {
		resetFocus();
	}

	public void cancelAutoFocus() {
		AppLog.info("FocusManager", "Cancel autofocus.");
		// The touch areas are cleared and the indicator is re-centred before the listener is told.
		resetTouchFocus();

		if (listener != null) {
			listener.onFocusCancel();
		}

		if (faceView != null) {
			faceView.resume();
		}

		focusState = FOCUS_STATE_NONE;
		updateFocusIndicator();
		handler.removeMessages(RESET_TOUCH_FOCUS);
	}

	public int getFocusState() {
		return focusState;
	}

	public String getFocusMode() {
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		String mode = focusMode;
		// Falls back to "auto" when focusMode is null or unsupported. If "auto" is unsupported
		// too, it uses the driver's current mode.
		if (!containsMode(focusMode, supportedFocusModes))
			if (containsMode("auto", parameters.getSupportedFocusModes()))
				mode = "auto";
			else {
				mode = parameters.getFocusMode();
			}
		return mode;
	}

	public List<Area> getFocusAreas() {
		// Returns the field's own list, which is null before any touch or face and after
		// resetTouchFocus.
		return focusAreas;
	}

	public List<Area> getMeteringAreas() {
		return meteringAreas;
	}

	/**
	 * Requires initialize(), which sets focusIndicator. The indicator that is not in use is always
	 * cleared.
	 */
	public void updateFocusIndicator() {

		if (!initialized)
			return;

		ControlListener indicator;

		if (faceView != null && faceView.isActive()) {
			indicator = faceView;
			focusIndicator.clear();
		} else {
			indicator = focusIndicator;
			if (faceView != null) {
				faceView.clear();
			}
		}

		// With no focus in progress, the start indicator shows only when areas are set.
		if (focusState == FOCUS_STATE_NONE) {
			if (focusAreas == null) {
				indicator.clear();
			} else {
				indicator.showStart();
			}
		} else if (((focusState == FOCUS_STATE_FOCUSING) || (focusState == FOCUS_STATE_FOCUS_FINISH))) {
			indicator.showStart();
		} else if (Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)
				&& (!faceMode)) {
			indicator.showStart();
		} else if (focusState == FOCUS_STATE_SUCCESS) {
			indicator.showSuccess();
		} else if (focusState == FOCUS_STATE_FAIL) {
			indicator.showFail();
		}
	}

	public void resetTouchFocus() {
		if (!initialized)
			return;

		AppLog.info("FocusManager", "resetTouchFocus");

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) focusView
				.getLayoutParams();

		// -1 is RelativeLayout.TRUE, so centring comes back and the margins set by onTouchFocus
		// are cleared.
		layoutParams.getRules()[RelativeLayout.CENTER_IN_PARENT] = -1;

		layoutParams.setMargins(0, 0, 0, 0);

		// Null areas make updateFocusIndicator clear the indicator, and they let onTouchFocus and
		// onFaceDetected build fresh lists.
		focusAreas = null;
		meteringAreas = null;
	}

	public boolean isFocusFinished() {
		return (focusState == FOCUS_STATE_SUCCESS) || (focusState == FOCUS_STATE_FAIL);
	}

	public boolean isSnapPending() {
		return focusState == FOCUS_STATE_FOCUS_FINISH;
	}

	public boolean isFaceMode() {
		return faceMode;
	}

	public void stopFocus() {
		// Drops a pending reset without telling the listener or updating the indicator, unlike
		// cancelAutoFocus.
		removeResetMessages();
		focusState = FOCUS_STATE_NONE;
	}

	public boolean isAeAwbLocked() {
		return aeAwbLocked;

	}

}

/*
 * Process-wide singleton that owns one Camera and opens it on its own HandlerThread. requestCamera
 * queues an open message carrying the camera id; the worker runs openCamera and posts the outcome
 * to the handler given to setCallbackHandler, while stopCamera releases on the caller's thread.
 * openCamera, requestCamera, stopCamera, releaseCamera and closeCamera lock the instance, so they
 * never interleave.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalsatro.remotecamera.b.AppLog;

import java.io.IOException;

public class CameraManager {
	private static CameraManager instance;
	private int cameraCount;
	private Camera.CameraInfo[] cameraInfos;
	/**
	 * -1 means no camera of that facing; the first match wins, so with cameras facing front, back,
	 * back, backCameraId is 1 and frontCameraId is 0.
	 */
	private int backCameraId = -1;
	private int frontCameraId = -1;
	private int currentCameraId = -1;
	private Camera camera;
	/**
	 * Codes: 0 closed, 1 opening, 2 open, 3 releasing, 4 last open failed; the worker copies this
	 * value into the reply's arg1.
	 */
	private int state = 0;

	private Handler callbackHandler;
	private CameraHandler workerHandler;

	private CameraManager() {
		HandlerThread handlerthread = new HandlerThread("CameraManager");
		handlerthread.start();
		workerHandler = new CameraHandler(handlerthread.getLooper());
		// Camera info is read once here, so the arrays reflect the cameras present when
		// getInstance first ran.
		cameraCount = Camera.getNumberOfCameras();
		cameraInfos = new Camera.CameraInfo[cameraCount];
		for (int i = 0; i < cameraCount; i++) {
			cameraInfos[i] = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfos[i]);
			if (backCameraId == -1 && cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = i;
			}
			if (frontCameraId == -1 && cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = i;
			}
		}
	}

	/**
	 * Runs on the worker thread. A different id releases the current camera first; the same id
	 * reconnects and restores its parameters. It holds the manager's lock, so a stop or a new
	 * request from the main thread waits until the open is done.
	 */
	private synchronized Camera openCamera(int cameraId) throws CameraException {
		state = 1;
		if (camera != null && currentCameraId != cameraId) {
			camera.release();
			camera = null;
			currentCameraId = -1;
		}
		if (camera == null) {
			try {
				AppLog.info("CameraManager", "open camera " + cameraId);
				camera = Camera.open(cameraId);
				currentCameraId = cameraId;
			} catch (RuntimeException e) {
				AppLog.error("CameraManager", "fail to connect Camera", e);
				throw new CameraException(e);
			}
		} else {
			Camera.Parameters params;
			try {
				params = camera.getParameters();
				camera.reconnect();
			} catch (IOException e) {
				e.printStackTrace();
				AppLog.error("CameraManager", "reconnect failed.", e);
				throw new CameraException(e);
			} catch (RuntimeException e) {
				e.printStackTrace();
				AppLog.error("CameraManager", "reconnect failed.", e);
				throw new CameraException(e);
			}
			// A rejected parameter set is swallowed, so the reconnect still counts as an open.
			try {
				camera.setParameters(params);
			} catch (RuntimeException ex) {

			}
		}
		this.state = 2;
		// Clears queued opens; a request made during this open waits on the lock until after this
		// line, so its own open is queued later and still runs.
		workerHandler.removeMessages(1);
		return camera;
	}

	public synchronized static CameraManager getInstance() {
		if (instance == null) {
			instance = new CameraManager();
		}
		return instance;
	}

	/**
	 * State reads 3 during the release and 0 after; the fields are cleared even when release
	 * throws, so a later open starts fresh.
	 */
	private synchronized void releaseCamera() {
		state = 3;
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.release();
			} catch (Exception ex) {
				ex.printStackTrace();
				AppLog.info("CameraManager", "Failed to release camera. :" + ex.getMessage());
			}
		}
		camera = null;
		currentCameraId = -1;
		state = 0;
	}

	private class CameraHandler extends Handler {
		CameraHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Replies with what 1, the state in arg1 and the camera in obj: 2 with the camera
				// on success, 4 with null on failure. Without a callback handler the result is
				// dropped, so setCallbackHandler belongs before requestCamera.
				int cameraId = msg.arg1;
				Camera camera = null;
				try {
					camera = openCamera(cameraId);
				} catch (CameraException ex) {
					state = 4;
				}
				if (callbackHandler != null) {
					callbackHandler.sendMessage(callbackHandler.obtainMessage(1, state, 0, camera));
				}
				break;
			case 2:
				releaseCamera();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns 5 when device policy disables cameras, 0 when TimeFormatter.canUseCamera refuses,
	 * else 1, meaning the result comes later through the callback handler.
	 */
	public synchronized int requestCamera(Activity activity, int cameraId) {
		if (((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(null)) {
			return 5;
		}
		if (!TimeFormatter.canUseCamera(activity)) {
			return 0;
		}
		// Clears pending releases and opens so only the newest id opens; requesting 0 then 1
		// before the worker takes the first message opens only 1.
		workerHandler.removeMessages(2);
		workerHandler.removeMessages(1);
		// An open in progress holds the lock, so a request waits for it and then queues its own
		// open; state 1 is seen here only while a failed open is being reported, and that reply
		// answers this request too.
		if (state == 1) { 
			return 1;
		}
		workerHandler.sendMessage(workerHandler.obtainMessage(1, cameraId, 0));
		return 1;
	}

	public void setCallbackHandler(Handler handle) {
		this.callbackHandler = handle;
	}

	public int getCameraCount() {
		return cameraCount;
	}

	public Camera.CameraInfo[] getCameraInfos() {
		return cameraInfos;
	}

	public int getBackCameraId() {
		return backCameraId;
	}

	public int getFrontCameraId() {
		return frontCameraId;
	}

	/**
	 * Not synchronized; returns null while no camera is open or when the parameter call throws.
	 */
	public Camera.Parameters getParameters() {

		if (camera != null) {
			try {
				return camera.getParameters();
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Drops queued opens and releases on the caller's thread, first waiting on the lock for any
	 * open in progress; always returns 3.
	 */
	public synchronized int stopCamera() {
		workerHandler.removeMessages(2);
		workerHandler.removeMessages(1);
		if (state != 3) {
			releaseCamera();
		}
		return 3;
	}
	/**
	 * Unlike stopCamera, this leaves queued open messages in place, so a pending open still runs
	 * afterwards.
	 */
	public synchronized void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
		}
		camera = null;
		state = 0;
	}
	public synchronized boolean isOpen() {
		return state == 2;
	}
}

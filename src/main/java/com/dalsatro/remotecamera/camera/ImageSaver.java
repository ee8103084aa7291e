package com.dalsatro.remotecamera.camera;

import android.location.Location;
import android.net.Uri;
import android.os.RemoteException;

import com.dalsatro.remotecamera.b.AppLog;

import java.util.ArrayDeque;

/**
 * Saves the still mode's pictures on a worker thread, in order: file, media store, thumbnail;
 * the mode is told of each saved picture on the UI thread.
 */
public class ImageSaver extends Thread {
	/**
	 * At most this many pictures wait; saveImage blocks its caller beyond that, which bounds the
	 * JPEG bytes held.
	 */
	private static final int QUEUE_LIMIT = 3;

	private final CameraModeBase mode;
	private final ArrayDeque<Request> queue = new ArrayDeque<>();
	private boolean stopped;
	private boolean saving;

	private static class Request {
		byte[] jpeg;
		Location location;
		int width;
		int height;
	}

	public ImageSaver(CameraModeBase mode) {
		this.mode = mode;
		setName("ImageSaver");
		start();
	}

	/** Queues a picture; waits while the queue is full. */
	public synchronized void saveImage(byte[] jpeg, Location location, int width, int height) {
		Request request = new Request();
		request.jpeg = jpeg;
		request.location = location;
		request.width = width;
		request.height = height;
		// Once stopped, this no longer blocks, and run has returned, so the request is queued but
		// not saved.
		while (queue.size() >= QUEUE_LIMIT && !stopped) {
			waitQuietly();
		}
		queue.addLast(request);
		notifyAll();
	}

	/** Blocks until every queued picture is saved, or until the caller is interrupted (it stays so). */
	public synchronized void awaitSave() {
		while ((saving || !queue.isEmpty()) && !stopped && !Thread.currentThread().isInterrupted()) {
			waitQuietly();
		}
	}

	/** Saves what is queued, then ends the thread. */
	public void finish() {
		// Drained first, because run returns at stop even while requests are still queued.
		awaitSave();
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
	}

	private void waitQuietly() {
		try {
			wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		while (true) {
			Request request;
			synchronized (this) {
				while (queue.isEmpty() && !stopped) {
					waitQuietly();
				}
				if (stopped) {
					return;
				}
				request = queue.removeFirst();
				// Set under the same lock as the removal, so awaitSave never sees an empty queue
				// while a save is pending.
				saving = true;
				// Wakes a caller of saveImage waiting at the queue limit.
				notifyAll();
			}
			save(request);
			synchronized (this) {
				saving = false;
				notifyAll();
			}
		}
	}

	private void save(Request request) {
		String fileName = mode.cameraSettings.buildImageFileName();
		// The file name must contain a dot; otherwise indexOf gives -1 and substring throws.
		String title = fileName.substring(0, fileName.indexOf("."));
		int orientation = ExifHelper.getOrientation(request.jpeg);
		Uri uri = null;
		try {
			uri = MediaSaver.addImage(mode.getAppContext(), mode.mediaStore,
					mode.cameraSettings.getSaveDirectory(), title, System.currentTimeMillis(),
					request.location, orientation, request.jpeg, request.width, request.height);
		} catch (RemoteException e) {
			AppLog.error("ImageSaver", "Failed to enter the picture in the media store", e);
		}
		int previewWidth = mode.previewFrame.getWidth() > 0 ? mode.previewFrame.getWidth() : request.width;
		// Power-of-two sample size that brings the width near the preview's: 4000 over 1080 is
		// 3.70, ceil 4, so 4.
		int sampleSize = Integer.highestOneBit((int) Math.ceil((double) request.width / previewWidth));
		// uri is null when the media store entry failed; a thumbnail is still made.
		mode.onImageSaved(Thumbnail.createThumbnail(request.jpeg, orientation, sampleSize, uri), uri);
	}
}

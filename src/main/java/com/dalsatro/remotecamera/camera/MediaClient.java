/*
 * Wraps a ContentProviderClient for the media store authority so that query and insert go to the
 * provider directly, each retrying once after reacquiring the client when a call throws
 * RemoteException. getLastUri uses the plain ContentResolver instead. release ends the client;
 * insert reacquires it when null but query does not, so query belongs before release.
 */
package com.dalsatro.remotecamera.camera;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class MediaClient {
	ContentResolver resolver;
	ContentProviderClient providerClient;
	Context context;
	public MediaClient(Context context) {
		this.context = context;
		resolver = this.context.getContentResolver();
		acquireProvider();
	}
	private void acquireProvider() {
		// On API 16 and later an unstable client turns a provider crash into a RemoteException
		// here rather than ending this process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			providerClient = resolver.acquireUnstableContentProviderClient(MediaStore.AUTHORITY);
		} else {
			providerClient = context.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);
		}		
	}
	private void reacquireProvider() {
		providerClient.release();
		acquireProvider();
	}
	
	public Cursor query(Uri url, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			cursor = providerClient.query(url, projection, selection, selectionArgs, sortOrder);
		} catch (RemoteException ex) {
			reacquireProvider();
			try {
				cursor = providerClient.query(url, projection, selection, selectionArgs, sortOrder);
			} catch (RemoteException ex1) {
				// A second failure becomes unchecked, so callers need no RemoteException handling.
				throw new RuntimeException(ex1);
			}
		}
		return cursor;
	}
	
	public Uri insert(Uri metadata, ContentValues values) throws RemoteException {
		if (providerClient == null) {
			acquireProvider();
		}
		Uri uri = null;
		try {
			uri = providerClient.insert(metadata, values);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (RemoteException ex) {
			reacquireProvider();
			// A second RemoteException here goes to the caller, as the method signature declares.
			uri = providerClient.insert(metadata, values);
		}
		return uri;
	}
	public void release() {
		providerClient.release();
		providerClient = null;
	}
	/** The newest picture or video in the media store, or null when there is none. */
	public Uri getLastUri() {
		Uri last = null;
		long lastDate = -1;
		for (Uri table : new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
			Cursor cursor = resolver.query(table, new String[] {BaseColumns._ID,
					MediaStore.MediaColumns.DATE_ADDED}, null, null,
					MediaStore.MediaColumns.DATE_ADDED + " DESC");
			if (cursor != null) {
				// Each table is sorted newest first, so only its first row is read; getLong(1) is
				// DATE_ADDED and getLong(0) is _ID. With an image added at 100 and a video at 200
				// the video wins; a tie keeps the image, since the test is strictly greater.
				if (cursor.moveToFirst() && cursor.getLong(1) > lastDate) {
					lastDate = cursor.getLong(1);
					last = ContentUris.withAppendedId(table, cursor.getLong(0));
				}
				cursor.close();
			}
		}
		return last;
	}

	public ContentResolver getResolver() {
		return this.resolver;
	}
}

/*
 * Keeps media rows in memory, one list per URI path, so tests can read saved pictures and videos
 * from the public tables map. A trailing numeric id is stripped from the path, so item and table
 * URIs share one list. insert copies the given values, numbers the copy, derives a bucket id from
 * its folder and puts the row first. query walks one list and returns the projected columns of the
 * rows that pass the selection.
 */
package com.dalsatro.remotecamera.camera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media store for tests: rows kept per table, newest first, with their ids; a query
 * filters on one "column=?" selection.
 */
public class MediaStoreProvider extends ContentProvider {
	public final Map<String, List<ContentValues>> tables = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	private List<ContentValues> table(Uri uri) {
		// Strips a trailing /digits segment so a URI ending in /5 and its table URI map to the
		// same list. The list is created empty on first use, so a query alone makes the table
		// appear in the map.
		return tables.computeIfAbsent(uri.getPath().replaceAll("/\\d+$", ""), key -> new ArrayList<>());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = table(uri);
		ContentValues row = new ContentValues(values);
		// Both values are the row count before this insert plus one: the first row gets 1, the
		// third gets 3. Rows are never removed, so ids stay unique within a table.
		row.put(MediaStore.MediaColumns._ID, rows.size() + 1L);
		row.put(MediaStore.MediaColumns.DATE_ADDED, rows.size() + 1L);
		String data = values.getAsString(MediaStore.MediaColumns.DATA);
		if (data != null) {
			// The bucket id is the string hash of the lowercased parent folder, e.g.
			// /x/Camera/a.jpg hashes /x/camera.
			row.put(MediaStore.Images.ImageColumns.BUCKET_ID,
					String.valueOf(data.substring(0, data.lastIndexOf('/')).toLowerCase().hashCode()));
		}
		rows.add(0, row);
		// After the add, size equals the new row's id, so the returned URI ends with that id.
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : table(uri)) {
			// A selection "bucket_id=?" becomes the column bucket_id, and its value is compared as
			// a string with args[0]; a row without that column matches only "null". A null
			// selection keeps every row, newest first.
			if (selection == null || String.valueOf(row.get(selection.replace("=?", ""))).equals(args[0])) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A projected column the row lacks gives a null cell.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

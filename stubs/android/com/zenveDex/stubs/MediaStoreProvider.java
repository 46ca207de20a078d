/*
 * Stand-in for Android's media store, which Robolectric does not have: a plain content provider
 * for the "media" authority that serves a few ringtones to RingtoneManager (their titles and a
 * short sound file each) and answers the store's file scan, which Android makes for a camera
 * request's output file.
 */
package com.zenveDex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] RINGTONES = {"Morning Dew", "Grandma's Chime", "Night Owl"};

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The ringtones, or the one that the uri's last segment names, with the columns asked for. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : new String[] {"_id", "title"};
		MatrixCursor cursor = new MatrixCursor(columns);
		if (!uri.getPath().startsWith("/internal/audio/media")) {
			return cursor;
		}
		String only = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
		for (int id = 1; id <= RINGTONES.length; id++) {
			if (only != null && !only.equals(String.valueOf(id))) {
				continue;
			}
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				String column = columns[i];
				if (column.equals("_id")) {
					row[i] = id;
				} else if (column.equals("title")) {
					row[i] = RINGTONES[id - 1];
				} else if (column.equals("title_key")) {
					row[i] = RINGTONES[id - 1].toLowerCase();
				} else if (column.startsWith("\"")) {
					row[i] = column.substring(1, column.length() - 1);
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	/** A ringtone's sound: a short file of its own. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			File sound = File.createTempFile("ringtone" + uri.getLastPathSegment(), ".ogg");
			sound.deleteOnExit();
			Files.write(sound.toPath(), uri.toString().getBytes());
			return ParcelFileDescriptor.open(sound, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	/** The scan of a file ("scan_file") answers the file's own uri. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return "audio/ogg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is stored: insert gives null here, unlike Android's media store, which returns
		// the new row's uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

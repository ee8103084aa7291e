package com.dalsatro.remotecamera.billing;

import android.util.Base64;

/** Base64 text for the stored purchase records. */
public class Base64Codec {
	/**
	 * NO_WRAP keeps the text on one line; decoding with DEFAULT also accepts line breaks.
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] encoded) {
		return Base64.decode(encoded, Base64.DEFAULT);
	}
}

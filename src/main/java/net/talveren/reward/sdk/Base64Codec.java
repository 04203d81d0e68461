package net.talveren.reward.sdk;

import android.util.Base64;

import java.io.IOException;

/**
 * Decodes the images and pages that the SDK carries as base64 text, since a jar holds no
 * resources.
 */
final class Base64Codec {
	private Base64Codec() {
	}

	static byte[] decode(String text) throws IOException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not base64 text", e);
		}
	}
}

/*
 * Wraps URLEncoder and URLDecoder with UTF-8 so that callers need not handle the checked
 * exception.
 */
package jp.privavio.tracking.sp.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8のURLエンコード、デコードです。nullは空文字になります。
 */
public final class Encoder {

	private static final String CHARSET = "UTF-8";

	private Encoder() {
	}

	public static String encode(String value) {
		try {
			// Form encoding applies, so a space becomes + and = becomes %3D; for example, utm=ad
			// encodes to utm%3Dad.
			return value == null ? "" : URLEncoder.encode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String value) {
		try {
			return value == null ? "" : URLDecoder.decode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

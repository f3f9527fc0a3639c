/*
 * Gates all SDK logging on a single flag read from the Logging meta-data; until setup runs,
 * nothing is logged.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.util.Log;

import jp.privavio.tracking.sp.android.code.MetaData;

/**
 * meta-data Loggingがtrueの時だけandroid.util.Logに出力します。
 */
public final class Logger {

	/**
	 * volatile so that a setup on one thread is seen by logging calls on background threads.
	 */
	private static volatile boolean enabled = false;

	private Logger() {
	}

	public static void setup(Context context) {
		enabled = MetaDataProxy.getBoolean(context, MetaData.Logging, false);
	}

	public static void info(String tag, String msg) {
		if (enabled) {
			// valueOf turns a null message into the text null.
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void verbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void error(String tag, String msg, Throwable throwable) {
		if (enabled) {
			Log.e(tag, String.valueOf(msg), throwable);
		}
	}
}

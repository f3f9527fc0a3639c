/*
 * Reads the app's manifest meta-data by MetaData name and opens the SDK's shared preferences file.
 * Every meta-data value comes back as text, so callers parse it themselves.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;

/**
 * アプリの&lt;meta-data&gt;とSDKのSharedPreferencesを読みます。
 */
public final class MetaDataProxy {

	private MetaDataProxy() {
	}

	/**
	 * meta-dataの値を文字列で返します。数値や真偽値も文字列になり、ない場合はnullです。
	 */
	public static String getString(Context context, MetaData metaData) {
		try {
			Bundle bundle = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// An app with no meta-data gives a null bundle. Manifest values may be typed:
			// android:value="true" can arrive as a Boolean and a number as an Integer, and valueOf
			// turns both into text.
			Object value = bundle == null ? null : bundle.get(metaData.name());
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean getBoolean(Context context, MetaData metaData, boolean defaultValue) {
		String value = getString(context, metaData);
		// Only true, in any case, parses as true, so yes or 1 is false; an absent value gives the
		// default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * SDKのSharedPreferencesです。レシーバーなどが名前で開くファイルと同じものです。
	 */
	public static SharedPreferences getPreferences(Context context) {
		// Uses the application context so that every caller, whether an Activity or not, gets the
		// same file. MODE_MULTI_PROCESS reloads the file when another process has written it.
		return context.getApplicationContext().getSharedPreferences(Service.preference.getText(),
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	}
}

/*
 * Opens the tracking site in a browser during launch tracking. It does this either once per
 * install, remembered by the OPEN_FLG preference, or on every call when blowser is Force.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;

import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * 起動トラッキングでブラウザを開きます。
 */
public class TrackVirgin extends Virgin {

	/**
	 * meta-data blowserがForceか。
	 */
	public static boolean isOpenBlowserByFoce(Context context) {
		return equalsOfBlowser(context, Browser.force);
	}

	/**
	 * まだ開いていなければブラウザを開き、開いたことを保存します。
	 */
	public final void openBrowser(Context context, BrowserInterceptor interceptor, Application app) {
		SharedPreferences preferences = MetaDataProxy.getPreferences(context);
		if (!preferences.getBoolean(PrivaVioConnector.OPEN_FLG, false)) {
			openBrowserVirgin(context, interceptor);
			// The flag is written only after startActivity returns, so if opening throws, the next
			// launch tries again.
			preferences.edit().putBoolean(PrivaVioConnector.OPEN_FLG, true).commit();
		}
	}

	/**
	 * 呼ばれる度にブラウザを開きます。
	 */
	public final void openBrowserByForce(Context context, BrowserInterceptor interceptor) {
		openBrowserVirgin(context, interceptor);
	}
}

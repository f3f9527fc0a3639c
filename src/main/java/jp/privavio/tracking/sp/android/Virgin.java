/*
 * Shared base for opening the tracking site and for building the referrer packet. The browser URL
 * comes from Rest as a start-tracking reference, may be rewritten by the app's interceptor, and is
 * opened with an ACTION_VIEW intent. The referrer packet pairs the referrer and mark saved earlier
 * in the SDK preferences.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.privavio.tracking.sp.android.code.EventType;
import jp.privavio.tracking.sp.android.code.Function;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Encoder;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * ブラウザを開く処理とリファラーパケットの共通部分です。
 */
public abstract class Virgin {

	/**
	 * meta-data blowserが指定の値か（大文字小文字は区別しない）。
	 */
	protected static boolean equalsOfBlowser(Context context, Browser browser) {
		// The meta-data string is the argument of equalsIgnoreCase, so an absent value gives false
		// instead of throwing.
		return browser.name().equalsIgnoreCase(MetaDataProxy.getString(context, MetaData.blowser));
	}

	/**
	 * ブラウザURLを返します。割込インタフェースがあれば、それが返したURLです。
	 */
	public String getBrowserUrl(Context context, BrowserInterceptor interceptor) {
		String url = new Rest(context).createBrowserReference(Function.track, EventType.start, null).getUrl();
		// The interceptor sees the full URL with its query, and its return value is used
		// unchanged.
		return interceptor == null ? url : interceptor.intercept(url);
	}

	protected void openBrowserVirgin(Context context) {
		openBrowserVirgin(context, null);
	}

	protected void openBrowserVirgin(Context context, BrowserInterceptor interceptor) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getBrowserUrl(context, interceptor)));
		// NEW_TASK lets a context that is not an Activity, such as an application context, start
		// the browser.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 保存したリファラーとマークを載せたリファラーパケットを作ります。
	 */
	protected Reference createReferenceForReferrer(Context context) {
		SharedPreferences preferences = MetaDataProxy.getPreferences(context);
		Map<String, String> parameters = new HashMap<String, String>();
		// 保存したリファラーはエンコード済み
		parameters.put(PrivaVioInstallReceiver.REFERRER, preferences.getString(PrivaVioInstallReceiver.REFERRER, ""));
		// Unlike the referrer, the mark is encoded here. A missing value of either becomes an
		// empty string, so both keys are always sent.
		parameters.put(PrivaVioInstallReceiver.MARK, Encoder.encode(preferences.getString(PrivaVioInstallReceiver.MARK, "")));
		return new Rest(context).createSocketReference(Function.referrer, EventType.referrer, parameters);
	}
}

/*
 * Asks the server for the app's status and keeps the packet status it returns in the SDK
 * preferences. It also exposes the adMethod; the tests show 1 loading a hidden WebView page and 2
 * opening a browser.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.privavio.tracking.sp.android.code.PacketStatus;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * サーバーが返すアプリの状態です。
 */
public final class Application {

	/** 0: なし、1: WEBビュー、2: ブラウザ */
	private final int adMethod;

	private Application(int adMethod) {
		this.adMethod = adMethod;
	}

	/**
	 * サーバーにアプリの状態を問い合わせ、パケットの送信状態を保存します。
	 * 送信停止中は問い合わせず、adMethodは0です。
	 */
	public static Application generate(Context context) throws JSONException {
		String body = new Rest(context).getAppStatus();
		// Returns before touching the preferences, so a stored stop status survives until a later
		// response replaces it.
		if (body == null) {
			return new Application(0);
		}
		JSONObject json = new JSONObject(body);
		MetaDataProxy.getPreferences(context).edit()
				.putString(Rest.PACKET_STATUS, json.optString(Rest.PACKET_STATUS, PacketStatus.active.name())).commit();
		return new Application(json.optInt("adMethod", 0));
	}

	public int getAdMethod() {
		return adMethod;
	}
}

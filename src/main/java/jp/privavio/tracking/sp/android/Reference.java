/*
 * Builds request URLs by appending key=value pairs to a base URL in insertion order, joined with
 * &. Nothing here escapes values, so callers must encode them first.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice.DeviceId;

/**
 * 送信先のURLとクエリです。クエリの値はエンコード済みで渡されます。
 */
public class Reference {

	/** パケットの送信先。システムプロパティprivavio.serverがあればそのサーバーです。 */
	public static final String SOCKET_URL = System.getProperty("privavio.server", "https://" + Service.browserDomain.getText()) + "/api/";
	/** ブラウザで開くトラッキングサイト */
	public static final String BROWSER_URL = "https://" + Service.browserDomain.getText() + "/app/";

	private final String url;
	private final List<String> query = new ArrayList<String>();

	public Reference() {
		this(null);
	}

	public Reference(String url) {
		this.url = url;
	}

	public void addQueryParameter(String key, String value) {
		query.add(key + "=" + value);
	}

	public String getQueryString() {
		return String.join("&", query);
	}

	public String getUrl() {
		// With no parameters the bare url is returned, which is null for the no-argument
		// constructor. For example, url a with k=1 and m=2 gives a?k=1&m=2.
		return query.isEmpty() ? url : url + "?" + getQueryString();
	}

	/**
	 * 端末ごとに一度作って保存したUUIDです。
	 */
	public static String getDeviceId(Context context) {
		return PrivaVioDevice.getId(context, DeviceId.uuid);
	}
}

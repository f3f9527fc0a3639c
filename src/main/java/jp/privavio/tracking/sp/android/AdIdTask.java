/*
 * Reads the advertising ID off the main thread and stores it in the SDK preferences under
 * GOOGLE_AD_ID. Back on the main thread, it continues launch tracking through
 * PrivaVioConnector.track2 with the same context and interceptor. The tracking step runs whether
 * or not the ID could be read.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;

/**
 * 広告IDをバックグラウンドで取得して保存し、メインスレッドで起動トラッキングを行います。
 */
final class AdIdTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final BrowserInterceptor interceptor;

	AdIdTask(Context context, BrowserInterceptor interceptor) {
		this.context = context;
		this.interceptor = interceptor;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			// commit() writes synchronously, so the value is stored before onPostExecute runs;
			// PrivaVioDevice.getId with googleAdId reads this key.
			MetaDataProxy.getPreferences(context).edit().putString(PrivaVioDevice.GOOGLE_AD_ID, id).commit();
		} catch (Exception e) {
			// Any failure is only logged, and any earlier stored ID stays in place; onPostExecute
			// still runs afterwards.
			Logger.error(Service.name.getText() + " AdId", "広告IDの取得に失敗しました", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		PrivaVioConnector.track2(context, interceptor);
	}
}

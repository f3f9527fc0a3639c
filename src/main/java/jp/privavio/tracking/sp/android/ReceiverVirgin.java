/*
 * Extends Virgin to open the browser after an install referrer matches, record that it did so, and
 * send a referrer packet through Rest.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.Logger;

public class ReceiverVirgin extends Virgin {
	public final void openBrowser(final Context context) {
		// Nothing happens unless the inherited check for Browser.referrer passes.
		if (equalsOfBlowser(context, Browser.referrer)){
			Logger.info(Service.name.getText() + " ReceiverVirgin", "openBrowser");
			
			super.openBrowserVirgin(context);
			
			SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
			// OPEN_FLG is set only after openBrowserVirgin returns. The read-back uses true as its
			// default, so the log shows true either way.
			sharedPreferences.edit().putBoolean(PrivaVioConnector.OPEN_FLG, true).commit();
			boolean openedBrowser = sharedPreferences.getBoolean(PrivaVioConnector.OPEN_FLG, true);
			Logger.info(Service.name.getText() + " ReceiverVirgin", "" + openedBrowser);
		}
	}

	/**
	 * リファラーパケットを作成して送信する
	 */
    public final void sendReferrer(Context context) {
    	// The packet passes through Rest.send, so the stop status and the clock check apply. The
    	// response body is discarded.
    	Rest rest = new Rest(context);
    	rest.send(createReferenceForReferrer(context));
    }
}

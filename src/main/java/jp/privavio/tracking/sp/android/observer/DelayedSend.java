/*
 * Delays a tracking call by ten seconds. Each postSend overload posts a Runnable that first
 * commits the "OpenedBrowser" flag to the MetaDataProxy preferences, then calls the matching
 * PrivaVioConnector method. The first overload handles event and course sends and the second
 * handles only orders. GMOMrasReferrerTrack reads the same flag key, so this deferred send also
 * changes how its observer and resume paths behave later.
 */
package jp.privavio.tracking.sp.android.observer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class DelayedSend {
	
	protected static final String OPEN_FLG = "OpenedBrowser";
	
	public static void postSend(final Context context, final String send, final String sendCode, final String memberId) {
		
        // The delay is in milliseconds, so the runnable runs no sooner than ten seconds after it
        // is posted.
        long timeout = 10000;
        
		String TAG = GMOMrasReferrerTrack.class.getSimpleName();
		Log.i(TAG, "setTimeout " + timeout +" mm sec");
		// The no-argument Handler binds to the calling thread's Looper, so postSend must be called
		// on a thread that has one, and the runnable later runs on that same thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				
				Log.i(TAG, "Handler");
				SharedPreferences sp =  MetaDataProxy.getPreferences(context);         	    	
				// Once this is set, PrivaVioSetObserver stops registering observers and
				// referrerTrack calls track at once.
				sp.edit().putBoolean(GMOMrasReferrerTrack.OPEN_FLG,true).commit();
				
				// The send value is compared case-insensitively. A value that matches none of the
				// four constants still sets the flag but sends nothing.
				if(send.equalsIgnoreCase(PrivaVioConnector.EVENT)) {
					Logger.info("入稿なしリファラー", "アクション先行、postSend.event");
					PrivaVioConnector.event(context, sendCode, memberId);
				} else if (send.equalsIgnoreCase(PrivaVioConnector.ADDCOURSE)) {
					Logger.info("入稿なしリファラー", "コース先行、postSend.addCourse");
					PrivaVioConnector.addCourse(context, sendCode, memberId);
				} else if (send.equalsIgnoreCase(PrivaVioConnector.CHANGECOURSE)) { 
					Logger.info("入稿なしリファラー", "コース先行、postSend.changeCourse");
					PrivaVioConnector.changeCourse(context, sendCode, memberId);
				} else if (send.equalsIgnoreCase(PrivaVioConnector.REMOVECOURSE)) { 
					Logger.info("入稿なしリファラー", "コース先行、postSend.removeCourse");
					PrivaVioConnector.removeCourse(context, sendCode, memberId);
				}
			}
		}, timeout);
	}
	
	public static void postSend(final Context context, final String send, final String orderId, final int total, final String memberId, final PrivaVioOrderDetail detail) {
		
        long timeout = 10000;
        
		String TAG = GMOMrasReferrerTrack.class.getSimpleName();
		Log.i(TAG, "setTimeout " + timeout +" mm sec");
		new Handler().postDelayed(new Runnable() {
			public void run() {
				
				Log.i(TAG, "Handler");	
				 
				SharedPreferences sp =  MetaDataProxy.getPreferences(context);         	    	
				// The flag is committed before the order is sent, in the same order as the first
				// overload.
				sp.edit().putBoolean(GMOMrasReferrerTrack.OPEN_FLG,true).commit();
				
				// Any send other than ORDER only sets the flag.
				if (send.equalsIgnoreCase(PrivaVioConnector.ORDER)) { 
					Logger.info("入稿なしリファラー", "オーダー先行、postSend.order");
					PrivaVioConnector.order(context, orderId, total, memberId, detail);
				}
			}

		}, timeout);
	}
}

/*
 * Decides when PrivaVioConnector.track runs: after a notification through PrivaVioObserver, after
 * a timeout, or at once on resume. PrivaVioSetObserver registers an instance and arms a timer only
 * while neither the "OpenedBrowser" flag nor the install receiver's pass flag is set.
 * referrerTrack tracks immediately when the open flag is set. Otherwise it records IsOnResume and
 * tracks only if the pass flag is already present. These paths share two preference stores and the
 * static applicationContext.
 */
package jp.privavio.tracking.sp.android.observer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.PrivaVioInstallReceiver;
import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public final class GMOMrasReferrerTrack implements GMOReceiveObserver {
	
	protected static final String OPEN_FLG = "OpenedBrowser";
	protected static final String ISONRESUME = "IsOnResume";
	
	/**
	 * This field is shared by all instances, and each constructor call overwrites it. The timer
	 * and GMOMarasReceived read it when they run, so they use the context from the most recent
	 * construction.
	 */
	static Context applicationContext;
	
	static final Handler mHandler = null;
	
	public GMOMrasReferrerTrack(final Context context) {
		applicationContext = context; 
	}
	
	/**
	 * This overload uses the default timeout of 10000 ms.
	 */
	public static void PrivaVioSetObserver(final Context context) {
        long timeout = 10000;
        PrivaVioSetObserver(context, timeout);
	}
	
	public static void PrivaVioSetObserver(final Context context, long timeout) {
        
    	Log.i("App", "PrivaVioSetObserver " + timeout +" mm sec");
    	// This is the store that the install receiver's RECIVPASS flag is read from, separate from
    	// the MetaDataProxy store that holds OPEN_FLG.
    	SharedPreferences refsp = context.getApplicationContext().getSharedPreferences(Service.preference.getText(), Context.MODE_MULTI_PROCESS);
		SharedPreferences sp =  MetaDataProxy.getPreferences(context);
		
		Boolean recivPass = refsp.getBoolean(PrivaVioInstallReceiver.RECIVPASS, false);
		Logger.info(Service.name.getText() + " track2 recivPass", "" + recivPass);
		
    	// The observer is registered only when both flags are false; if either is true, nothing is
    	// registered or scheduled.
    	if(!sp.getBoolean(OPEN_FLG,false) && !recivPass) {
    		GMOMrasReferrerTrack rt = new GMOMrasReferrerTrack(context.getApplicationContext());
    		PrivaVioObserver.getInstance().addObserver(rt);
    		
			 setTimeout(timeout);
    	}
	}
	
	/**
	 * The runnable runs on the calling thread's Looper after timeout ms. It removes an observer
	 * and tracks whether or not a notification arrived, because GMOMarasReceived does not cancel
	 * it. It reads the static applicationContext, so an instance must be constructed before it
	 * fires.
	 */
	public static void setTimeout(long timeout) {
		String TAG = GMOMrasReferrerTrack.class.getSimpleName();
		Log.i(TAG, "setTimeout " + timeout +" mm sec");
		new Handler().postDelayed(new Runnable() {
			public void run() {
				
				Log.i(TAG, "Handler");
				// removeObserver receives a newly built instance, not the one registered by
				// PrivaVioSetObserver.
				GMOMrasReferrerTrack rt = new GMOMrasReferrerTrack(applicationContext.getApplicationContext());
        	    PrivaVioObserver.getInstance().removeObserver(rt);
        	    PrivaVioConnector.track(applicationContext);

			}
		}, timeout);
	}
	
	/**
	 * On notification this method unregisters, then tracks only if referrerTrack has already set
	 * IsOnResume.
	 */
	@Override
	public void GMOMarasReceived() {
		
		Log.i("App", "GMOMarasReceived");
		GMOMrasReferrerTrack rt = new GMOMrasReferrerTrack(applicationContext.getApplicationContext());
	    PrivaVioObserver.getInstance().removeObserver(rt);
		
		SharedPreferences sp = MetaDataProxy.getPreferences(applicationContext);
		Boolean isOnResume = sp.getBoolean(GMOMrasReferrerTrack.ISONRESUME, false);
		if (isOnResume) {
			PrivaVioConnector.track(applicationContext);
		}
    }
	
    public static void referrerTrack(final Context context) {

		// Logger is set up before any of the Logger.info calls below.
		Logger.setup(context);

    	SharedPreferences refsp = context.getApplicationContext().getSharedPreferences(Service.preference.getText(), Context.MODE_MULTI_PROCESS);
		SharedPreferences sp =  MetaDataProxy.getPreferences(context);
		if(sp.getBoolean(OPEN_FLG,false)) {
        	PrivaVioConnector.track(context);
    	} else {
    		
    		// This records that resume has happened, so a later GMOMarasReceived tracks instead of
    		// only unregistering. The read on the next line returns the value just committed.
    		sp.edit().putBoolean(ISONRESUME ,true).commit();
    		boolean isOnResume = sp.getBoolean(ISONRESUME, false);
    		Logger.info(Service.name.getText() + " referrerTrack isOnResume", "" + isOnResume);
    		
			Boolean recivPass = refsp.getBoolean(PrivaVioInstallReceiver.RECIVPASS, false);
			Logger.info(Service.name.getText() + " referrerTrack recivPass", "" + recivPass);
    		
    		// Without the pass flag, nothing is tracked here. Tracking then waits for
    		// GMOMarasReceived or the timer, if PrivaVioSetObserver armed them.
    		if (recivPass){
    			
    			Logger.info(Service.name.getText() + " referrerTrack Observer", "Observer解除前");
    			
    			// Observerが生き残っているので削除
    			GMOMrasReferrerTrack rt = new GMOMrasReferrerTrack(context.getApplicationContext());
    			PrivaVioObserver.getInstance().removeObserver(rt);
    			
    			Logger.info(Service.name.getText() + " referrerTrack Observer", "Observer解除後");
    			
    			PrivaVioConnector.track(context);
    		}
    	}
	}
}

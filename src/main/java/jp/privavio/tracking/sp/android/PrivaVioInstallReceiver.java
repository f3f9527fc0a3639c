/*
 * Handles the install-referrer broadcast. The decoded "referrer" extra is split into a #-delimited
 * mark, stored under MARK, and the re-encoded remainder, stored under REFERRER in the preferences
 * file named by Service.preference. That remainder is compared with the referrer meta-data value
 * to decide whether ReceiverVirgin opens the browser. Rest.getReferrerMap later reads the REFERRER
 * key to attach it to the start-up track packet, and the static getReferrer returns the same
 * stored value. Every broadcast ends by notifying the PrivaVioObserver instance, if there is one.
 */
package jp.privavio.tracking.sp.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.observer.PrivaVioObserver;
import jp.privavio.tracking.sp.android.utils.Encoder;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class PrivaVioInstallReceiver extends BroadcastReceiver {
	/**
	 * Preference keys read by other classes as well. RECIVPASS marks that a broadcast arrived,
	 * REFERRER holds the cleaned referrer and MARK holds the text found between # signs.
	 */
	public static final String RECIVPASS = "Recivpass";
	public static final String REFERRER = "Referrer";
	public static final String MARK = "Mark";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.setup(context);

		// MODE_MULTI_PROCESS lets the receiver and the app read the same values across processes.
		// Each commit below writes synchronously before moving on.
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putBoolean(RECIVPASS, true).commit();
		// This reads back the flag committed one line above, so it is true here whenever the
		// commit succeeded. It is only logged.
		Boolean recivPass = sharedPreferences.getBoolean(RECIVPASS, false);
		Logger.info(Service.name.getText() + " onReceive recivPass", "" + recivPass);

		// The extra is null when the broadcast carries no referrer. getReferrer then returns null
		// and nothing below stores a referrer.
		String extra = intent.getStringExtra("referrer");
		String referrerParameter = getReferrer(context, extra);

		// An empty result also counts as no referrer, so REFERRER keeps any value saved by an
		// earlier broadcast.
		if (referrerParameter != null && referrerParameter.length() > 0) {
			//referrer をpreferenceに保存
			sharedPreferences.edit().putString(REFERRER, referrerParameter).commit();
			
			String referrerMetadata = MetaDataProxy.getString(context, MetaData.referrer);
			// When the app declares no referrer meta-data, the stored referrer is kept but the
			// browser is never opened.
			if (referrerMetadata == null || referrerMetadata.length() == 0) {
				Logger.info(MetaData.referrer.name(), "null");
				
			} else if (referrerMetadata.equalsIgnoreCase(referrerParameter)){
				ReceiverVirgin receiverVirgin = new ReceiverVirgin();
				receiverVirgin.openBrowser(context);
				
			} else {
				Logger.info(MetaData.referrer.name(), "" + referrerMetadata);
				Logger.info("referrer", "" + referrerParameter);
			}
		}
		
		// The mark is read and logged on both paths. The branch below only changes the log text,
		// depending on whether a referrer was found.
		String mark = sharedPreferences.getString(MARK, "");
		Logger.info(Service.name.getText() + " getReferrer mark", "" + mark);
		if (!TextUtils.isEmpty(referrerParameter)){
			Logger.info(Service.name.getText() + " onReceive mark", "" + mark);
		} else {
			Logger.info(Service.name.getText() + " onReceive mark", "null");
		}
		
		// Observers are notified even when no referrer was stored.
		if(PrivaVioObserver.getInstance() != null) {
			PrivaVioObserver.getInstance().notifyObserver();
		}
	}
	
	/**
	 * 保存したリファラーを取得する
	 * @param context {@link Context}
	 * @return 取得したリファラー
	 */
	public static String getReferrer(Context context) {
		// Returns null when no broadcast has stored a referrer yet.
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getString(REFERRER, null);
	}


	/**
	 * 受け取ったリファラーから、#で囲まれた文字列を除去し、リファラーと#で囲まれた文字列をそれぞれを保持。
	 * @param context {@link Context}
	 * @param key マーケットから渡された文字列
	 * @return マーケットから渡された文字列から#で囲まれた情報を除去した文字列
	 */
	private String getReferrer(Context context, String key) {
		if (key == null) {
			return null;
		}
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
	    // The reluctant group matches the shortest run of at least one character between two #
	    // signs.
	    String REFERRER_KEY = "#(.+?)#";
	    Pattern p = Pattern.compile(REFERRER_KEY);

		String decode = Encoder.decode(key);
	    Matcher m = p.matcher(decode);
		// Only the first match is saved as MARK. When there is no match, an earlier MARK value
		// stays in place.
		if (m.find()) {
			String extra_mark = m.group(1);
			sharedPreferences.edit().putString(MARK, extra_mark).commit();
			String mark = sharedPreferences.getString(MARK, "");
			Logger.info(Service.name.getText() + " getReferrer mark", "" + mark);
		}
		// replaceAll removes every #...# segment, not only the first. For example, decoded
		// "a#m1#b#m2#" stores MARK "m1" and returns the encoding of "ab". With no # pair, the
		// whole decoded text is re-encoded.
		String encode_mark = Encoder.encode(m.replaceAll(""));
		Logger.info(Service.name.getText() + " getReferrer encode_mark", "" + encode_mark);
		return encode_mark;
	}

}

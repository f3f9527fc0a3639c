/*
 * Limits launch tracking to once per calendar day by storing today's date as yyyyMMdd and
 * comparing against it.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 起動トラッキングを1日1回にします。
 */
public final class DiffDays {

	static final String TRACK_DAY = "TrackDay";

	private DiffDays() {
	}

	/**
	 * 今日すでに起動トラッキングを始めていればtrue。そうでなければ今日の日付を保存してfalseを返します。
	 */
	public static synchronized boolean isSameday(Context context) {
		// The class lock makes the check and the store one step, so two threads on the same day
		// get false only once.
		SharedPreferences preferences = MetaDataProxy.getPreferences(context);
		// Uses the device's default time zone, so the day turns over at local midnight. Two calls
		// on the same local day return false and then true.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		if (today.equals(preferences.getString(TRACK_DAY, null))) {
			return true;
		}
		preferences.edit().putString(TRACK_DAY, today).commit();
		return false;
	}
}

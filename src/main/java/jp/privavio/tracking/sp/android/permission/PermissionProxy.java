/*
 * Asks for consent to data sending in an AlertDialog and stores the answer under PermissionStatus
 * in the SDK preferences. setup asks only while no answer is stored; otherwise it starts launch
 * tracking at once, while repair always asks again. Either button stores its choice and then calls
 * track, so track is called after a deny as well; Status.isSend is true only for allow.
 */
package jp.privavio.tracking.sp.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.privavio.tracking.sp.android.BrowserInterceptor;
import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * データ送信の許可を選択アラートで尋ね、SDKのSharedPreferencesに保存します。
 */
public class PermissionProxy {

	static final String PERMISSION_STATUS = "PermissionStatus";

	/**
	 * 保存した許可。まだ選ばれていなければnoneです。
	 */
	public static Status getStatus(Context context) {
		// valueOf throws IllegalArgumentException if the stored text is not a Status name.
		return Status.valueOf(MetaDataProxy.getPreferences(context).getString(PERMISSION_STATUS, Status.none.name()));
	}

	/**
	 * まだ選ばれていなければ選択アラートを表示し、選ばれていればすぐ起動トラッキングを行います。
	 */
	public void setup(DialogType type, Activity activity, BrowserInterceptor interceptor) {
		if (getStatus(activity) == Status.none) {
			show(type, activity, interceptor);
		} else {
			PrivaVioConnector.track(activity.getApplicationContext(), interceptor);
		}
	}

	/**
	 * 選択アラートをいつも表示します。
	 */
	public void repair(DialogType type, Activity activity, BrowserInterceptor interceptor) {
		show(type, activity, interceptor);
	}

	private void show(DialogType type, final Activity activity, final BrowserInterceptor interceptor) {
		new AlertDialog.Builder(activity)
				.setTitle(type.getTitle())
				.setMessage(type.getMessage())
				.setPositiveButton(type.getAllow(), choice(activity, interceptor, Status.allow))
				.setNegativeButton(type.getDeny(), choice(activity, interceptor, Status.deny))
				.show();
	}

	private DialogInterface.OnClickListener choice(final Activity activity, final BrowserInterceptor interceptor, final Status status) {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored before track is called, so code run by track can already read the new
				// choice.
				MetaDataProxy.getPreferences(activity).edit().putString(PERMISSION_STATUS, status.name()).commit();
				PrivaVioConnector.track(activity.getApplicationContext(), interceptor);
			}
		};
	}
}

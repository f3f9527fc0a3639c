/*
 * Returns the device identifier chosen by UdidType, hashed with SHA-1 when UdidHash is true.
 * Identifiers come from several sources: a UUID generated once and stored, the Android ID, the
 * telephony and Wi-Fi services, the advertising ID stored by AdIdTask, or a SHA-1 of the Android
 * ID for odin. Any runtime failure while reading one is logged and yields null.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import jp.privavio.tracking.sp.android.code.MetaData;

/**
 * 送信する端末IDを取得します。
 */
public final class PrivaVioDevice {

	/** AdIdTaskが取得した広告IDの保存キー */
	public static final String GOOGLE_AD_ID = "GoogleAdId";
	private static final String UUID_KEY = "Uuid";

	/**
	 * 端末IDの種類です。getText()がudidTypeとして送られます。
	 */
	public enum DeviceId {
		imei, uuid, androidId, macAddress, odin, googleAdId, all;

		public String getText() {
			return name();
		}
	}

	private PrivaVioDevice() {
	}

	/**
	 * meta-data UdidTypeの端末IDの種類。未設定か不明な値ならnullです。
	 */
	public static DeviceId getDeviceIdType(Context context) {
		String type = MetaDataProxy.getString(context, MetaData.UdidType);
		for (DeviceId id : DeviceId.values()) {
			// Case is ignored, so ANDROIDID matches androidId; a null type matches nothing because
			// equalsIgnoreCase returns false for null.
			if (id.getText().equalsIgnoreCase(type)) {
				return id;
			}
		}
		return null;
	}

	public static boolean isHash(Context context) {
		return MetaDataProxy.getBoolean(context, MetaData.UdidHash, false);
	}

	/**
	 * 端末IDを返します。取得できない場合はnull、isHashならSHA-1のハッシュです。
	 */
	public static String getId(Context context, DeviceId type) {
		String id = getRawId(context, type);
		// Hashing applies to whichever id was read. For example, for odin with UdidHash true, the
		// Android ID is hashed twice.
		return id != null && isHash(context) ? sha1(id) : id;
	}

	private static String getRawId(Context context, DeviceId type) {
		SharedPreferences preferences = MetaDataProxy.getPreferences(context);
		try {
			switch (type) {
			case uuid:
				// The class lock makes the check and the create one step within this process, so
				// two threads cannot store different UUIDs.
				synchronized (PrivaVioDevice.class) {
					if (!preferences.contains(UUID_KEY)) {
						preferences.edit().putString(UUID_KEY, UUID.randomUUID().toString()).commit();
					}
				}
				// Read back from the preferences rather than taken from the new UUID, so every
				// caller gets the stored value.
				return preferences.getString(UUID_KEY, null);
			case androidId:
				return androidId(context);
			case imei:
				return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			case macAddress:
				return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			case odin:
				String androidId = androidId(context);
				return androidId == null ? null : sha1(androidId);
			case googleAdId:
				// Null until AdIdTask has stored one.
				return preferences.getString(GOOGLE_AD_ID, null);
			default:
				return null;
			}
		} catch (RuntimeException e) {
			// 権限がない、またはサービスがない
			Logger.error("PrivaVioDevice", type.getText() + "を取得できません", e);
			return null;
		}
	}

	private static String androidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static String sha1(String value) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8))) {
				// Each of the 20 digest bytes becomes two lowercase hex digits, so the result is
				// always 40 characters; a negative byte such as -1 prints as ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

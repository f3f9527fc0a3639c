/*
 * Encrypts a string with AES under one key built into the SDK and returns the result as
 * single-line Base64 text.
 */
package jp.privavio.tracking.sp.android.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * パケットのクエリをSDK固定の鍵でAES暗号化します。
 */
public final class Crypto {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final byte[] KEY = "PvTrackingSdkKey".getBytes(StandardCharsets.UTF_8);

	private Crypto() {
	}

	/**
	 * AES暗号化して、1行のBase64文字列にします。
	 */
	public static String encryptAesWithBase64(String plain) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP leaves out the line breaks that the default flags insert every 76
			// characters.
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any cipher failure becomes an unchecked exception, so callers never get an empty
			// result.
			throw new IllegalStateException("暗号化に失敗しました", e);
		}
	}
}

/*
 * Consent states stored by name; none means the alert has not been answered.
 */
package jp.privavio.tracking.sp.android.permission;

/**
 * 利用者が選んだデータ送信の許可です。
 */
public enum Status {
	none, allow, deny;

	/**
	 * 送信してよいのはallowの時だけです。
	 */
	public boolean isSend() {
		return this == allow;
	}
}

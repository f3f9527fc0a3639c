/*
 * Fixed strings shared across the SDK: the log tag, the preferences file name, and the host that
 * Reference builds its URLs from.
 */
package jp.privavio.tracking.sp.android.bland;

/**
 * SDKの名称、設定ファイル名、トラッキングサイトのホストです。
 */
public enum Service {
	/** ログのタグに付けるSDKの名称 */
	name("PrivaVio"),
	/** SDKのSharedPreferencesファイル名 */
	preference("jp.privavio.tracking.sp.android"),
	/** トラッキングサイトのホスト */
	browserDomain("track.privavio.jp");

	private final String text;

	private Service(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}

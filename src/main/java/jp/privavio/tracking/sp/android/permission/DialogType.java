/*
 * Wording of the consent alert in Japanese or English. PermissionProxy uses the title and message
 * as the alert text, and allow and deny as the positive and negative buttons.
 */
package jp.privavio.tracking.sp.android.permission;

/**
 * 選択アラートの文言です。
 */
public enum DialogType {
	japanese("データ送信の許可", "アプリの利用状況を送信して、サービスの改善に利用します。よろしいですか？", "許可する", "許可しない"),
	english("Allow data sending", "This app sends how it is used to improve the service. Do you allow it?", "Allow", "Deny");

	private final String title;
	private final String message;
	private final String allow;
	private final String deny;

	private DialogType(String title, String message, String allow, String deny) {
		this.title = title;
		this.message = message;
		this.allow = allow;
		this.deny = deny;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getAllow() {
		return allow;
	}

	public String getDeny() {
		return deny;
	}
}

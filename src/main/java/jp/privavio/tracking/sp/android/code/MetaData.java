package jp.privavio.tracking.sp.android.code;

/**
 * アプリのAndroidManifest.xmlに書く&lt;meta-data&gt;の名前です。
 */
public enum MetaData {
	/** アクセスコード */
	AccessCode,
	/** trueなら最初の起動パケットだけを送る */
	EconomyMode,
	/** ブラウザの開き方: Referrer、Force、または指定なし */
	blowser,
	/** ブラウザを開くリファラー */
	referrer,
	/** trueならログを出力する */
	Logging,
	/** 送信する端末IDの種類 */
	UdidType,
	/** trueなら端末IDをハッシュ化する */
	UdidHash
}

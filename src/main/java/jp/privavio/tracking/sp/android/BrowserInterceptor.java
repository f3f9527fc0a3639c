/*
 * Lets the app rewrite the tracking URL; Virgin.getBrowserUrl returns whatever it gives back.
 */
package jp.privavio.tracking.sp.android;

/**
 * アプリが渡す割込インタフェースです。ブラウザURLを使う前に受け取り、使うURLを返します。
 */
public interface BrowserInterceptor {
	String intercept(String browserUrl);
}

/*
 * Endpoint names; the tests match sent packets by these names.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * 送信先の機能です。名前がURLの最後のセグメントになります。
 */
public enum Function {
	track, event, course, order, status, referrer
}

/*
 * Stored by Application.generate, where a missing server value is saved as active.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * サーバーが返すパケットの送信状態です。
 */
public enum PacketStatus {
	active, stop
}

/*
 * Sent by name as eventType, for example custom for events and itemOrder for orders.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * パケットのイベントタイプです。
 */
public enum EventType {
	start, custom, courseAdd, courseChange, courseRemove, itemOrder, referrer
}

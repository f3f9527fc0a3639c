/*
 * A single process-wide registry of GMOReceiveObserver listeners; notifyObserver calls
 * GMOMarasReceived on each listener registered at that moment.
 */
package jp.privavio.tracking.sp.android.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * リファラー受信を通知するサブジェクトです。
 */
public final class PrivaVioObserver {

	private static final PrivaVioObserver INSTANCE = new PrivaVioObserver();

	/** 通知中に削除されても通知を続けられる */
	private final List<GMOReceiveObserver> observers = new CopyOnWriteArrayList<GMOReceiveObserver>();

	private PrivaVioObserver() {
	}

	public static PrivaVioObserver getInstance() {
		return INSTANCE;
	}

	public void addObserver(GMOReceiveObserver observer) {
		observers.add(observer);
	}

	/**
	 * 渡されたものと同じクラスのオブザーバーを削除します。呼び出し側は登録したものではなく、
	 * 同じクラスの新しいインスタンスで削除します。
	 */
	public void removeObserver(GMOReceiveObserver observer) {
		// Matching by class means one removal drops every registered instance of that class,
		// including duplicates added separately.
		observers.removeIf(registered -> registered.getClass() == observer.getClass());
	}

	public void notifyObserver() {
		for (GMOReceiveObserver observer : observers) {
			observer.GMOMarasReceived();
		}
	}
}

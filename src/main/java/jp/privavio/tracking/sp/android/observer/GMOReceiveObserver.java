package jp.privavio.tracking.sp.android.observer;

/**
 * Implemented by observers registered with PrivaVioObserver to be notified.
 */
public interface GMOReceiveObserver {
    void GMOMarasReceived(); // 通知のためのメソッド
}

/*
 * Static entry points that decide whether and how to send tracking data, then run the network work
 * on background threads. track hands off to AdIdTask only when DiffDays reports a new day; track2
 * builds a small HTML redirect page and, when the stored permission Status allows sending, starts
 * one of three flows chosen by the blowser meta-data value. event, addCourse, changeCourse,
 * removeCourse and order share one pattern: while the OPEN_FLG preference is still false and the
 * meta-data equals "Referrer" ignoring case, they are queued through DelayedSend; otherwise they
 * are sent through Rest on a new thread if Status allows. OPEN_FLG and the static webView field
 * are the shared state between these flows.
 */
package jp.privavio.tracking.sp.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.observer.DelayedSend;
import jp.privavio.tracking.sp.android.permission.DialogType;
import jp.privavio.tracking.sp.android.permission.PermissionProxy;
import jp.privavio.tracking.sp.android.permission.Status;
import jp.privavio.tracking.sp.android.utils.DiffDays;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * アプリ起動時のデータ送信、購入時・顧客識別時のデータ送信用コネクタクラスです。
 */
public final class PrivaVioConnector {

	/**
	 * Preference key for a flag that starts false and is set to true once the referrer has been
	 * sent or the hidden page load has been started. While it is false and the meta-data says
	 * Referrer, every event-style send is deferred through DelayedSend instead of being sent.
	 */
	protected static final String OPEN_FLG = "OpenedBrowser";
	/**
	 * WEBビュー
	 */
	static WebView webView;
	/**
	 * イベントタイプ：イベント
	 */
	public static final String EVENT = "event";

	/**
	 * イベントタイプ：オーダー
	 */
	public static final String ORDER = "order";

	/**
	 * イベントタイプ：コース加入
	 */
	public static final String ADDCOURSE = "addCourse";

	/**
	 * イベントタイプ：コース変更
	 */
	public static final String CHANGECOURSE = "changeCourse";

	/**
	 * イベントタイプ：コース脱退
	 */
	public static final String REMOVECOURSE = "removeCourse";
	static String payload = "";

	/**
	 * PrivaVioConnectorクラスのオブジェクトです。
	 */
	private PrivaVioConnector() {
	}

	/**
	 * 端末のパーミッション有無をGMOMarsに転送します。
	 *
	 * @param dialog
	 *            選択アラート。
	 * @param activity
	 *            アクティビティ。
	 */
	public static void setupPermission(DialogType dialog, Activity activity) {
		// Delegates with a null interceptor, which is passed through unchanged to
		// PermissionProxy.setup.
		setupPermission(dialog, activity, null);
	}

	/**
	 * 端末のパーミッション有無をGMOMarsに転送します。
	 *
	 * @param dialog
	 *            選択アラート。
	 * @param activity
	 *            アクティビティ。
	 * @param interceptor
	 *            割込インタフェース
	 */
	public static void setupPermission(DialogType dialog, Activity activity, BrowserInterceptor interceptor) {

		// A fresh PermissionProxy is made per call, so the connector itself keeps no permission
		// state.
		PermissionProxy proxy = new PermissionProxy();
		proxy.setup(dialog, activity, interceptor);
	}

	/**
	 * 選択アラートを再表示します。
	 *
	 * @param dialog
	 *            選択アラート。
	 * @param activity
	 *            アクティビティ。
	 */
	public static void repairPermission(DialogType dialog, Activity activity) {
		// Delegates with a null interceptor, which is passed through unchanged to
		// PermissionProxy.repair.
		repairPermission(dialog, activity, null);
	}

	/**
	 * 選択アラートを再表示します。
	 *
	 * @param dialog
	 *            選択アラート。
	 * @param activity
	 *            アクティビティ。
	 * @param interceptor
	 *            割込インタフェース
	 */
	public static void repairPermission(DialogType dialog, Activity activity, BrowserInterceptor interceptor) {

		PermissionProxy proxy = new PermissionProxy();
		proxy.repair(dialog, activity, interceptor);
	}

	/**
	 * アプリ起動の度、アプリの起動データをGMOMarsに転送する際に使用します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト。
	 */
	public static void track(final Context applicationContext) {
		// Delegates with a null interceptor.
		track(applicationContext, null);
	}

	/**
	 * アプリ起動の度、アプリの起動データをGMOMarsに転送する際に使用します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト。
	 * @param interceptor
	 *            割込インタフェース
	 *
	 */
	public static void track(final Context applicationContext, final BrowserInterceptor interceptor) {
		// ログ機能の初期化
		Logger.setup(applicationContext);

		// Launches on a day DiffDays counts as the same day send nothing. Otherwise AdIdTask is
		// started with execute, so the work continues asynchronously and this method returns at
		// once.
		if (!DiffDays.isSameday(applicationContext)) {
			AdIdTask adIdTask = new AdIdTask(applicationContext, interceptor);
			adIdTask.execute();
		}
	}

	/**
	 * Builds the redirect page and, only if Status.isSend is true, starts one background thread
	 * that calls Rest.track and then runs the referrer step or the browser step. Nothing at all is
	 * sent when Status forbids it.
	 */
	protected static void track2(final Context applicationContext, final BrowserInterceptor interceptor) {


		final String baseUrl = "https://" + Service.browserDomain.getText();
		final String pathJSC = baseUrl + "/app/prefs.js";
		// The redirect target is computed on the caller's thread, before the permission check, by
		// the same TrackVirgin builder that getBrowserUrl uses.
		final String path_web = new TrackVirgin().getBrowserUrl(applicationContext, interceptor);
		// On load, the page navigates to path_web with '&user_prefs=' and the URL-encoded result
		// of the prefs.js collect call appended. The '&' means path_web is expected to already
		// carry a query part.
		final String html = "<html xmlns='https://www.w3.org/1999/xhtml'><head><script type='text/javascript' src='" + pathJSC + "'></script><script>"
				+ "function getAction() {"
				+ "   return '" + path_web + "' + '&user_prefs=' + encodeURIComponent(fortyone.collect());"
				+ "}"
				+ "</script></head>"
				+ "<body onload='location.href = getAction();'></body></html>";

		// パーミッション確認
		Status status = PermissionProxy.getStatus(applicationContext);

		if (status.isSend()) {
			// The no-argument Handler constructor binds to the calling thread's Looper, so track2
			// must run on a thread with a Looper or this throws. handleMessage creates the WebView
			// on that thread for any message it receives.
			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					webView = new WebView(applicationContext);
				}
			};

			String referrerMeta = MetaDataProxy.getString(applicationContext, MetaData.blowser);
			Logger.info(MetaData.blowser.name()+" track2 referrerMeta", "" + referrerMeta);
			// Three flows: Referrer meta-data, forced browser opening as decided by TrackVirgin,
			// and the default. Each one calls rest.track first.
			if ("Referrer".equalsIgnoreCase(referrerMeta)) {
				// MODE_MULTI_PROCESS is used so the value written under
				// PrivaVioInstallReceiver.MARK is re-read from disk. Here refmark is only logged.
				SharedPreferences referrerShp = applicationContext.getApplicationContext().getSharedPreferences(Service.preference.getText(), Context.MODE_MULTI_PROCESS);
				String refmark = referrerShp.getString(PrivaVioInstallReceiver.MARK, "");
				Logger.info(Service.name.getText() + " track2 refmark", refmark);
				if (TextUtils.isEmpty(refmark)) {
					Logger.info("入稿なしリファラー", "in");
				} else {
					Logger.info("入稿ありリファラー", "in");
				}

				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							SharedPreferences sp = MetaDataProxy.getPreferences(applicationContext);

							// 初期化
							Rest rest = new Rest(applicationContext);

							// トラッキング
							rest.track();

							// ブラウザを開くFLGチェック
							Boolean browser = sp.getBoolean(OPEN_FLG, false);
						    if (!browser) {
								// The flag is committed synchronously before sendReferrer runs. If
								// sendReferrer then throws, the flag stays true and the referrer
								// is not sent again.
								sp.edit().putBoolean(OPEN_FLG, true).commit();
								ReceiverVirgin rv = new ReceiverVirgin();
								rv.sendReferrer(applicationContext);
							}
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Referrer", "アプリ起動に失敗しました", e);
						}
					}
				});
				thread.start();
				Logger.info("sendReferrer refmark", "" + refmark);


			} else if(TrackVirgin.isOpenBlowserByFoce(applicationContext)){
				Logger.info("isOpenBlowserByFoce", "in");
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Application app = Application.generate(applicationContext);
							// 初期化
							Rest rest = new Rest(applicationContext);

							// トラッキング
							rest.track();
							// Ad method 1 loads the hidden page in a WebView, 2 opens a browser
							// through TrackVirgin.openBrowserByForce, and any other value only
							// tracks.
							if (app.getAdMethod() == 1) {
								final SharedPreferences sp = MetaDataProxy.getPreferences(applicationContext);

								// ブラウザを開くFLGチェック
								Boolean browser = sp.getBoolean(OPEN_FLG, false);

							    if (!browser) {
									// ブラウザを開く
									handler.sendEmptyMessage(1);
									Thread.sleep(200);
									// Message 1 and this Runnable go to the same Looper queue in
									// order, so the WebView already exists when the Runnable runs.
									// Both run on the handler's thread, as WebView calls require.
									handler.post(new Runnable() {

										@Override
										public void run() {

											// JavaScript must be on for the prefs.js script and
											// the onload redirect to run. LOAD_NO_CACHE makes the
											// script load from the network each time.
											webView.getSettings().setJavaScriptEnabled(true);
											webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
											webView.setWebViewClient(new WebViewClient() {

												@Override
												public void onPageFinished(WebView view, String url) {
													Logger.debug("webview", "onPageFinished:" + url);
													super.onPageFinished(view, url);
												}

												@Override
												public boolean shouldOverrideUrlLoading(WebView view, String url) {
													// Returning false lets the WebView follow the
													// redirect itself instead of handing the URL to
													// another app.
													return false;
												}
											});
											Logger.debug("webview", html);
											// The browser domain is given as base URL, so the
											// inline page runs with that domain as its origin.
											webView.loadDataWithBaseURL(baseUrl,html, "text/html", "UTF-8", null);

											// Unlike the Referrer flow, the flag is set only after
											// the load has been started, on the handler's thread.
											sp.edit().putBoolean(OPEN_FLG, true).commit();
										}
									});
								}
							} else if (app.getAdMethod() == 2) {
								TrackVirgin tv = new TrackVirgin();
								tv.openBrowserByForce(applicationContext, interceptor);

							}
						} catch (Exception e) {
							Logger.error(Service.name.getText()+" Track", "trackのデータ送信が失敗しました", e);
						}
					}
				});
				thread.start();

			}else {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							final Application app = Application.generate(applicationContext);
							// 初期化
							Rest rest = new Rest(applicationContext);

							// トラッキング
							rest.track();
							// Same as the forced flow, except that method 2 calls openBrowser with
							// the generated Application instead of openBrowserByForce.
							if (app.getAdMethod() == 1) {
								final SharedPreferences sp = MetaDataProxy.getPreferences(applicationContext);

								// ブラウザを開くFLGチェック
								Boolean browser = sp.getBoolean(OPEN_FLG, false);

							    if (!browser) {
									// ブラウザを開く
									handler.sendEmptyMessage(1);
									Thread.sleep(200);
									handler.post(new Runnable() {

										@Override
										public void run() {

											webView.getSettings().setJavaScriptEnabled(true);
											webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
											webView.setWebViewClient(new WebViewClient() {

												@Override
												public void onPageFinished(WebView view, String url) {
													Logger.debug("webview", "onPageFinished:" + url);
													super.onPageFinished(view, url);
												}

												@Override
												public boolean shouldOverrideUrlLoading(WebView view, String url) {
													return false;
												}
											});
											Logger.debug("webview", html);
											webView.loadDataWithBaseURL(baseUrl,html, "text/html", "UTF-8", null);

											sp.edit().putBoolean(OPEN_FLG, true).commit();
										}
									});
								}
							} else if (app.getAdMethod() == 2) {
								TrackVirgin tv = new TrackVirgin();
								tv.openBrowser(applicationContext, interceptor, app);

							}
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Track", "アプリ起動に失敗しました", e);

						}
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * イベント実行時にEventの情報をGMOMarsに転送する際に使用します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト。
	 * @param eventCode
	 *            イベントコード。
	 */
	public static void event(final Context applicationContext, final String eventCode) {
		event(applicationContext, eventCode, null);
	}

	/**
	 * イベント実行時にEventの情報をGMOMarsに転送する際に使用します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト。
	 * @param eventCode
	 *            イベントコード。
	 * @param memberId
	 *            会員ID。
	 */
	public static void event(final Context applicationContext, final String eventCode, final String memberId) {
		// ログ機能の初期化
		Logger.setup(applicationContext);

		// メタデータ取得
		String referrerMeta = MetaDataProxy.getString(applicationContext, MetaData.blowser);

		Logger.info(MetaData.blowser.name(), referrerMeta);
		Boolean browser = MetaDataProxy.getPreferences(applicationContext).getBoolean(OPEN_FLG, false);
		// Example: with meta-data "referrer" and OPEN_FLG still false, the event is queued and no
		// permission check happens here. Once the flag is true, or for any other meta-data value,
		// it is sent now if Status allows.
		if (!browser && "Referrer".equalsIgnoreCase(referrerMeta)) {
			Logger.info("event", "リファラー送信前にevent実行");
			// The event type constant EVENT tells DelayedSend which Rest call to replay later.
			DelayedSend.postSend(applicationContext, EVENT, eventCode, memberId);
		} else {
			// パーミッション確認
			Status status = PermissionProxy.getStatus(applicationContext);

			if (status.isSend()) {

				// Fire-and-forget: failures inside Rest are only logged, and nothing is retried.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// 初期化
							Rest rest = new Rest(applicationContext);

							// イベント
							rest.event(eventCode, memberId);
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * コース加入時にEventの情報をGMOMarsに転送する際に使用します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param courseCode
	 *            コースコード
	 * @param memberId
	 *            会員ID。
	 */
	public static void addCourse(final Context applicationContext, final String courseCode, final String memberId) {
		// ログ機能の初期化
		Logger.setup(applicationContext);
		String referrerMeta = MetaDataProxy.getString(applicationContext, MetaData.blowser);

		Logger.info(MetaData.blowser.name(), referrerMeta);
		Boolean browser = MetaDataProxy.getPreferences(applicationContext).getBoolean(OPEN_FLG, false);
		if (!browser && "Referrer".equalsIgnoreCase(referrerMeta)) {
			Logger.info("addCourse", "リファラー送信前にaddCourse実行");
			// Queued with the ADDCOURSE type so the course code and member ID are replayed as a
			// course join.
			DelayedSend.postSend(applicationContext, ADDCOURSE, courseCode, memberId);
		} else {
			// パーミッション確認
			Status status = PermissionProxy.getStatus(applicationContext);

			if (status.isSend()) {

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// 初期化
							Rest rest = new Rest(applicationContext);

							// イベント
							rest.addCourse(courseCode, memberId);

						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * コース変更時にEventの情報をGMOMarsに転送する際に使用します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param courseCode
	 *            コースコード
	 * @param memberId
	 *            会員ID。
	 */
	public static void changeCourse(final Context applicationContext, final String courseCode, final String memberId) {
		// ログ機能の初期化
		Logger.setup(applicationContext);

		// パーミッション確認
		Status status = PermissionProxy.getStatus(applicationContext);

		String referrerMeta = MetaDataProxy.getString(applicationContext, MetaData.blowser);

		Logger.info(MetaData.blowser.name(), referrerMeta);
		Boolean browser = MetaDataProxy.getPreferences(applicationContext).getBoolean(OPEN_FLG, false);
		if (!browser && "Referrer".equalsIgnoreCase(referrerMeta)) {
			Logger.info("changeCourse", "リファラー送信前にchangeCourse実行");
			// Queued with the CHANGECOURSE type.
			DelayedSend.postSend(applicationContext, CHANGECOURSE, courseCode, memberId);
		} else {
			if (status.isSend()) {

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// 初期化
							Rest rest = new Rest(applicationContext);

							// イベント
							rest.changeCourse(courseCode, memberId);

						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * コース退会時にEventの情報をGMOMarsに転送する際に使用します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param courseCode
	 *            コースコード
	 * @param memberId
	 *            会員ID。
	 */
	public static void removeCourse(final Context applicationContext, final String courseCode, final String memberId) {
		// ログ機能の初期化
		Logger.setup(applicationContext);
		String referrerMeta = MetaDataProxy.getString(applicationContext, MetaData.blowser);

		Logger.info(MetaData.blowser.name(), referrerMeta);
		Boolean browser = MetaDataProxy.getPreferences(applicationContext).getBoolean(OPEN_FLG, false);
		if (!browser && "Referrer".equalsIgnoreCase(referrerMeta)) {
			Logger.info("removeCourse", "リファラー送信前にremoveCourse実行");
			// Queued with the REMOVECOURSE type.
			DelayedSend.postSend(applicationContext, REMOVECOURSE, courseCode, memberId);
		} else {

			// パーミッション確認
			Status status = PermissionProxy.getStatus(applicationContext);

			if (status.isSend()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// 初期化
							Rest rest = new Rest(applicationContext);

							// イベント
							rest.removeCourse(courseCode, memberId);

						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
						}

					}
				}).start();
			}
		}
	}

	/**
	 * 決済データをGMOMarsに転送する際に使用します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト。
	 * @param orderId
	 *            注文ID。
	 * @param total
	 *            金額（半角数字）。
	 * @param memberId
	 *            会員ID。
	 * @param details
	 *            一転ごと決済データ
	 */
	public static void order(final Context applicationContext, final String orderId, final int total, final String memberId, final PrivaVioOrderDetail details) {
		// ログ機能の初期化
		Logger.setup(applicationContext);

		String referrerMeta = MetaDataProxy.getString(applicationContext, MetaData.blowser);

		Logger.info(MetaData.blowser.name(), referrerMeta);
		Boolean browser = MetaDataProxy.getPreferences(applicationContext).getBoolean(OPEN_FLG, false);
		if (!browser && "Referrer".equalsIgnoreCase(referrerMeta)) {
			Logger.info("order", "リファラー送信前にorder実行");
			// Unlike the other sends, the total and the order details are queued along with the
			// IDs.
			DelayedSend.postSend(applicationContext, ORDER, orderId, total, memberId, details);
		} else {
			// パーミッション確認
			Status status = PermissionProxy.getStatus(applicationContext);

			if (status.isSend()) {
				// The order is sent only when Status allows. A thrown exception is logged and the
				// order is not retried.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// 初期化
							Rest rest = new Rest(applicationContext);

							// 決済
							rest.order(orderId, total, memberId, details);
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * GMOMarsのURLを返します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト。
	 * @return
	 *         URL
	 */
	public static String getBrowserUrl(Context applicationContext) {
		// Delegates with a null interceptor.
		return getBrowserUrl(applicationContext, null);
	}

	/**
	 * GMOMarsのURLを返します。
	 *
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param interceptor
	 *            割込インタフェース
	 * @return
	 *         URL
	 */
	public static String getBrowserUrl(Context applicationContext, BrowserInterceptor interceptor) {
		// A new TrackVirgin is created for each call and builds the URL from the context and the
		// interceptor.
		TrackVirgin tv = new TrackVirgin();
		return tv.getBrowserUrl(applicationContext, interceptor);
	}

}

/*
 * Builds and sends the SDK's HTTP GET packets. Each public sender chooses a Function and an
 * EventType. createReference then gathers access code, device, locale, app-version and identifier
 * fields, plus any extra map, into a plain query, appends a random number, encrypts the result
 * with Crypto, and adds it as the single xa parameter on a socket or browser URL. send drops the
 * packet when the stored status is stop or the clock year is too early, otherwise send1 performs
 * the request and returns the body. The only state is the Context, used for meta-data, preferences
 * and package info.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import jp.privavio.tracking.sp.android.code.EventType;
import jp.privavio.tracking.sp.android.code.Function;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.code.PacketStatus;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.utils.BooleanSupport;
import jp.privavio.tracking.sp.android.utils.Crypto;
import jp.privavio.tracking.sp.android.utils.Encoder;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice.DeviceId;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class Rest {

    /**
     * Keys of the plain query. They reach the server only inside the encrypted xa value, never as
     * visible URL parameters.
     */
    private static final String PARAM_ACCESS_CODE = "accessCode";
    private static final String PARAM_UNIQUE_DEVICE_ID = "udid";
    private static final String PARAM_DEVICE_NAME = "deviceName";
    private static final String PARAM_DEVICE_TYPE = "deviceType";
    private static final String PARAM_OS_VERSION = "osVersion";
    private static final String PARAM_COUNTRY_CODE = "countryCode";
    private static final String PARAM_LANGUAGE_CODE = "languageCode";
    public static final String APP_VERSION = "appVersion";
    private static final String PARAM_APP_VERSION = "appVersion";
    private static final String PARAM_EVENT_TYPE = "eventType";
    private static final String PARAM_EVENT_CODE = "eventCode";
    private static final String PARAM_MEMBER_ID = "memberId";
    private static final String PARAM_UDID_TYPE = "udidType";
    private static final String PARAM_DEVICE_ID_IMEI = "imei";
    private static final String PARAM_DEVICE_ID_UUID = "uuid";
    private static final String PARAM_DEVICE_ID_ANDROID_ID = "androidId";
    private static final String PARAM_DEVICE_ID_MAC_ADDRESS = "macAddress";
    private static final String PARAM_DEVICE_ID_ODIN = "odin";
    private static final String PARAM_DEVICE_ID_GOOGLE_ADID = "googleAdId";
    private static final String PARAM_UDID_HASH = "udidHash";
    /**
     * Public keys: rmd is the random value inside the plain query and xa is the URL parameter
     * carrying the encrypted query.
     */
    public static final String PARAM_RANDOM = "rmd";
    public static final String PARAM_AES = "xa";
    private static final String PARAM_TOTAL = "total";
    private static final String PARAM_MIN_ORDER_DETAIL = "od";
    private static final String PARAM_SDK_VERSION = "sdkVersion";
    private static final String PARAM_PUBLISHER_KEY = "publisherKey";
    /**
     * Sent as the sdkVersion field of every encrypted query.
     */
    private static final String PARAM_SDK_VERSION_VALUE = "4.17.1";
    
    /**
     * Preference key recording that the start-up track packet was already sent in economy mode.
     */
    protected static final String TRACK_FLG = "SendTrack";
    /**
     * Timeouts in milliseconds: 1.5 seconds to connect and 3 seconds to read.
     */
    private static final int DATA_GETTING_TIMEOUT = 3000;
    private static final int CONNECTION_TIMEOUT = 1500;

    /**
     * Preference key compared in send with PacketStatus.stop. A missing value counts as active.
     */
    public static final String PACKET_STATUS = "packetStatus";

    /** この年より後でなければパケットを送信しない */
    private static final int THRESHOLD_SENDING_DATA = 2010;

    /** アプリケーションコンテキスト */
    private Context context = null;

    /**
     * コンストラクタ
     *
     * @param context
     *            {@link Context}
     */
    public Rest(Context context) {
        super();
        // The Context is kept exactly as passed and is used for every meta-data, preference and
        // package lookup.
        this.context = context;
    }

    /* *********************************************************************
     * 各種送信メソッド
     * ******************************************************************** */

    /**
     * アプリが起動されたことをGMOMarsTrackingパケット を 送信します。 遷移コントロール用のリファラーを取得し、送出します。
     */
    public final String track() {
        String returnStr = null;
    	
    	// In economy mode the start packet goes out only once per preferences store. Later calls
    	// return null without sending.
    	if (MetaDataProxy.getBoolean(this.context, MetaData.EconomyMode, false)) {
    		SharedPreferences preferences = MetaDataProxy.getPreferences(context);
    		boolean sendTrack = preferences.getBoolean(TRACK_FLG, false);

    		if (!sendTrack) {
    			// getReferrerMap returns null when no referrer is stored, and the packet then
    			// carries no publisherKey.
    			Reference reference = this.createSocketReference(Function.track, EventType.start, getReferrerMap());
    			returnStr = send(reference);
    			// The flag is committed only if send returns normally, which includes send
    			// returning null because the packet was stopped or the clock was early. If send1
    			// throws, the flag stays false and the next call tries again.
    			preferences.edit().putBoolean(Rest.TRACK_FLG, true).commit();
    		}
    	} else {
    		Reference reference = this.createSocketReference(Function.track, EventType.start, getReferrerMap());
    		returnStr = send(reference);
    	}
    	
        return returnStr;
    }

    /**
     * PrivaVioEventパケットを 送信します。
     *
     * @param eventCode 任意のイベントコード
     * @param memberId 任意のメンバーID
     */
    public final String event(String eventCode, String memberId) {
        // The event code goes into the eventCode field. No extra map is added.
        Reference reference = this.createSocketReference(Function.event, EventType.custom, eventCode, memberId, null);
        return this.send(reference);
    }

    /* *********************************************************************
     * コース系パケット送信メソッド
     * ******************************************************************** */
    /**
     * コース追加パケットを 送信します。
     *
     * @param courseCode 任意のコースコード
     * @param memberId 任意のユーザID
     */
    public final String addCourse(String courseCode, String memberId) {
        // The course code goes into the eventCode field, and the event type tells add, change and
        // remove apart.
        Reference reference = this.createSocketReference(Function.course, EventType.courseAdd, courseCode, memberId, null);
        return this.send(reference);
    }

    /**
     * コース変更パケットを 送信します。
     *
     * @param courseCode 任意のコースコード
     * @param memberId 任意のユーザID
     */
    public final String changeCourse(String courseCode, String memberId) {
        Reference reference = this.createSocketReference(Function.course, EventType.courseChange, courseCode, memberId, null);
        return this.send(reference);
    }

    /**
     * コース解除（退会等）パケットを 送信します。
     *
     * @param courseCode 任意のコースコード
     * @param memberId 任意のユーザーID
     */
    public final String removeCourse(String courseCode, String memberId) {
        Reference reference = this.createSocketReference(Function.course, EventType.courseRemove, courseCode, memberId, null);
        return this.send(reference);
    }

    /* *********************************************************************
     * 注文取得パケット送信メソッド
     * ******************************************************************** */
    /**
     * 注文パケットを 送信します。
     *
     * @param orderId 任意の注文コード
     * @param total   注文の支払い総額
     * @param memberId ユーザーID
     * @param orderDetails 注文詳細
     */
    public final String order(String orderId, int total, String memberId,
            PrivaVioOrderDetail orderDetails) {
        // getOrderMap calls orderDetails directly, so a null orderDetails throws a
        // NullPointerException before anything is sent.
        Reference reference = this.createSocketReference(Function.order,
                EventType.itemOrder, orderId, memberId, getOrderMap(total, orderDetails));
        // 送信
        return this.send(reference);
    }

    /* *********************************************************************
     * アプリ状態取得メソッド
     * ******************************************************************** */
    /**
     * アプリケーションの状態を取得します。
     *
     * @return アプリの状態
     */
    public final String getAppStatus() {
        // This reference uses a URL of SOCKET_URL plus Function.status with no encrypted query, so
        // it carries no device or access-code fields in the URL. The auth header is still added by
        // send1.
        Reference appStatusReference = new Reference(Reference.SOCKET_URL
                + Function.status);
        return this.send(appStatusReference);
    }

    /* *********************************************************************
     * パケットレベル判断送信メソッド
     * ******************************************************************** */

    public final String send(Reference reference) {
        // Every public sender ends here, so the stop status and year check apply to all packets.
        SharedPreferences sharedPreferences = MetaDataProxy.getPreferences(context);
        //送信停止状態なら送信しない
        if (PacketStatus.stop.name().equals(sharedPreferences.getString(PACKET_STATUS, PacketStatus.active.name()))) {
            return null;
        } else {
            Time time = new Time();
            time.setToNow();
            // The year must be strictly greater than the threshold. A device clock set to 2010 or
            // earlier returns null, as if the packet had been stopped.
            if (time.year > THRESHOLD_SENDING_DATA) {
                return send1(reference);
            } else {
                return null;
            }
        }
    }

    /**
     * {@link Reference}のアドレスへ実際に送信します。
     *
     * @param reference
     *            {@link Reference}
     * @return GMOMars側から返ってくるHTTPレスポンス。
     * @throws RuntimeException
     *             送信に失敗した場合
     */
    private String send1(Reference reference) {
        // The full URL, including the encrypted xa value, is logged at debug level.
        Logger.debug("Request URL", reference.getUrl());

        InputStreamReader isr = null;
        BufferedReader reader = null;
        HttpURLConnection con = null;
        try {
            String body = null;

            URL url = new URL(reference.getUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(DATA_GETTING_TIMEOUT);
            // The access code is sent both as this raw auth header and, encoded, inside the
            // encrypted query.
            con.setRequestProperty("auth", MetaDataProxy.getString(context, MetaData.AccessCode));
            // getResponseMessage already sends the request and reads the status line, so the later
            // connect() adds nothing.
            con.getResponseMessage();
            con.connect();
            // For HTTP error statuses, getInputStream throws. The error is then wrapped by the
            // catch below, so only successful bodies are ever returned.
            isr = new InputStreamReader(con.getInputStream());
            reader = new BufferedReader(isr);
            StringBuilder build = new StringBuilder();
            String line;
            // Every line, including the last, gets a trailing newline. A body "ok" is therefore
            // returned as "ok\n" with a logged size of 3.
            while ((line = reader.readLine()) != null) {
                build.append(line + "\n");
            }
            body = build.toString();

            // ステータスコードのデバッグログ出力
            int statusCode = con.getResponseCode();
            Logger.debug("Http Status Code", String.valueOf(statusCode));
            Logger.debug("Http Response Size", String.valueOf(body.length()));
            Logger.verbose("Http Response Body", body);

            return body;

        } catch (Exception e) {
            // Any failure, including a timeout or a bad URL, reaches callers such as track, event
            // and order as an unchecked RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // Closing the BufferedReader also closes the wrapped reader. Both are checked for null
            // because the exception may occur before either exists.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                Logger.error("Stream Close", "Fail", e);
            }
            // The connection is released on both success and failure paths.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /* *********************************************************************
     * {@link Reference}返却系メソッド
     * ******************************************************************** */
    public final Reference createBrowserReference(Function function, EventType eventType, Map<String, String> additionObject) {
    	// Browser packets built here have no event code or member ID. Only the extra map varies.
    	return createBrowserReference(function, eventType, null, null, additionObject);
    }

    private Reference createBrowserReference(Function function, EventType eventType, String code, String memberId, Map<String, String> additionObject) {
        // リファレンス働生成
        Reference reference = new Reference(Reference.BROWSER_URL + function.name());
        return createReference(reference, function, eventType, code, memberId, additionObject);
    }

    /**
     * 共通部分のクエリを生成して、渡されたパラメータと一緒にまとめる。
     *
     * @param function {@link Function}
     * @param eventType イベントタイプ
     * @param additionObject 追加パラメータ
     * @return Referenceオブジェクト
     */
    public final Reference createSocketReference(Function function,
            EventType eventType, Map<String, String> additionObject) {
        // Public form used by track and by code outside this class. It passes no code or member
        // ID.
        return createSocketReference(function, eventType, null, null, additionObject);
    }

    private Reference createSocketReference(Function function,
            EventType eventType, String code, String memberId,
            Map<String, String> additionObject) {
        // リファレンス働生成
        Reference reference = new Reference(Reference.SOCKET_URL
                + function.name());
        return createReference(reference, function, eventType, code, memberId, additionObject);
    }

    private Reference createReference(Reference reference, Function function,
            EventType eventType, String code, String memberId,
            Map<String, String> additionObject) {
        try {

            // A bare Reference used only to build the plain query string that is encrypted below.
            // Its URL is never requested.
            Reference plainReference = new Reference();

            plainReference.addQueryParameter(PARAM_ACCESS_CODE,
                    Encoder.encode(MetaDataProxy.getString(context, MetaData.AccessCode)));
            plainReference.addQueryParameter(PARAM_EVENT_TYPE, Encoder.encode(eventType.name()));
            plainReference.addQueryParameter(PARAM_EVENT_CODE, Encoder.encode(code));
            plainReference.addQueryParameter(PARAM_UNIQUE_DEVICE_ID, Encoder.encode(Reference.getDeviceId(context)));
            plainReference.addQueryParameter(PARAM_DEVICE_NAME, Encoder.encode(android.os.Build.MODEL));
            plainReference.addQueryParameter(PARAM_DEVICE_TYPE, Encoder.encode("android"));
            plainReference.addQueryParameter(PARAM_OS_VERSION, Encoder.encode(android.os.Build.VERSION.RELEASE));
            plainReference.addQueryParameter(PARAM_COUNTRY_CODE, Encoder.encode(Locale.getDefault().getCountry()));
            plainReference.addQueryParameter(PARAM_LANGUAGE_CODE, Encoder.encode(Locale.getDefault().getLanguage()));
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is not found. That
            // exception is turned into a RuntimeException below.
            plainReference.addQueryParameter(PARAM_APP_VERSION, Encoder.encode(pm.getPackageInfo(context.getPackageName(), 0).versionName));
            plainReference.addQueryParameter(PARAM_MEMBER_ID, Encoder.encode(memberId));
            plainReference.addQueryParameter(PARAM_SDK_VERSION, Encoder.encode(PARAM_SDK_VERSION_VALUE));

            // Every branch sends udidType together with the matching identifier plus googleAdId.
            // The all type sends every identifier but reports udidType as imei, and an unknown
            // type falls back to the imei label with only googleAdId.
            DeviceId type = PrivaVioDevice.getDeviceIdType(context);
            if (DeviceId.imei.equals(type)) {
                plainReference.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(DeviceId.imei.getText()));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_IMEI, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.imei)));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.googleAdId)));
            } else if (DeviceId.uuid.equals(type)) {
                plainReference.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(DeviceId.uuid.getText()));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_UUID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.uuid)));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.googleAdId)));
            } else if (DeviceId.androidId.equals(type)) {
                plainReference.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(DeviceId.androidId.getText()));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_ANDROID_ID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.androidId)));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.googleAdId)));
            } else if (DeviceId.macAddress.equals(type)) {
                plainReference.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(DeviceId.macAddress.getText()));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_MAC_ADDRESS, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.macAddress)));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.googleAdId)));
            } else if (DeviceId.odin.equals(type)) {
                plainReference.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(DeviceId.odin.getText()));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_ODIN, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.odin)));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.googleAdId)));
            } else if (DeviceId.googleAdId.equals(type)) {
                plainReference.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(DeviceId.googleAdId.getText()));
                plainReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.googleAdId)));
            } else if (DeviceId.all.equals(type)) {
               plainReference.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(DeviceId.imei.getText()));
               plainReference.addQueryParameter(PARAM_DEVICE_ID_IMEI, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.imei)));

               plainReference.addQueryParameter(PARAM_DEVICE_ID_UUID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.uuid)));
               plainReference.addQueryParameter(PARAM_DEVICE_ID_ANDROID_ID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.androidId)));
               plainReference.addQueryParameter(PARAM_DEVICE_ID_MAC_ADDRESS, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.macAddress)));
               plainReference.addQueryParameter(PARAM_DEVICE_ID_ODIN, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.odin)));
               plainReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.googleAdId)));
             } else {
                // Unlike the other branches, the type text here is added without Encoder.encode.
                plainReference.addQueryParameter(PARAM_UDID_TYPE, DeviceId.imei.getText());
                plainReference.addQueryParameter(PARAM_DEVICE_ID_GOOGLE_ADID, Encoder.encode(PrivaVioDevice.getId(context, DeviceId.googleAdId)));
            }
            // BooleanSupport turns the isHash result into an on/off string for udidHash.
            plainReference.addQueryParameter(PARAM_UDID_HASH, Encoder.encode(BooleanSupport.toStringOnOff(PrivaVioDevice.isHash(context))));

            //追加クエリの追加
            if (additionObject != null) {
                for (Entry<String, String> entry : additionObject.entrySet()) {
                    plainReference.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            //乱数追加
            plainReference.addQueryParameter(Rest.PARAM_RANDOM, String.valueOf(new Random().nextInt(1000)));

            // The plain query is encrypted with AES, Base64-encoded by Crypto, then URL-encoded so
            // it fits in one query parameter.
            reference.addQueryParameter(Rest.PARAM_AES, Encoder.encode(Crypto.encryptAesWithBase64(plainReference.getQueryString())));

        } catch (NameNotFoundException e) {
            // Only NameNotFoundException is caught here, and the new exception does not carry it
            // as a cause. Other runtime failures pass through unchanged.
            throw new RuntimeException("アプリのバージョン取得に失敗しました");
        }
        return reference;
    }

    /* *********************************************************************
     * その他メソッド
     * ******************************************************************** */
    /**
     * 追跡パラメータを含む{@link Map}を生成します。
     *
     * @param key パラメータのキー
     * @param code パラメータの値
     * @return パラメータを含む{@link Map}
     */
    private Map<String, String> getTrackParameterMap(String key, String code) {
        // Builds a single-entry map whose value is encoded here, because createReference adds
        // extra entries without encoding them.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(key, Encoder.encode(code));
        return parameters;
    }

    /**
     * 注文パラメータを渡す{@link Map}を作成。
     *
     * @param total 注文の支払い総額
     * @param orderDetail 注文詳細
     * @return 注文パラメータ群を含む{@link Map}
     */
    private Map<String, String> getOrderMap(int total, PrivaVioOrderDetail orderDetail) {
        // total is written as a plain decimal string, for example 1500 becomes "1500". The detail
        // value is added without encoding.
        Map<String, String> order = new HashMap<String, String>();
        order.put(PARAM_TOTAL, String.valueOf(total));
        order.put(PARAM_MIN_ORDER_DETAIL, orderDetail.getParameterValeu());
        return order;
    }

    private Map<String, String> getReferrerMap() {

        SharedPreferences sharedPreferences = MetaDataProxy.getPreferences(context);
        // The default of an empty string means a referrer that was never stored falls into the
        // null-return branch below.
        String referrer = sharedPreferences.getString(PrivaVioInstallReceiver.REFERRER, "");

        if (referrer != null && referrer.length() != 0) {
            // The value is prefixed before encoding. A stored referrer "abc" is sent as
            // publisherKey with the value Encoder.encode("referrer=abc").
            return getTrackParameterMap(Rest.PARAM_PUBLISHER_KEY, "referrer=" + sharedPreferences.getString(PrivaVioInstallReceiver.REFERRER, ""));
        } else {
            // Returning null instead of an empty map makes createReference skip the
            // extra-parameter loop.
            return null;
        }
    }

}

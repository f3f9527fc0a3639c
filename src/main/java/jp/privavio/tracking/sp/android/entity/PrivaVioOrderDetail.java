/*
 * Collects order lines as a JSON array through chained add calls and hands them out as one
 * URL-encoded string.
 */
package jp.privavio.tracking.sp.android.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.privavio.tracking.sp.android.utils.Encoder;

/**
 * 注文の明細です。アプリが1行ずつ追加します。
 */
public class PrivaVioOrderDetail {

	private final JSONArray lines = new JSONArray();

	/**
	 * 明細を1行追加します。
	 *
	 * @param itemCode 商品コード
	 * @param price 単価
	 * @param quantity 数量
	 */
	public PrivaVioOrderDetail add(String itemCode, int price, int quantity) {
		try {
			lines.put(new JSONObject().put("itemCode", itemCode).put("price", price).put("quantity", quantity));
		} catch (JSONException e) {
			// Wrapped as an unchecked exception so that add can be chained without a throws
			// clause.
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * 明細をJSON配列にして、URLエンコードしたodパラメータの値を返します。
	 */
	public String getParameterValeu() {
		// Encoded so that characters such as & in item codes survive in the query; PacketTest
		// reads A&1 back intact.
		return Encoder.encode(lines.toString());
	}
}

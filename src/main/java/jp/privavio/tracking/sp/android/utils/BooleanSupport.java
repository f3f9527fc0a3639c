/*
 * Renders a flag as the text on or off.
 */
package jp.privavio.tracking.sp.android.utils;

public final class BooleanSupport {

	private BooleanSupport() {
	}

	public static String toStringOnOff(boolean value) {
		return value ? "on" : "off";
	}
}

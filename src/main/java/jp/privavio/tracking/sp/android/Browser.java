/*
 * The recognised blowser meta-data values, matched by name ignoring case in
 * Virgin.equalsOfBlowser.
 */
package jp.privavio.tracking.sp.android;

/**
 * meta-data blowserの値です。
 */
public enum Browser {
	referrer, force
}

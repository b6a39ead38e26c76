// Stand-in for Google Play services ads (AdSize): an ad service, not rebuilt; only the sizes the
// app asks for.
package com.google.android.gms.ads;

/**
 * Size of an ad slot. Nothing is loaded into it, so a size carries no numbers.
 */
public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();

	private AdSize() {
	}
}

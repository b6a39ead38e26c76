// Stand-in for Google Play services ads (AdSize): an ad service, not rebuilt; only the sizes the
// app asks for.
package com.google.android.gms.ads;

/**
 * Size of an ad slot in dp. -1 width means full width, -2 height means automatic height.
 */
public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-1, -2);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

// Stand-in for Google Play services ads (AdListener): an ad service, not rebuilt; the stand-in
// ad views only ever call onAdFailedToLoad (no fill).
package com.google.android.gms.ads;

/**
 * Callbacks of an ad load. Both do nothing unless overridden.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}

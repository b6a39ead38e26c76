// Stand-in for Google Play services ads (PublisherInterstitialAd): an ad service, not rebuilt;
// every request answers no fill (logged as "no fill <ad unit>" under the tag "Ads"), so no
// interstitial is ever shown.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * A full-screen ad. loadAd reports "no fill" to the listener on the main thread; show has nothing
 * to show.
 */
public class PublisherInterstitialAd {

	private String adUnitId;
	private AdListener adListener;

	public PublisherInterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Log.i("Ads", "no fill " + adUnitId);
				AdListener listener = adListener;
				if (listener != null)
					listener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void show() {
	}
}

// Stand-in for Google Play services ads (PublisherAdView): an ad service, not rebuilt; every
// request answers no fill (logged as "no fill <ad unit>" under the tag "Ads"), so the view never
// shows an ad.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * An ad slot usable in code and in layouts. loadAd reports "no fill" to the listener, later on the
 * main thread as the real service would answer.
 */
public class PublisherAdView extends FrameLayout {

	private AdListener adListener;
	private String adUnitId;

	public PublisherAdView(Context context) {
		super(context);
	}

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * Nothing is loaded, so the sizes are not kept.
	 */
	public void setAdSizes(AdSize... adSizes) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Log.i("Ads", "no fill " + adUnitId);
				// read at answer time: a destroyed view tells nobody
				AdListener listener = adListener;
				if (listener != null)
					listener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		adListener = null;
	}
}

// Stand-in for Google Play services ads (PublisherAdRequest): an ad service, not rebuilt; a
// request carries nothing and every request answers no fill.
package com.google.android.gms.ads.doubleclick;

/**
 * An ad request, made with its Builder.
 */
public final class PublisherAdRequest {

	/** The error code a load reports when no ad is there to show. */
	static final int ERROR_CODE_NO_FILL = 3;

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}

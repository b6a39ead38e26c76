// Stand-in for droid-fu's WebImageView: an image view that loads its picture from a URL; written
// here from the app's calls (reset, setImageUrl, loadImage), not the library's code.
package com.github.droidfu.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the picture behind imageUrl. loadImage fetches it over HTTP on its own thread and sets it
 * on the main thread, unless the view was given another URL in the meantime.
 */
public class WebImageView extends ImageView {

	private volatile String imageUrl;

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Drops the picture shown and the URL.
	 */
	public void reset() {
		imageUrl = null;
		setImageDrawable(null);
	}

	public void loadImage() {
		final String url = imageUrl;
		if (url == null)
			return;
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.e("WebImageView", "could not load " + url, e);
				}
				final Bitmap loaded = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (loaded != null && url.equals(imageUrl))
							setImageBitmap(loaded);
					}
				});
			}
		}, "WebImageView").start();
	}
}

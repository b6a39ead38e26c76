/*
 * Shows a bitmap from BitmapStore for a URL: a stored one is set at once, otherwise a load is
 * requested and its callback sets the bitmap afterwards.
 */
package at.vallezo.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import at.vallezo.app.BitmapStore;

import java.net.URL;

public class LoadingImageView extends ImageView {

    private URL url;

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url) {
        try {
            this.url = new URL(url);
            if (BitmapStore.getInstance().exists(this.url))
                setImageBitmap(BitmapStore.getInstance().getBitmap(this.url, false));
            else
                BitmapStore.getInstance().loadBitmap(this.url, null, new Runnable() {
                    @Override
                    public void run() {
                        // Reads the url field when it runs, so after a newer setImageUrl call it
                        // fetches the newer URL, not the one it was requested for.
                        setImageBitmap(BitmapStore.getInstance().getBitmap(LoadingImageView.this.url, false));
                    }
                });
        } catch (Exception e) {
            // A malformed URL or any store failure is only logged, leaving the current image in
            // place.
            System.out.println("invalid image url");
        }
    }

}

/*
 * Fetches ad banner HTML in the background and hands it to a callback on completion. The request
 * width comes from the main activity set by init, which has to run before getBanner. The raw
 * snippet is read in 512-char chunks and wrapped in a zero-margin HTML page; if nothing was read,
 * an empty string is delivered. The callback and the target view group travel through execute as
 * parameters and are read back in the background step.
 */
package at.vallezo.app.datahelper;

import android.os.AsyncTask;
import android.view.ViewGroup;

import at.vallezo.app.ValleZoMain;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;

public class BannerDataHelper
{
	private ValleZoMain context;
	private static BannerDataHelper instance = new BannerDataHelper();

	public static BannerDataHelper getInstance() { return instance; }

	public static void init(ValleZoMain ctxt)
	{
		instance.context = ctxt;
	}

	/**
	 * Returns the running task so callers can keep or cancel it; the callback always receives the
	 * target view group it was given.
	 */
	public AsyncTask getBanner(BannerDataHelperCallback callback, ViewGroup ad)
	{
		return new AsyncTask<Object, String, String>()
		{
			private BannerDataHelperCallback callback;
			private ViewGroup ad;

			@Override
			protected String doInBackground(Object... params)
			{
				// params[0] and params[1] follow the order of the execute(callback, ad) call
				// below, so that order has to stay in step.
				callback = (BannerDataHelperCallback)(params[0]);
				ad = (ViewGroup) params[1];

				StringWriter sw = new StringWriter();
				int readTotal = 0;
				BufferedReader br = null;

				try
				{
					// Asks for a banner 10 pixels wider than the screen: a screen width of 720
					// requests 730.
					URL url = new URL("http://adserver-live.yoc.mobi/adbanner.php?format=adsnipplet&who=YOUR_PUBLISHER_ID&width=" + (context.screenWidth +10));
					InputStream is = url.openStream();
					br = new BufferedReader(new InputStreamReader(is,"UTF-8"),512);
					char[] array = new char[512];
					int c;
					// Reads until read returns -1, appending only the c chars filled each time,
					// since a chunk can be shorter than 512.
					while (true)
					{
						c = br.read(array);
						if (c == -1) break;
						sw.write(array,0,c);
						readTotal += c;
					}
					br.close();
				}
				catch (Exception ignored)
				{
					// After a failure; closing a closed reader does nothing.
					try { if (br != null) br.close(); } catch (Exception closing) { }
				}

				// An empty result, whether from a failed request or an empty response, gives ""
				// instead of an empty HTML page.
				if (sw.toString().length() > 0)
				{
					String html = "<html style=\"margin:0px; padding:0px; width:100%;\"><body style=\"margin:0px; padding:0px; width:100%;\">"
							+ "<style type=\"text/css\">*{margin:0;padding:0;} img{height:100%;}</style>"
							+ sw.toString().replaceAll("<br />", "") + "</body></html>";
					return html;
				}
				else return "";
			}

			@Override
			protected void onPostExecute(String html)
			{
				// onPostExecute runs on the UI thread, so the callback may touch the ad view
				// directly.
				callback.acceptBanner(html, ad);
			}
		}.execute(callback, ad);
	}

	public interface BannerDataHelperCallback
	{
		public void acceptBanner(String html, ViewGroup ad);
	}
}

/*
 * Robolectric test that drives the app from Home through the highlights list, a detail page and
 * the Übersicht page. It then checks log lines tagged Ads, Analytics and spring, the SpringMobile
 * debugger reports and the banner HTML. Each step waits through AppHarness until the UI reaches
 * the state the next step needs, because loading and animation run asynchronously.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import at.vallezo.app.datahelper.BannerDataHelper;
import at.vallezo.app.views.PagedScrollView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTrackingTest {

	/**
	 * Collects the messages ShadowLog captured for one tag, in logging order.
	 */
	private static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** The ad row of a list at this position, once that row is on screen and its ad went unfilled. */
	private static boolean unfilledAdRow(ListView list, int position) {
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position. A row outside the view gives null, and the check is false.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		ViewGroup advert = row == null ? null : (ViewGroup) row.findViewById(R.id.advert);
		return advert != null && advert.getChildAt(0) instanceof PublisherAdView && advert.getVisibility() == View.GONE;
	}

	/**
	 * Ad rows 2 and 9 of Home's highlights, the detail ad and the Übersicht interstitial ask the ad
	 * stand-in and stay hidden on no fill; pages are reported to analytics and to SpringMobile (whose
	 * send fails on the placeholder host); getBanner fetches the banner snippet.
	 */
	@Test
	public void adsAnalyticsSpringAndBanner() throws Exception {
		final ValleZoMain main = AppHarness.launch();
		// Synchronized because the debugger observer may add entries from another thread while
		// waitFor reads the list.
		final List<String> spring = Collections.synchronizedList(new ArrayList<String>());
		main.getSpring().setDebug(true);
		// Each report map is kept as "request statuscode"; the check below expects status 0 on the
		// homepage request.
		main.getSpring().setDebuggerObserver((observable, info) -> spring.add(((Map<?, ?>) info).get("Request") + " " + ((Map<?, ?>) info).get("Statuscode")));
		AppHarness.waitFor("Home", () -> main.pageManager.getCurrentPage() == ValleZoMain.HOME);

		final PagedScrollView home = (PagedScrollView) main.main.findViewById(R.id.PagedScroll);
		final ListView list = (ListView) home.findViewById(R.id.List);
		// More than nine rows are needed before row 9 can be selected.
		AppHarness.waitFor("highlights", () -> list.getAdapter() != null && list.getAdapter().getCount() > 9);
		home.findViewById(R.id.HighlightContainer).performClick();
		// Animates until the scroll view is on page 2 and its ad row 2 is hidden with a
		// PublisherAdView inside.
		AppHarness.animateUntil(main, "ad row 2", () -> home.getPageNumber() == 2 && unfilledAdRow(list, 2));
		// Scrolls row 9 into view so that its ad is requested.
		list.setSelection(9);
		AppHarness.animateUntil(main, "ad row 9", () -> unfilledAdRow(list, 9));
		assertTrue(log("Ads").contains("no fill /0000000/BANNER_AD_UNIT_ID"));
		assertTrue(log("Ads").contains("no fill /0000000/LIST_AD_UNIT_ID"));

		int first = list.getFirstVisiblePosition();
		// The first visible highlight's bID is read before the click, so the /sendung/ screen view
		// can be matched later.
		long detailID = ((JSONObject) list.getAdapter().getItem(first)).getLong("bID");
		// Child 0 is the view of that first visible position.
		list.performItemClick(list.getChildAt(0), first, 0);
		final View detailAd = main.mainContainer.getChildAt(ValleZoMain.DETAIL).findViewById(R.id.publisherAdView);
		AppHarness.waitFor("detail ad", () -> detailAd.getVisibility() == View.GONE);

		main.main.findViewById(R.id.MainMenuUebersicht).performClick();
		main.mainContainer.getChildAt(ValleZoMain.UEBERSICHT).findViewById(R.id.GesamtButton).performClick();
		AppHarness.waitFor("interstitial", () -> log("Ads").contains("no fill YOUR_INTERSTITIAL_AD_UNIT_ID"));

		// One screen view is expected per page visited: Home, the detail page for the clicked bID,
		// and Übersicht.
		assertTrue(log("Analytics").containsAll(List.of("screenview /start/", "screenview /sendung/" + detailID + "/", "screenview /uebersicht/")));
		AppHarness.waitFor("SpringMobile page views", () -> {
			synchronized (spring) {
				// The homepage report must end in status 0. For the programme page, only its cp
				// parameter is checked.
				return spring.stream().anyMatch(r -> r.startsWith("https://YOUR_SPRING_SITE_ID.oewabox.at/j0=")
						&& r.contains("cp=Service%2FHomepage%2FHomepage%2Fvallezo.at") && r.endsWith(" 0"))
						&& spring.stream().anyMatch(r -> r.contains("cp=Service%2FProgrammeUndLokalfuehrer%2FTvprogramme%2Fvallezo.at"));
			}
		});
		assertTrue(log("spring").stream().anyMatch(m -> m.contains("ERROR sendRequest")));

		final String[] banner = new String[1];
		// The callback stores the HTML in the array, which lets the lambda write to a local.
		BannerDataHelper.getInstance().getBanner((html, ad) -> banner[0] = html, new LinearLayout(main));
		AppHarness.waitFor("banner", () -> banner[0] != null);
		// Passing the HTML as the message shows it if the check fails; the banner must be a full
		// page without br tags.
		assertTrue(banner[0], banner[0].startsWith("<html") && banner[0].contains("<img src=\"http://img.service.example/banner/330.png\"")
				&& !banner[0].contains("<br />"));
	}
}

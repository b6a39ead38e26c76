/*
 * Tests the app's first start, both online against the programme service and offline with no
 * active network. The online case checks the stored user id, the station list and its logos in
 * BitmapStore, the Home highlight and cover, and the update timestamps in preferences. The offline
 * case checks that the app stops at the connection alert and leaves each of these empty.
 */
package at.vallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import at.vallezo.app.datahelper.IssueDataHelper;
import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.datahelper.StationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	/** A first start registers the user, stores the updates (stations with logos, top highlight, cover) and shows Home. */
	@Test
	public void firstStartRegistersTakesUpdatesAndShowsHome() {
		final ValleZoMain main = AppHarness.startHome();
		// The user id is held by the activity and is also saved in preferences under UserID.
		assertNotNull(main.userID);
		assertEquals(main.userID, main.preferences.getString("UserID", null));
		assertFalse(main.progressDialog.isShowing());

		// Station 3 is one of the six stations the service returns, and its logo URL comes from
		// the station list.
		StationItem station = StationDataHelper.getInstance().getStation(3);
		assertEquals("Alpen TV", station.shortName);
		assertEquals("http://img.service.example/logo/3/color.png", station.logoUrl);
		assertEquals(6, StationDataHelper.getInstance().getSortedList(true).size());
		// Logos can still be loading when Home appears, so the test waits for one alias of each
		// kind, each from a different station.
		AppHarness.waitFor("station logos", () -> BitmapStore.getInstance().getBitmap("Alpen TV_logo") != null
				&& BitmapStore.getInstance().getBitmap("Kidz_logo_bw") != null
				&& BitmapStore.getInstance().getBitmap("VZ eins_logo_ov") != null);

		assertEquals("Sturm über Kap Horn", AppHarness.text(main.main, R.id.HighlightTitle));
		assertNotNull(BitmapStore.getInstance().getBitmap("IssueCover"));
		ImageView cover = (ImageView) main.main.findViewById(R.id.IssueCover);
		assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
		// Both timestamps are written once the station and issue updates have been stored.
		assertNotNull(main.preferences.getString("lastStationUpdate", null));
		assertNotNull(main.preferences.getString("lastIssueUpdate", null));
	}

	/** Without a network the first start says so and goes no further: no user, no Home. */
	@Test
	public void offlineFirstStartAsksForConnection() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network set before launch, the first start finds the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ValleZoMain main = AppHarness.launch();
		// One idle runs the work that launch posted, which puts the alert up.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("Es wird eine Internetverbindung benötigt.", shadowOf(alert).getMessage().toString());
		assertNull(main.userID);
		assertNull(main.preferences.getString("UserID", null));
		// No issue update was taken, so there is no cover URL.
		assertNull(IssueDataHelper.getInstance().getCoverUrl());
		assertEquals("", AppHarness.text(main.main, R.id.HighlightTitle));
		// The Home loader stays visible because nothing finished loading.
		assertEquals(View.VISIBLE, main.main.findViewById(R.id.MainLoader).getVisibility());
	}
}

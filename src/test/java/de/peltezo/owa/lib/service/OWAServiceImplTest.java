package de.peltezo.owa.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import at.vallezo.app.AppHarness;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;
import de.peltezo.owa.lib.R;
import stubs.service.SurveyCalls;

/**
 * The invitation check against the survey stand-in (/qsi/ of the programme-service stand-in). The
 * measure points are seen in the requests SpringMobile builds (its debug observer; the sends fail).
 */
@RunWith(RobolectricTestRunner.class)
public class OWAServiceImplTest {
	/**
	 * waitForLog reads only entries under this tag, the canonical name of OWAServiceImpl, so
	 * messages logged under any other tag are not counted.
	 */
	private static final String TAG = OWAServiceImpl.class.getCanonicalName();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A copy-on-write list lets the waitFor predicates stream over the requests while the observer
	 * appends to them, without a ConcurrentModificationException.
	 */
	private final List<String> sent = new CopyOnWriteArrayList<String>();

	/**
	 * The observer's info arrives untyped and is cast to a map of strings, hence the suppression.
	 */
	@SuppressWarnings("unchecked")
	private OWAServiceImpl owa(String appId) {
		AppHarness.service();
		// Every call builds a new SpringMobile and QSIClient over the same Application, so the
		// device id that QSIClient keeps in SharedPreferences is shared between them.
		SpringMobile spring = new SpringMobile("YOUR_SPRING_SITE_ID", "YOUR_SPRING_APP_ID", app);
		spring.setDebug(true);
		spring.setDebuggerObserver((o, info) -> {
			try {
				// Decoding as UTF-8 turns the percent-escaped request back into text such as
				// "cp={Show : 3, ...}", which is what the regexes match. The lambda cannot throw a
				// checked exception, so a decode failure is rethrown unchecked.
				sent.add(URLDecoder.decode(((Map<String, String>) info).get("Request"), "UTF-8"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return new OWAServiceImpl(app, new QSIClient(app, appId), spring);
	}

	private void waitForSent(String regex) {
		// The caller's regex must match right after "cp={" and escape any literal brace; the
		// trailing ".*" lets it match only a prefix of the request.
		AppHarness.waitFor(regex, () -> sent.stream().anyMatch(r -> r.matches(".*cp=\\{" + regex + ".*")));
	}

	private void waitForLog(String message, int times) {
		// Logs accumulate over the whole test, so times = 2 waits until the message has appeared a
		// second time.
		AppHarness.waitFor(message, () -> ShadowLog.getLogsForTag(TAG).stream().filter(l -> message.equals(l.msg)).count() >= times);
	}

	private static Dialog waitForDialog() {
		// Waiting for isShowing, not only for a created dialog, keeps a click from reaching a
		// dialog that is not yet on screen.
		AppHarness.waitFor("the invitation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void invitedDeviceSeesTheDialogAndParticipatingOpensTheSurvey() throws Exception {
		owa("vallezo").checkUserInvitation();
		Dialog dialog = waitForDialog();
		assertEquals("ValleZo TV-Programm", text(dialog, R.id.invitationTitle));
		assertTrue(text(dialog, R.id.invitationText).startsWith("Helfen Sie mit, ValleZo TV-Programm zu verbessern"));

		dialog.findViewById(R.id.participateButton).performClick();
		assertFalse(dialog.isShowing());
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		Uri url = open.getData();
		// clearQuery drops the parameters, so only the survey address is compared.
		assertEquals("http://survey.service.example/survey/vz-1", url.buildUpon().clearQuery().build().toString());
		assertEquals("ValleZo", url.getQueryParameter("app"));
		assertEquals("vallezo", url.getQueryParameter("site"));
		assertEquals("vz-1", url.getQueryParameter("sample_id"));
		assertEquals("1.0", url.getQueryParameter("lib"));
		assertEquals("ValleZo TV-Programm", url.getQueryParameter("displayname"));
		String id = url.getQueryParameter("id");
		String ts = url.getQueryParameter("ts");

		// the measure points go to SpringMobile
		String rest = ", ts : " + ts + ", id : " + id + ", lib : 1.0, site : vallezo, role : panel, sample_id : vz-1, displayname : ValleZo TV-Programm\\}";
		waitForSent("Deliver : 1" + rest);
		waitForSent("Show : 3" + rest);
		waitForSent("Participate : 5" + rest);
		// the survey service now holds this device's next check, a month ahead
		waitForLog("Success setNextcheck", 1);
		Map<String, String> query = new HashMap<String, String>();
		query.put("app", "vallezo");
		query.put("did", id);
		// 29 days are 2,505,600 seconds; a larger delta shows that the next check was set about a
		// month ahead.
		assertTrue(new JSONObject(SurveyCalls.answer("getNextCheck", query)).getLong("delta") > 29L * 24 * 60 * 60);
	}

	@Test
	public void deviceIsNotAskedWhileItsNextCheckLiesAheadNorWithoutSample() {
		OWAServiceImpl owa = owa("vallezo");
		owa.checkUserInvitation();
		Dialog dialog = waitForDialog();
		dialog.findViewById(R.id.doNotParticipateButton).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The pattern of 36 hex digits and hyphens fits the UUID.toString form that QSIClient
		// stores as the device id.
		waitForSent("Close : 4, ts : \\d+, id : [0-9a-f-]{36}, .*");
		waitForLog("Success setNextcheck", 1);

		// The decline stored a next check in the future, so this call logs the locked message
		// instead of showing a dialog.
		owa.checkUserInvitation();
		waitForLog("User is locked or not in the sample.", 1);
		// a later check of the same service asks again
		owa.checkUserInvitation();
		waitForLog("User is locked or not in the sample.", 2);
		// an app without a running sample
		owa("vallezomag").checkUserInvitation();
		waitForLog("User is locked or not in the sample.", 3);
		// The same instance still being the latest proves that neither later check created a
		// dialog.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void clearForgetsTheStoredValues() {
		OWAServiceImpl owa = owa("vallezomag");
		owa.checkUserInvitation();
		waitForLog("User is locked or not in the sample.", 1);
		owa.sendMeasurePoint(OWAService.MeasurePointType.SHOW, "1700000000", "panel", "vz-2", "ValleZo Magazin");
		waitForSent("Show : 3, ts : 1700000000, id : [0-9a-f-]{36}, lib : 1.0, site : vallezo, role : panel, sample_id : vz-2, displayname : ValleZo Magazin\\}");

		owa.clear();
		owa.sendMeasurePoint(OWAService.MeasurePointType.SHOW, "1700000001", "panel", "vz-2", "ValleZo Magazin");
		// After clear, the id is empty and lib and site print as "null", while the arguments
		// passed here still appear.
		waitForSent("Show : 3, ts : 1700000001, id : , lib : null, site : null, role : panel, .*");
	}
}

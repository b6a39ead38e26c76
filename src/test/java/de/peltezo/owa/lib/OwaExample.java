package de.peltezo.owa.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import at.vallezo.app.AppHarness;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;
import de.peltezo.owa.lib.service.OWAServiceImpl;

/**
 * The README's OWA example (not part of the test suite): asks the survey stand-in whether this
 * device is invited, prints the invitation dialog and the URL that participating opens.
 * Run: mvn test -Dtest=OwaExample
 */
@RunWith(RobolectricTestRunner.class)
public class OwaExample {
	@Test
	public void invitation() {
		AppHarness.service(); // the survey stand-in (under /qsi/), reached through the proxy settings
		Application app = RuntimeEnvironment.getApplication();

		SpringMobile spring = new SpringMobile("YOUR_SPRING_SITE_ID", "YOUR_SPRING_APP_ID", app);
		OWAServiceImpl owa = new OWAServiceImpl(app, new QSIClient(app, "vallezo"), spring);
		owa.checkUserInvitation();

		AppHarness.waitFor("the invitation", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Dialog title: " + ((TextView) dialog.findViewById(R.id.invitationTitle)).getText());
		System.out.println("Dialog text:  " + ((TextView) dialog.findViewById(R.id.invitationText)).getText());

		dialog.findViewById(R.id.participateButton).performClick();
		System.out.println("Participate opens: " + shadowOf(app).getNextStartedActivity().getData());
	}
}

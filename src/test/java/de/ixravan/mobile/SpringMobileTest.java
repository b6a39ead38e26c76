/*
 * Runs SpringMobile through commit and watches the request maps its debug observer hands out. Each
 * map holds the request URL and the status code. The tests check how the URL is built and how IDs
 * are hashed, that commit does not block on a send that hangs, and that offline events are kept in
 * the PersistentRingBuffer in the sensor's ".spring" folder. Because the buffer lives on disk, a
 * second sensor over that folder picks up events the first one left behind. The ring buffer's own
 * limit and its order are also checked.
 */
package de.ixravan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import at.vallezo.app.AppHarness;
import de.ixravan.util.android.BufferObject;
import de.ixravan.util.android.PersistentRingBuffer;
import de.ixravan.util.android.StandardComparator;

/**
 * The sensor as the app uses it. Its host YOUR_SPRING_SITE_ID.oewabox.at can't be reached, so every
 * send fails (status 0); what commit builds is seen through the debug observer.
 */
@RunWith(RobolectricTestRunner.class)
public class SpringMobileTest {
	private static final String SITE = "YOUR_SPRING_SITE_ID";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The observer is called while the test thread reads this list, so a copy-on-write list keeps
	 * those reads consistent.
	 */
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

	@SuppressWarnings("unchecked")
	private static SpringMobile watch(SpringMobile spring, List<Map<String, String>> requests) {
		spring.setDebug(true);
		spring.setDebuggerObserver((o, info) -> requests.add((Map<String, String>) info));
		return spring;
	}

	/** Offline mode as the sensor's configuration switches it on, with a short send period. */
	private static class OfflineSensor extends SpringMobile {
		OfflineSensor(Context context) {
			super(SITE, "YOUR_SPRING_APP_ID", context);
		}

		@Override
		protected JSONObject getConfig() {
			try {
				return new JSONObject().put("oewabox.at", new JSONObject().put("offlinemode", true)
						.put("offlineSendDelay", 200).put("httpsPrefix", false));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private SpringMobile offlineSensor(List<Map<String, String>> requests) {
		return watch(new OfflineSensor(context), requests);
	}

	private static String md5Start(String s) throws Exception {
		// Zero-padding to 32 hex digits keeps leading zero nibbles, so a digest starting with byte
		// 0x0a gives "0a…" rather than "a…"; the first 16 digits are kept.
		String hex = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		return hex.substring(0, 16);
	}

	private PersistentRingBuffer buffer() throws Exception {
		// Opening a buffer with the same capacity over the sensor's ".spring" folder shows what
		// the sensor has stored.
		return new PersistentRingBuffer(500, context.getDir(".spring", Context.MODE_PRIVATE), new StandardComparator());
	}

	@Test
	public void commitSendsTheSerialisedEventWithHashedIds() throws Exception {
		// A fixed ANDROID_ID lets the test compute the expected hashed aid.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		SpringMobile spring = watch(new SpringMobile(SITE, "YOUR_SPRING_APP_ID", context), requests);
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("cp", "Service/Homepage/Homepage/vallezo.at");
		spring.commit(event);

		AppHarness.waitFor("the request", () -> !requests.isEmpty());
		String url = requests.get(0).get("Request");
		assertTrue(url, url.matches("https://YOUR_SPRING_SITE_ID\\.oewabox\\.at/j0=,,,;\\+,[^;]*;;;\\?lt=[0-9a-z]+"));
		assertTrue(url, url.contains("cp=Service%2FHomepage%2FHomepage%2Fvallezo.at"));
		assertTrue(url, url.contains("app=YOUR_SPRING_APP_ID"));
		// Only the first 16 hex digits of the ID's MD5 are sent; the raw ID must not appear
		// anywhere in the URL.
		assertTrue(url, url.contains("aid=" + md5Start("a1b2c3d4e5f60718")));
		assertFalse(url, url.contains("a1b2c3d4e5f60718"));
		assertTrue(url, url.contains("v=A%201.8.1") && url.contains("os=Android") && url.contains("isDebug=1"));
		// the host can't be reached: the failure is reported and logged
		assertEquals("0", requests.get(0).get("Statuscode"));
		AppHarness.waitFor("the logged failure", () -> ShadowLog.getLogsForTag("spring").stream().anyMatch(l -> l.msg.contains("ERROR sendRequest")));
		// the caller's map stays as it was
		assertEquals(1, event.size());

		// a device id the system refuses (newer releases) is left out
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		// The permission is granted, but the shadow telephony manager refuses the read, so asking
		// it for the device ID throws SecurityException.
		shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		requests.clear();
		watch(new SpringMobile(SITE, "YOUR_SPRING_APP_ID", context), requests).commit(event);
		AppHarness.waitFor("the request without did", () -> !requests.isEmpty());
		assertFalse(requests.get(0).get("Request").contains("did="));
	}

	/** Commits on another thread; true when that ends within 5 s. */
	private static boolean committed(SpringMobile spring, Map<String, Object> event) throws InterruptedException {
		// Running commit on its own thread with a 5 s join lets a commit that blocks fail the test
		// instead of hanging it.
		Thread commit = new Thread(() -> spring.commit(event));
		commit.start();
		commit.join(5000);
		return !commit.isAlive();
	}

	@Test
	public void offlineCommitDoesNotWaitForTheTimersSend() throws Exception {
		final CountDownLatch sending = new CountDownLatch(1), answer = new CountDownLatch(1);
		SpringMobile spring = new OfflineSensor(context) {
			@Override
			protected boolean sendRequestSynchron(String request) throws Exception {
				sending.countDown();
				// The sender blocks here until the finally block below counts answer down.
				answer.await(); // a server that does not answer
				return false;
			}
		};
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("cp", "offline");
		try {
			assertTrue(committed(spring, event));
			// Once the timer's send has started and is stuck, a second commit must still return,
			// so commit cannot be waiting on that send.
			assertTrue(sending.await(5, TimeUnit.SECONDS));
			assertTrue(committed(spring, event));
		} finally {
			// Releasing the latch lets the blocked sender thread finish even when an assertion
			// fails.
			answer.countDown();
		}
		// The blocked send returns false, so both committed events are still in the buffer.
		assertEquals(2, buffer().size());
	}

	@Test
	public void offlineEventsStayBufferedAcrossInstancesUntilTakenOut() throws Exception {
		SpringMobile spring = offlineSensor(requests);
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("cp", "offline");
		// The creation time is stored in seconds, so the bounds are in seconds too.
		long before = System.currentTimeMillis() / 1000;
		spring.commit(event);

		BufferObject kept = buffer().peek();
		assertEquals("offline", ((Map<?, ?>) kept.getObject()).get("cp"));
		assertTrue(kept.getCreateTime() >= before && kept.getCreateTime() <= System.currentTimeMillis() / 1000);

		// the timer sends it with its creation time in front; the send fails, so it stays
		AppHarness.waitFor("the buffered send", () -> !requests.isEmpty());
		String url = requests.get(0).get("Request");
		// The buffered event is sent with its creation time right after "/j0=,,".
		assertTrue(url, url.contains("/j0=,," + kept.getCreateTime() + "+,,;+,") && url.contains("cp=offline"));
		assertEquals(1, buffer().size());

		// a new sensor over the same folder finds it and sends it too
		List<Map<String, String>> second = new CopyOnWriteArrayList<Map<String, String>>();
		// A new sensor over the same folder finds the event the first one left behind.
		SpringMobile next = offlineSensor(second);
		AppHarness.waitFor("the second sensor's send", () -> !second.isEmpty());
		assertTrue(second.get(0).get("Request").contains("/j0=,," + kept.getCreateTime() + "+"));

		// with tracking off the timers take the event out without a request
		spring.setTracking(false);
		// Both sensors' timers are running, so tracking is turned off on both before waiting for
		// the buffer to empty.
		next.setTracking(false);
		AppHarness.waitFor("the buffer to empty", () -> {
			try {
				return buffer().size() == 0;
			} catch (Exception e) {
				return false; // read while a timer writes it
			}
		});
	}

	@Test
	public void ringDropsTheOldestWhenFullAndPeekOnEmptyThrows() throws Exception {
		File dir = context.getDir("ring", Context.MODE_PRIVATE);
		// With a capacity of 2, the third push drops the oldest entry "a".
		PersistentRingBuffer ring = new PersistentRingBuffer(2, dir, new StandardComparator());
		try {
			ring.peek();
			fail("peek on an empty buffer");
		} catch (NoSuchElementException expected) {
		}
		ring.push(new BufferObject("a", 1));
		ring.push(new BufferObject("b", 2));
		ring.push(new BufferObject("c", 3));

		// Fresh instances over the same folder see what was pushed, which shows the contents are
		// kept on disk.
		PersistentRingBuffer again = new PersistentRingBuffer(2, dir, new StandardComparator());
		assertEquals(2, again.size());
		BufferObject oldest = again.peek();
		assertEquals("b", oldest.getObject());
		// pop removes the entry that peek returned, so the next peek gives "c".
		again.pop(oldest);
		assertEquals("c", new PersistentRingBuffer(2, dir, new StandardComparator()).peek().getObject());
	}
}

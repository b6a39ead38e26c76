package de.ixravan.util.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cookie store as SpringMobile sets it up: its file in ".oewabox.at.spring", the old cookie
 * file in ".spring", kept in step with the JVM's default cookie handler around each request.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final URI request = URI.create("https://vallezo.oewabox.at/j0=,,,;+,cp=x;;;?lt=k2");
	private CookieHandler before;

	@Before
	public void keepHandler() {
		before = CookieHandler.getDefault();
	}

	@After
	public void restoreHandler() {
		CookieHandler.setDefault(before);
	}

	private PersistentCookieStore store() throws IOException {
		return new PersistentCookieStore(context.getDir(".oewabox.at.spring", Context.MODE_PRIVATE),
				context.getDir(".spring", Context.MODE_PRIVATE), "vallezo");
	}

	private static void answer(CookieHandler handler, String... setCookies) throws IOException {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Set-Cookie", Arrays.asList(setCookies));
		handler.put(URI.create("https://vallezo.oewabox.at/j0=,,,;+,cp=x;;;?lt=k2"), headers);
	}

	private static TreeSet<String> names(List<HttpCookie> cookies) {
		TreeSet<String> names = new TreeSet<String>();
		for (HttpCookie c : cookies)
			names.add(c.getName() + "=" + c.getValue());
		return names;
	}

	@Test
	public void cookiesOfARequestAreKeptAndHandedToTheNextStartsHandler() throws Exception {
		CookieManager handler = new CookieManager();
		CookieHandler.setDefault(handler);
		PersistentCookieStore store = store();
		// the server's answer sets a lasting cookie and a session cookie; after the request the
		// store takes the lasting one over from the default handler
		answer(handler, "i00=abc123; Max-Age=3600; Path=/", "sess=1; Path=/");
		store.addDefaultCookiesToSpringCookieStore(request);

		// next start: a new store over the same folder reads it from the file
		PersistentCookieStore next = store();
		List<HttpCookie> kept = next.get(request);
		assertEquals(new TreeSet<String>(Collections.singleton("i00=abc123")), names(kept));
		assertTrue(kept.get(0).getMaxAge() > 3500 && kept.get(0).getMaxAge() <= 3600);

		// before its first request it gives the cookie to the (fresh) default handler, which sends it
		CookieManager fresh = new CookieManager();
		CookieHandler.setDefault(fresh);
		next.addSpringCookiesToDefaultCookieStore(request);
		String sent = String.valueOf(fresh.get(request, new HashMap<String, List<String>>()).get("Cookie"));
		assertTrue(sent, sent.contains("i00") && sent.contains("abc123") && !sent.contains("sess"));

		// a new value the server sets reaches the store after the request
		answer(fresh, "i00=def456; Max-Age=3600; Path=/");
		next.addDefaultCookiesToSpringCookieStore(request);
		assertEquals(new TreeSet<String>(Collections.singleton("i00=def456")), names(store().get(request)));
	}

	private static void writeOld(File old, HttpCookie... cookies) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(old));
		for (HttpCookie cookie : cookies)
			out.writeObject(new SerializableCookie(URI.create("http://vallezo.oewabox.at"), cookie));
		out.close();
	}

	private static HttpCookie oldCookie(String name) {
		HttpCookie cookie = new HttpCookie(name, "old-" + name);
		cookie.setDomain(".oewabox.at");
		cookie.setPath("/");
		cookie.setMaxAge(7200);
		return cookie;
	}

	@Test
	public void oldCookieFileIsMigrated() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		// the store already holds a cookie of its own
		HttpCookie own = new HttpCookie("own", "1");
		own.setMaxAge(3600);
		store().add(request, own);
		// the old file: a cookie that expired while stored (ten days old, an hour long), then two
		HttpCookie gone = oldCookie("gone");
		gone.setMaxAge(3600);
		SerializableCookie.cookieCreationDates.put(gone, System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
		File old = new File(context.getDir(".spring", Context.MODE_PRIVATE), ".cookie.ser");
		writeOld(old, gone, oldCookie("i00"), oldCookie("i01"));
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(old));
		assertEquals(URI.create("http://vallezo.oewabox.at"), ((SerializableCookie) in.readObject()).getURI());
		in.close();

		TreeSet<String> all = new TreeSet<String>(Arrays.asList("i00=old-i00", "i01=old-i01", "own=1"));
		assertEquals(all, names(store().get(request)));
		assertFalse(old.exists());
		// kept for both hosts the sensor uses, and in the new file
		PersistentCookieStore next = store();
		all.remove("own=1");
		assertEquals(all, names(next.get(URI.create("https://ssl-vallezo.oewabox.at/x"))));
		all.add("own=1");
		assertEquals(all, names(next.get(request)));

		// an old file of one cookie is taken over and removed too
		writeOld(old, oldCookie("i02"));
		all.add("i02=old-i02");
		assertEquals(all, names(store().get(request)));
		assertFalse(old.exists());
	}

	@Test
	public void asDefaultHandlerItKeepsOnlyLastingCookies() throws Exception {
		CookieHandler.setDefault(null);
		PersistentCookieStore store = store();
		store.addSpringCookiesToDefaultCookieStore(request);
		// with no default handler the store becomes it
		CookieManager handler = (CookieManager) CookieHandler.getDefault();
		assertSame(store, handler.getCookieStore());

		answer(handler, "i00=abc; Max-Age=3600", "sess=1", "gone=1; Max-Age=0");
		assertEquals(new TreeSet<String>(Collections.singleton("i00=abc")), names(store().get(request)));
		// a new value replaces the stored one, an expired one deletes it
		answer(handler, "i00=def; Max-Age=3600");
		assertEquals(new TreeSet<String>(Collections.singleton("i00=def")), names(store().get(request)));
		answer(handler, "i00=def; Max-Age=0");
		assertTrue(store().get(request).isEmpty());

		store.removeAll();
		assertTrue(store().get(request).isEmpty());
	}
}

package de.ixravan.util.android;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Used to store {@link HttpCookie} objects. Contains the cookie object and the
 * uri it was associated with
 * 
 */
public class SerializableCookie implements Serializable {

	/**
	 * Changing this makes cookies already written with this class fail to deserialize.
	 */
	static final long serialVersionUID = 251606380854672213L;

	/**
	 * Creation dates of cookies, as a mapping from cookie object to long
	 * (representing the date). The long is in milliseconds compatible to
	 * {@link System#currentTimeMillis()}.
	 */
	public static transient Map<HttpCookie, Long> cookieCreationDates = new HashMap<HttpCookie, Long>();
	
	/**
	 * The cookie
	 */
	private transient HttpCookie cookie;

	/**
	 * The uri the cookie is associated with
	 */
	private transient URI uri;

	public SerializableCookie(URI uri, HttpCookie cookie) {
		this.uri = uri;
		this.cookie = cookie;
	}

	/**
	 * 
	 * @return the cookie that was stored
	 */
	public HttpCookie getCookie() {
		return this.cookie;
	}

	/**
	 * 
	 * @return the uri the cookie was stored with
	 */
	public URI getURI() {
		return this.uri;
	}

	/**
	 * Fields are written in a fixed order that readObject must read back in exactly the same
	 * order; changing one side alone misreads every later field.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		oos.writeObject(cookie.getName());
		oos.writeObject(cookie.getValue());
		oos.writeObject(cookie.getDomain());
		oos.writeObject(cookie.getPath());
		oos.writeInt(cookie.getVersion());
		// A max age of -1 is stored unchanged
		if (cookie.getMaxAge() == -1) {
			oos.writeLong(cookie.getMaxAge());
		} else {
			// Seconds since the epoch; integer division drops the milliseconds, so stored expiry
			// times are whole seconds.
			long toAdd = System.currentTimeMillis() / 1000;
			// Store the absolute expiry time in seconds, based on the creation date if known
			if (cookieCreationDates.containsKey(cookie))
				toAdd = cookieCreationDates.get(cookie) / 1000;
			// For example, a max age of 3600 with a creation date of 1,000,000,000,000 ms is
			// stored as 1,000,003,600; read back at second 1,000,001,000 it becomes a max age of
			// 2600.
			oos.writeLong(cookie.getMaxAge() + toAdd);
		}
		oos.writeBoolean(cookie.getSecure());
		oos.writeObject(cookie.getComment());
		oos.writeObject(uri.toString());
	}

	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		// Both instance fields are transient, so the default read restores neither; they are set
		// from the explicit reads below.
		ois.defaultReadObject();
		String name = (String) ois.readObject();
		String value = (String) ois.readObject();
		HttpCookie co = new HttpCookie(name, value);
		co.setDomain((String) ois.readObject());
		co.setPath((String) ois.readObject());
		co.setVersion(ois.readInt());
		// A max age of -1 is restored unchanged, otherwise the stored absolute
		// expiry time is turned back into the remaining seconds, 0 once it has passed
		long maxAge = ois.readLong();
		if (maxAge == -1)
			co.setMaxAge(maxAge);
		else
			co.setMaxAge(Math.max(0, maxAge - System.currentTimeMillis() / 1000));
		co.setSecure(ois.readBoolean());
		co.setComment((String) ois.readObject());
		String uriString = null;
		try {
			uriString = (String) ois.readObject(); // the uri writeObject stored
			// If this fails, uri stays unset, but the cookie is still assigned below.
			uri = new URI(uriString);
		} catch (URISyntaxException e) {
			Log.e("Read Cookies Error", "Unable to deserialize cookie, because the syntax of the uri is wrong: "+uriString, e);
		} catch (Exception e) {
			Log.e("Read Cookies Error", "Unable to deserialize cookie uri", e);
		}
		cookie = co;
	}
}

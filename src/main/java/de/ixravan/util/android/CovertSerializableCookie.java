package de.ixravan.util.android;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * {@link Serializable} wrapper for a {@link HttpCookie} and the {@link URI} it belongs to.
 */
public class CovertSerializableCookie implements Serializable {

   private static final long serialVersionUID = 1L;

   protected transient URI uri;
   protected transient HttpCookie cookie;

   public CovertSerializableCookie(URI uri, HttpCookie cookie) {
      this.uri = uri;
      this.cookie = cookie;
   }

   public HttpCookie getCookie() {
      return cookie;
   }

   public URI getURI() {
      return uri;
   }

   /**
    * The transient fields are written by hand, and readObject must read them in exactly this order
    * and with the same types.
    */
   private void writeObject(ObjectOutputStream oos) throws IOException {
      oos.defaultWriteObject();
      oos.writeObject(cookie.getName());
      oos.writeObject(cookie.getValue());
      oos.writeObject(cookie.getDomain());
      oos.writeObject(cookie.getPath());
      oos.writeInt(cookie.getVersion());
      // max age is stored as an absolute expiry time in seconds, -1 for session cookies
      oos.writeLong(cookie.getMaxAge() != -1 ? cookie.getMaxAge() + (System.currentTimeMillis()/1000) : -1);
      oos.writeBoolean(cookie.getSecure());
      oos.writeObject(cookie.getComment());
      oos.writeObject(uri.toString());
   }

   private void readObject(ObjectInputStream ois)
      throws ClassNotFoundException, IOException {
         ois.defaultReadObject();
         String name = (String)ois.readObject();
         String value = (String) ois.readObject();
         HttpCookie co = new HttpCookie(name, value);
         co.setDomain((String) ois.readObject());
         co.setPath((String) ois.readObject());
         co.setVersion(ois.readInt());
         // Converts the stored absolute expiry back to seconds remaining. For example, a max age
         // of 3600 written at 1000 s is stored as 4600, and reading it at 2000 s gives 2600; a
         // passed expiry gives 0.
         long maxage = ois.readLong();
         // A stored -1 marks a session cookie, so the constructor's max age is kept.
         if (maxage != -1)
            co.setMaxAge(Math.max(0, maxage - (System.currentTimeMillis()/1000)));
         co.setSecure(ois.readBoolean());
         co.setComment((String) ois.readObject());
         String uriString = null;
         try {
            uriString = (String) ois.readObject();
            uri = new URI(uriString);
         } catch (URISyntaxException ex) {
            Log.e("Read Cookies Error", "Unable to deserialize cookie, because the syntax of the uri is wrong: " + uriString, ex);
         } catch (Exception ex) {
            Log.e("Read Cookies Error", "Unable to deserialize cookie uri", ex);
         }
         // The cookie is set even when the URI could not be read, in which case uri stays null.
         cookie = co;
   }
}

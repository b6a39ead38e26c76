/*
 * Keeps HTTP cookies in memory, grouped under a host-only http URI, and mirrors the map to a file
 * of serialized records, leaving out expired and session cookies. The constructor creates the
 * directory and file if needed, loads the file, then merges cookies from an older file format and
 * deletes that file once it has been fully read. Each change made by add, remove, removeAll or
 * clearExpired ends in writeCookies, which rewrites the whole file from the map. Two sync methods
 * copy cookies between this store and the store behind the process-wide CookieHandler, and
 * getDefaultCookieStore may install that handler around this store.
 */
package de.ixravan.util.android;

import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CookieStore which persists cookies in a file.<br>
 * Cookies of an older cookie file (SerializableCookie) are migrated into this store.
 */
public class PersistentCookieStore implements CookieStore {
    /*
    Store jedes Paar (URL, HttpCookie) Objekt in einer Liste speziefieren für die URL
    */
    private Map<URI, Set<HttpCookie>> cookies = new HashMap<URI, Set<HttpCookie>>();
    /**
     * The cookie file, .cookie.ser inside the directory given to the constructor; it holds a
     * sequence of CovertSerializableCookie objects, each carrying a map key and one cookie.
     */
    private File cookieFile;
    /**
     * Despite its name this is a directory; readOldCookies looks for .cookie.ser inside it.
     */
    private File oldCookieFilePath;
    /**
     * Host prefix that insertApacheCookie uses to build the two URIs each migrated cookie is
     * stored under.
     */
    private String site;
    /**
     * Gates every Log.d call; it is false while the constructor runs, so setDebug only affects
     * calls made afterwards.
     */
    boolean debug = false;

    /**
     * Constructor
     * @param cookieDir - Directory to store cookies
     * @throws IOException IOException
     */
	/*
	cookieDir - Verzeichnis in dem die Cookie Datei gespeichert werden soll
	oldCookieFile - Sicherungsdatei der alten Cookies, ist für die Übernahme der alten Cookie App
	*/
    public PersistentCookieStore(File cookieDir, File oldCookieFile, String userSite) throws IOException {
        // Only createNewFile can make this throw IOException; read and migration failures are
        // logged, not thrown. site must be set before insertApacheCookie runs, which the order
        // below ensures.
        if (debug)
            Log.d("PersistentCookieStore", "creating new cookie store " + hashCode());
		/*
		Erstellt Datei
		*/
        cookieDir.mkdirs();
        // The file name is fixed, so two stores built on the same directory share one file.
        cookieFile = new File(cookieDir.getAbsolutePath() + File.separator + ".cookie.ser");
        if (!this.cookieFile.exists()) {
            if (debug)
                Log.d("PersistentCookieStore", "cookieFile does not exists -> creating new one! " + hashCode());
            // A new file gets an empty object stream from writeCookies, since the map is still
            // empty here, so readCookies can open it right after.
            this.cookieFile.createNewFile();
            writeCookies();
        }
        // Must be assigned before migration, because insertApacheCookie builds its URIs from it.
        this.site = userSite;
		/*
		Liest Cookie Datei aus
		 */
        this.oldCookieFilePath = oldCookieFile;
        // Order matters. readCookies clears the map and loads the file first; migrated cookies
        // then go through add, which writes the whole map, stored and migrated, to the file.
        readCookies();
        insertApacheCookie(readOldCookies());
    }

    /**
     * Save the cookies into the cookie file
     */
    protected synchronized void writeCookies() {
        // Rewrites the file from scratch: opening the FileOutputStream truncates it, then one
        // record is written per stored cookie that is not expired and whose max age is not -1.
        // IOExceptions are logged and not rethrown, so callers cannot tell whether the write
        // succeeded.
        if (this.debug)
            Log.d("PersistentCookieStore", "writeCookies - Writing cookies...");

        ObjectOutputStream oos = null;
        try {
			/*
			Cookie Informationen in Datei schreiben
			 */
			oos = new ObjectOutputStream(new FileOutputStream(this.cookieFile));
            for (URI key : this.cookies.keySet()) {
                Set<HttpCookie> cookieList = this.cookies.get(key);
                for (HttpCookie cookie : cookieList) {
                    // The same filter that add and readCookies apply, so a session cookie never
                    // reaches the file.
                    if (!cookie.hasExpired() && cookie.getMaxAge() != -1L) {
                        // The key is written with the cookie so readCookies restores the same
                        // grouping by host.
                        CovertSerializableCookie sc = new CovertSerializableCookie(key, cookie);
                        oos.writeObject(sc);
                        if (this.debug)
                            Log.d("PersistentCookieStore", "writeCookies - Writing cookie " + key + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
                    }
                }
            }
            oos.flush();
        } catch (IOException e) {
            Log.e("PersistentCookieStore", "writeCookies - Exception while writing cookies.", e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/*
	Liest Cookies aus der Cookiedatei aus
	 */
    protected synchronized void readCookies() {
        // Check if cookie file exists
        if (!this.cookieFile.exists()) {
            // A missing file leaves the map as it is, without clearing it.
            Log.w("PersistentCookieStore", "readCookies - Cookie file " + this.cookieFile + " does not exist.");
            return;
        }

        // Remove the current cookies
        this.cookies.clear();

        // Replaces the map with the file's content. The loop ends when readObject reaches the end
        // of the file, which shows up as the EOFException caught below. Any other failure, such as
        // a bad class, a failed cast or corrupt data, is logged and keeps the cookies read so far.
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(this.cookieFile));
            CovertSerializableCookie sc;
            while ((sc = (CovertSerializableCookie) ois.readObject()) != null) {
                if (this.debug)
                    Log.d("PersistentCookieStore", "readCookies - reading cookie URI: " + sc.getURI().toString() + " name " + sc.getCookie().getName() + " maxage " + sc.getCookie().getMaxAge() + " value " + sc.getCookie().getValue());
                if (!sc.getCookie().hasExpired() && sc.getCookie().getMaxAge() != -1L) {
                    // The set for a key is created lazily on its first cookie.
                    if (!this.cookies.containsKey(sc.getURI()))
                        this.cookies.put(sc.getURI(), new HashSet<HttpCookie>());

                    // Each loaded cookie gets the current time in
                    // SerializableCookie.cookieCreationDates, so that entry reflects load time,
                    // not when the cookie first arrived.
                    SerializableCookie.cookieCreationDates.put(sc.getCookie(), System.currentTimeMillis());
                    this.cookies.get(sc.getURI()).add(sc.getCookie());
                }
            }
        } catch (EOFException e) {
            // EOF - means don't read futher
            Log.w("PersistentCookieStore", "readCookies - end of cookie file " + this.cookieFile + " reached.");
        } catch (Exception e) {
            Log.e("PersistentCookieStore", "readCookies - Exception while reading cookies.", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks every set and removes expired cookies through the iterator, because removing through
     * the set during iteration would throw ConcurrentModificationException. Each removal is
     * mirrored to the default handler's store when that is a different object. The file is
     * rewritten once at the end, and only if something was removed. Sets emptied here stay in the
     * map, so their keys still appear in getURIs.
     */
    public synchronized void clearExpired() {
        if (this.debug)
            Log.d("PersistentCookieStore", "clearExpired...");
        // If no default handler exists, this installs a CookieManager backed by this store.
        CookieStore defaultCookieStore = getDefaultCookieStore();

        boolean cookieRemoved = false;
        for (URI key : this.cookies.keySet()) {
            Set<HttpCookie> cookieList = this.cookies.get(key);
            Iterator<HttpCookie> cookiesIt = cookieList.iterator();
            while (cookiesIt.hasNext()) {
                HttpCookie cookie = cookiesIt.next();
                if (this.debug) {
                    Log.d("PersistentCookieStore", "clearExpired - checking cookie URI: " + key.toString() + " name " + cookie.getName() + " maxAge " + cookie.getMaxAge() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
                }
                if (cookie.hasExpired()) {
                    if (this.debug)
                        Log.d("PersistentCookieStore", "clearExpired - Cookie expired URI: " + key.toString() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
                    cookiesIt.remove();
                    cookieRemoved = true;
                    // Skipped when the default store is this object, since the removal has already
                    // happened here.
                    if (defaultCookieStore != null && !defaultCookieStore.equals(this)) {
                        if (this.debug)
                            Log.d("PersistentCookieStore", "clearExpired - Cookie expired and will be removed from default cookie store URI: " + key.toString() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
                        defaultCookieStore.remove(key, cookie);
                    }
                }
            }
        }
        if (cookieRemoved)
            writeCookies();
    }

    /**
     * Builds a new flat list of every stored cookie. A cookie held under two keys, as
     * insertApacheCookie does, appears twice, and changes to the list do not reach the store.
     */
    @Override
    public List<HttpCookie> getCookies() {
        synchronized (this) {
            List<HttpCookie> allCookies = new ArrayList<HttpCookie>();
            for (Set<HttpCookie> cookies : this.cookies.values()) {
                allCookies.addAll(cookies);
            }

            return allCookies;
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null)
            throw new NullPointerException("Parameter cookie may not be null");
        if (cookie.hasExpired()) {
            if (this.debug)
                Log.d("PersistentCookieStore", "add - Cookie expired URI: " + uri.toString() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
            // An expired cookie from the server deletes the stored one.
            remove(uri, cookie);
        } else if (cookie.getMaxAge() == -1L) {
            if (this.debug) {
                Log.d("PersistentCookieStore", "add - Cookie ignored expired URI: " + uri.toString() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
            }
        } else {
            URI effectiveURI = getEffectiveURI(uri);
            if (!this.cookies.containsKey(effectiveURI)) {
                this.cookies.put(effectiveURI, new HashSet<HttpCookie>());
            }

            if (this.debug)
                Log.d("PersistentCookieStore", "add - adding cookie " + effectiveURI.toString() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());

            // HttpCookie equality uses name, domain and path. A cookie matching a stored one
            // replaces it, so a new value or lifetime is kept.
            if (this.cookies.get(effectiveURI).remove(cookie) && this.debug)
                Log.d("PersistentCookieStore", "add - cookie already in cookie store, replaced " + effectiveURI.toString() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
            // HashSet.add keeps an existing equal element, so the remove just above is what lets
            // this new object, with its new value, take the old one's place.
            this.cookies.get(effectiveURI).add(cookie);
            // remove and removeAll drop this timestamp again.
            SerializableCookie.cookieCreationDates.put(cookie, System.currentTimeMillis());
            // Every added cookie rewrites the whole file.
            writeCookies();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        if (this.debug)
            Log.d("PersistentCookieStore", "get...");
        clearExpired();
        URI effectiveURI = getEffectiveURI(uri);
        List<HttpCookie> list;
        if (this.cookies.containsKey(effectiveURI)) {
            // This loop only logs; the list is built below.
            for (HttpCookie cookie : this.cookies.get(effectiveURI)) {
                if (this.debug)
                    Log.d("PersistentCookieStore", "get - found cookie for " + effectiveURI.toString() + " expired: " + cookie.hasExpired() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
            }
            list = new ArrayList<HttpCookie>();
            list.addAll(this.cookies.get(effectiveURI));
        } else {
            list = new ArrayList<HttpCookie>();
        }
        return list;
    }

    /**
     * Returns a copy of the keys, which for cookies stored through add are host-only http URIs.
     */
    @Override
    public synchronized List<URI> getURIs() {
        List<URI> cookieList = new ArrayList<URI>();
        cookieList.addAll(this.cookies.keySet());
        return cookieList;
    }

    /**
     * Looks up the host-only key and removes an equal cookie, meaning the same name, domain and
     * path whatever the value. Only a successful removal clears the creation date and rewrites the
     * file; the result says whether anything was removed.
     */
    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        URI effectiveURI = getEffectiveURI(uri);
        if (this.debug) {
            Log.d("PersistentCookieStore", "remove - removing cookie " + effectiveURI.toString() + " expired " + cookie.hasExpired() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
        }
        boolean remove = false;
        if (this.cookies.containsKey(effectiveURI)) {
            remove = this.cookies.get(effectiveURI).remove(cookie);
            if (remove) {
                SerializableCookie.cookieCreationDates.remove(cookie);
                writeCookies();
            }
        }

        return remove;
    }

    /**
     * Empties the map and the shared creation-date table, then writes a file with no records; it
     * reports true even when the store was already empty.
     */
    @Override
    public boolean removeAll() {
        this.cookies.clear();
        SerializableCookie.cookieCreationDates.clear();
        writeCookies();
        return true;
    }

    public static URI getEffectiveURI(URI uri) {
        URI effectiveURI;

        try {
            effectiveURI = new URI("http", uri.getHost(), null, null, null);
        } catch (URISyntaxException e) {
            effectiveURI = uri;
        }
        return effectiveURI;
    }


    /**
     * Copies this store's cookies for anUri's host into the default handler's store, so code using
     * the default CookieHandler sends them too. It returns early on a null URI, when there is no
     * usable default store, or when the default store is this object.
     */
    public void addSpringCookiesToDefaultCookieStore(URI anUri) {
        if (anUri == null) {
            Log.w("PersistentCookieStore", "addSpringCookies - Given URI is null!");
            return;
        }
        URI cookieURI = getEffectiveURI(anUri);

        if (this.debug) {
            Log.d("PersistentCookieStore", "addSpringCookies - URI " + cookieURI);
        }

        CookieStore defaultCookieStore = getDefaultCookieStore();
        if (defaultCookieStore == null) {
            Log.w("PersistentCookieStore", "addSpringCookies - Default cookie store is null!");
            return;
        }

        if (defaultCookieStore.equals(this)) {
            if (this.debug) {
                Log.d("PersistentCookieStore", "addSpringCookies - Spring cookie manager is default cookie handler");
            }
            return;
        }

        boolean expiredCookiesFound = false;

        // get(anUri) has already purged expired cookies, so the check below only catches those
        // that expired in between.
        synchronized (this.cookies) {
            List<HttpCookie> defaultCookies = defaultCookieStore.get(cookieURI);
            List<HttpCookie> springCookies = get(anUri);

            if (springCookies != null) {
                for (HttpCookie springCookie : springCookies) {
                    if (springCookie.hasExpired()) {
                        if (this.debug)
                            Log.d("PersistentCookieStore", "addSpringCookies - cookie for URI " + cookieURI + " name " + springCookie.getName() + " has expired");
                        expiredCookiesFound = true;
                        continue;
                    }

                    // contains uses HttpCookie equality, which ignores the value, so a cookie
                    // whose value differs from the default store's copy is not added again.
                    if (defaultCookies != null && defaultCookies.contains(springCookie)) {
                        if (this.debug)
                            Log.d("PersistentCookieStore", "addSpringCookies - cookie for URI " + cookieURI + " already exists in default cookie store");
                        continue;
                    }

                    if (this.debug)
                        Log.d("PersistentCookieStore", "addSpringCookies - adding cookie for URI " + cookieURI + " name " + springCookie.getName());

                    //add cookie to default cookie store
                    defaultCookieStore.add(cookieURI, springCookie);

                    if (this.debug) {
                        List<HttpCookie> list = defaultCookieStore.get(cookieURI);
                        Log.d("PersistentCookieStore", list.size() + " cookie for uri " + cookieURI + " in default cookie store");
                    }
                }
            } else if (this.debug) {
                Log.d("PersistentCookieStore", "addSpringCookies - No persistent cookies to add to default cookie store");
            }
        }

        // A second purge runs only when an expired cookie was actually met.
        if (expiredCookiesFound)
            clearExpired();
    }

    /**
     * Identity comparison, as in Object; the checks against the default store rely on it when that
     * store is this object.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }


    /**
     * Pulls the default handler's cookies for anUri's host into this store, skipping expired and
     * session cookies, which add would not keep anyway. A cookie is added when this store holds no
     * equal cookie or holds one with a different value. For example, a default cookie sid=new and
     * a stored sid=old with the same domain and path lead to add, which replaces the old one and
     * rewrites the file.
     */
    public void addDefaultCookiesToSpringCookieStore(URI anUri) {
        if (anUri == null) {
            Log.w("PersistentCookieStore", "addDefaultCookies - Given URI is null!");
            return;
        }
        URI cookieURI = getEffectiveURI(anUri);

        if (this.debug)
            Log.d("PersistentCookieStore", "addDefaultCookies - URI " + cookieURI);

        CookieStore defaultCookieStore = getDefaultCookieStore();
        if (defaultCookieStore == null) {
            Log.w("PersistentCookieStore", "addDefaultCookies - Default cookie store is null!");
            return;
        }

        if (defaultCookieStore.equals(this)) {
            if (this.debug)
                Log.d("PersistentCookieStore", "addDefaultCookies - Spring cookie manager is default cookie handler");
            return;
        }

        synchronized (this.cookies) {
            List<HttpCookie> defaultCookies = defaultCookieStore.get(cookieURI);
            // Purges expired cookies here before the comparison below.
            List<HttpCookie> springCookies = get(anUri);

            if (defaultCookies != null) {
                for (HttpCookie cookie : defaultCookies) {
                    if (cookie.hasExpired()) {
                        if (this.debug)
                            Log.d("PersistentCookieStore", "addDefaultCookies - Cookie expired URI: " + cookieURI.toString() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
                    } else if (cookie.getMaxAge() == -1L) {
                        if (this.debug)
                            Log.d("PersistentCookieStore", "addDefaultCookies - Cookie ignored expired URI: " + cookieURI.toString() + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
                    } else {
                        if (springCookies == null) {
                            if (this.debug)
                                Log.d("PersistentCookieStore", "addDefaultCookies - adding cookie for URI " + cookieURI + " name " + cookie.getName());

                            add(anUri, cookie);
                            if (this.debug) {
                                // cookieURI and anUri reduce to the same host-only key, so this
                                // lists the cookies just stored.
                                List<HttpCookie> list = get(cookieURI);
                                Log.d("PersistentCookieStore", "addDefaultCookies - " + list.size() + " cookie for uri " + cookieURI + " in persistent cookie store");
                            }
                        } else if (springCookies.contains(cookie) && cookie.getValue().equals(springCookies.get(springCookies.indexOf(cookie)).getValue())) {
                            if (this.debug)
                                Log.d("PersistentCookieStore", "addDefaultCookies - cookie already in cookie store " + cookieURI + " name " + cookie.getName() + " maxage " + cookie.getMaxAge() + " value " + cookie.getValue());
                        } else {
                            if (this.debug)
                                Log.d("PersistentCookieStore", "addDefaultCookies - adding cookie for URI " + cookieURI + " name " + cookie.getName());
                            add(anUri, cookie);
                            if (this.debug) {
                                List<HttpCookie> list = get(cookieURI);
                                Log.d("PersistentCookieStore", "addDefaultCookies - " + list.size() + " cookie for uri " + cookieURI + " in persistent cookie store");
                            }
                        }
                    }
                }
            } else if (this.debug) {
                Log.d("PersistentCookieStore", "addDefaultCookies - No default cookies to add to persistent cookie store");
            }
        }
    }

    /**
     * With no default handler, it installs a CookieManager backed by this store with ACCEPT_ALL
     * and returns this. With a CookieManager as default, it switches that manager to ACCEPT_ALL
     * and returns its store. Any other handler type, or a SecurityException from these calls,
     * gives null. Callers compare the result with this so they never copy a store into itself.
     */
    private CookieStore getDefaultCookieStore() {
        CookieStore defaultCookieStore = null;

        try {
            if (CookieHandler.getDefault() == null) {
                CookieManager cookieManager = new CookieManager(this, CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cookieManager);

                defaultCookieStore = this;
            } else {
                if (CookieHandler.getDefault() instanceof CookieManager) {
                    CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
                    // A side effect on the shared manager, which changes the policy for every user
                    // of the default handler.
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                    defaultCookieStore = cookieManager.getCookieStore();
                } else {
                    Log.w("PersistentCookieStore", "getDefaultCookieStore - Default cookie Handler is not an instance of CookieManager: " + CookieHandler.getDefault().getClass().getName());
                    return null;
                }
            }
        } catch (SecurityException localSecurityException) {
            Log.w("PersistentCookieStore", "getDefaultCookieStore - Not allowed to get default cookie handler!");
        }
        return defaultCookieStore;
    }

    /**
     * Reads .cookie.ser in oldCookieFilePath as a sequence of SerializableCookie objects and
     * returns their cookies. It returns null when that file does not exist, and the cookies read
     * so far after any error other than end of file.
     */
    private List<HttpCookie> readOldCookies() {
        if (this.debug)
            Log.d("PersistentCookieStore", "Cookie Migration start");
        // Check if cookie file exists
        this.oldCookieFilePath.mkdirs();
        File oldCookieFile = new File(this.oldCookieFilePath.getAbsolutePath() + File.separator+ ".cookie.ser");
        if (!oldCookieFile.exists()) {
            if (this.debug)
                Log.d("PersistentCookieStore", "Cookie Migration - No Cookie file exists.");
            return null;
        }
        List<HttpCookie> oldCookies = new ArrayList<HttpCookie>();
        ObjectInputStream ois = null;
        int cookienumber = 0;
        try {
            ois = new ObjectInputStream(new FileInputStream(oldCookieFile));
            // The old cookie file is read to its end, which the EOFException below marks
            while (true) {
                SerializableCookie sc = (SerializableCookie) ois.readObject();
                if (this.debug)
                    Log.d("PersistentCookieStore", "Cookie Migration start reading");

                oldCookies.add(sc.getCookie());
                if (this.debug) {
                    Log.d("PersistentCookieStore", "Cookie Migration - Merging into new cookiestore");
                    Log.d("PersistentCookieStore", "Cookie Migration - Cookie info    Cookie Name: " + oldCookies.get(oldCookies.size() - 1).getName() +
                            "   Cookie Value: " + oldCookies.get(oldCookies.size() - 1).getValue() +
                            "   Cookie Path: " + oldCookies.get(oldCookies.size() - 1).getPath() +
                            "   Cookie Domain: " + oldCookies.get(oldCookies.size() - 1).getDomain() +
                            "   Cookie Maxage: " + oldCookies.get(oldCookies.size() - 1).getMaxAge() +
                            "   Cookie Comment: " + oldCookies.get(oldCookies.size() - 1).getComment() +
                            "   Cookie Secury: " + oldCookies.get(oldCookies.size() - 1).getSecure() +
                            "   Cookie Version: " + oldCookies.get(oldCookies.size() - 1).getVersion() +
                            "   Cookie CommentURI: " + oldCookies.get(oldCookies.size() - 1).getCommentURL());
                }
                cookienumber++;
            }
        } catch (EOFException e) {
            // EOF - every cookie has been read
            oldCookieFile.delete();
            if (this.debug)
                Log.d("PersistentCookieStore", "Cookie Migration Done - old cookie file removed");
        } catch (Exception e) {
            Log.e("PersistentCookieStore", "Cookie Migration ERROR: " + e.toString());
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return oldCookies;
    }

    /**
     * Stores each migrated cookie under two URIs built from site and the cookie's domain from its
     * first dot on, and each add rewrites the file. Returns false for a null or empty list, or at
     * the first URI that fails to parse, leaving later cookies unmigrated; otherwise it returns
     * true.
     */
    private boolean insertApacheCookie(List<HttpCookie> oldcookies) {
        if (oldcookies != null && oldcookies.size() != 0) {
            for (HttpCookie cookie : oldcookies) {
                // A cookie the store already holds is newer than the old file's.
                if (getCookies().contains(cookie))
                    continue;
                try {
                    int firstdot = cookie.getDomain().toString().indexOf(".");
                    add(new URI("http://ssl-" + this.site + cookie.getDomain().toString().substring(firstdot)), cookie);
                    add(new URI("http://" + this.site + cookie.getDomain().toString().substring(firstdot)), cookie);

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * Turns Log.d output on or off for all later calls.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}

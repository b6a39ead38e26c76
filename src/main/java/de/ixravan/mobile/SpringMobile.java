/*
 * Collects app events, adds hashed device identifiers and app and system details, and sends each
 * event as an HTTPS GET request. The request goes to a host built from the site and the domain,
 * with the event packed into the URL path by a compact delimiter format. Construction reads the
 * identifiers and starts a background lookup of the advertising ID. It also opens a persistent
 * cookie store and ring buffer, applies the configuration for the current domain and starts a send
 * timer. commit either hands an event to an AsyncTask or, in offline mode, pushes it into the ring
 * buffer, which the timer drains in order. Requests first wait briefly on gidDoneFlag, and each
 * request copies cookies between the persistent store and the default cookie handler before and
 * after it.
 */
package de.ixravan.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import de.ixravan.util.android.BufferObject;
import de.ixravan.util.android.PersistentCookieStore;
import de.ixravan.util.android.PersistentRingBuffer;
import de.ixravan.util.android.StandardComparator;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SpringMobile sensor interface
 */
public class SpringMobile {
    /**
     * Sent with every event under the "v" key by generateEventObject, and prefixed to log lines by
     * debug and error.
     */
    private static final String VERSION = "A 1.8.1";

    public final static String VAR_ACTION = "ac";
    public final static String VAR_VERSION = "v";
    public static final String EMPTY = "";
    /**
     * isDomainChangeAllowed compares this text with the name DOMAIN_CHANGE_ALLOWED, ignoring case,
     * and only a match lets the four-argument constructor set another domain.
     */
    private static String DOMAIN_CHANGE_ALLOWED = "@DOMAIN_CHANGE_ALLOWED@";
    public static final String APP_STARTED = "spring.STARTED";
    public static final String APP_CLOSED = "spring.CLOSED";
    public static final String APP_FOREGROUND = "spring.FOREGROUND";
    public static final String APP_BACKGROUND = "spring.BACKGROUND";

    // Central domain of analytics server
    private String domain = "oewabox.at";
    private String application;
    private String site;
    private String deviceId;
    /**
     * Holds "" rather than null once a Context was given, so the ident helpers treat it as absent.
     */
    protected String androidId;
    /**
     * Written by the background thread started in initSensor and read by request threads, hence
     * volatile; it stays null when the lookup fails.
     */
    protected volatile String advertisingId;

    /**
     * Stays null when it cannot be created, and sendRequestSynchron then skips the cookie copying.
     */
    private PersistentCookieStore cookieStore = null;

    // Tracking connection timeout
    private int connectionTimeout = 10 * 1000;

    // Enable/disable tracking
    private boolean tracking = true;
    /**
     * Forced to false when deactivateDebug is set, so it only gates extra logging, observer
     * notifications and the "isDebug" event field.
     */
    private boolean debug = false;
    private boolean offlineMode = false;
    /**
     * Set after the advertising-ID lookup ends, whether or not it succeeded; request paths poll it
     * for up to about 300 ms (30 × 10 ms) so "gid" can make it into the event.
     */
    protected volatile boolean gidDoneFlag = false;
    /**
     * True when an installer package is recorded for the app; setDebug then ignores every call.
     */
    protected boolean deactivateDebug = false;
    /**
     * Buffers events while offlineMode is on; when it is null, send turns offline mode off so
     * events are never dropped into a missing buffer.
     */
    private PersistentRingBuffer ringBuffer = null;
    /**
     * Capacity handed to PersistentRingBuffer in initSensor; changing it later has no effect on
     * the existing buffer.
     */
    private int bufferSize = 500;

    /**
     * Period of the drain timer in milliseconds, and can be overridden by "offlineSendDelay" in
     * the domain config. It is read by initTimers after configure has run.
     */
    private int sendDelay = 10 * 1000;
    /**
     * Most buffered events doSend sends per timer tick; "offlineSendCount" in the domain config
     * can override it.
     */
    private int sendcount = 20;
    /**
     * When true, request hosts get an "ssl-" prefix; configure defaults it to true whenever a
     * domain entry exists but lacks "httpsPrefix".
     */
    private boolean httpsprefix = true;

    /**
     * Parameter names used in requests
     */

    private static final String VAR_ANDROID_ID = "aid";
    private static final String VAR_GOOGLE_ID = "gid";
    private static final String VAR_DEVICE_ID = "did";
    private static final String VAR_APPLICATIONNAME = "an";
    private static final String VAR_APPLICATIONVERSION = "av";

    private static final String VAR_SYSTEMNAME = "os";
    private static final String VAR_SYSTEMVERSION = "osv";

    private static final String VAR_APPLICATION = "app";

    /**
     * Created only when a Context is passed in, and carries request URL and status code to debug
     * observers.
     */
    private KMAObservable obs = null;


    /**
     * These four flags are set by configure and decide whether generateEventObject adds the app
     * name and version and the OS name and version.
     */
    boolean useAppVersion = false;
    boolean useSystemName = false;
    boolean useSystemVersion = false;
    boolean useAppName = false;

    protected String appVersion = "", appName = "";

    /**
     * Filled from a temporary WebView in initSensor and sent as the User-Agent header; it stays ""
     * if the WebView cannot be created.
     */
    protected String userAgentString = "";

    /**
     * Uses the default domain, and throws IllegalArgumentException when site or application is
     * null or empty.
     */
    public SpringMobile(String site, String application,
                        Context context) {
        initSensor(site, application, context);
    }

    /**
     * The domain is replaced before initSensor runs, so the cookie directory name and the config
     * lookup both use the new domain.
     */
    public SpringMobile(String site, String application, Context context, String aDomain) {
        if (!isDomainChangeAllowed()) {
            throw new RuntimeException("Domain change is not allowed!");
        }

        if (aDomain == null || aDomain.isEmpty()) {
            throw new RuntimeException("Domain change is allowed, but given domain is null or empty");
        }

        Log.i("SpringMobile", "setting domain from " + getDomain() + " to " + aDomain);
        this.domain = aDomain;
        initSensor(site, application, context);
    }

    /**
     * Order matters here. The advertising-ID thread is started first so it can run while the rest
     * is set up, and configure must run before initTimers so the timer uses the configured
     * sendDelay.
     */
    private void initSensor(String site, String application,
                            final Context context) {
        if (site == null || site.length() == 0)
            throw new  IllegalArgumentException("site is null or empty");
        if (application == null || application.length() == 0)
            throw new  IllegalArgumentException("application is null or empty");
        this.site = site;
        this.application = application;

        if (context != null) {
            obs = new KMAObservable();
            // The advertising-ID call is made on its own thread because the Play services lookup
            // blocks and is not allowed on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    advertisingId = getGoogleAdvertisingId(context);
                    if (debug) Log.i("SPRING", "spring (" + VERSION + ")> googleAdvertisingId: " + advertisingId);
                    gidDoneFlag = true;
                }
            }).start();
            // The device id is read only when READ_PHONE_STATE is granted and the system hands it
            // out. Otherwise it stays "", and getIdent leaves "did" out.
            if (context.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process
                    .myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                try {
                    String tmp = tm.getDeviceId();
                    if (tmp != null) deviceId = tmp;
                } catch (SecurityException e) {
                    // newer releases give the device id to privileged apps only
                }
            }
            // Also covers the case where the permission was granted but the system returned null.
            if (deviceId == null) deviceId = "";
            androidId = Settings.Secure.getString(context
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null)
                androidId = "";
            // Any failure here leaves appVersion and appName as "", which is what gets sent when
            // the matching use flags are on.
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                appVersion = info.versionCode + "";
                appName = (String) manager.getApplicationLabel(context.getApplicationInfo());
            } catch (Exception e) {

            }
        }
        // An app installed through a store has an installer package name, and in that case debug
        // output is shut off for good.
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            deactivateDebug = !TextUtils.isEmpty(installer);
            if (deactivateDebug) {
                debug = false;
            }
        } catch (Throwable t) {
        }
        try {
            WebView webView = new WebView(context);
            userAgentString = webView.getSettings().getUserAgentString();
            webView.destroy();
            if (debug) Log.i("SPRING", "UseragentString:" + userAgentString);
        } catch (Exception e) {
            if (debug)
                error("Cannot retrieve useragentstring:", e);
        }
        // The cookie directory name includes the domain, so a changed domain keeps its cookies
        // apart from the default one.
        try {
            cookieStore = new PersistentCookieStore(context.getDir("." + getDomain() + ".spring", Context.MODE_PRIVATE), context.getDir(".spring", Context.MODE_PRIVATE), site);
        } catch (Throwable t) {
            error(t.getMessage(), new Exception(t));
        }
        try {
            ringBuffer = new PersistentRingBuffer(bufferSize, context.getDir(".spring", Context.MODE_PRIVATE), new StandardComparator());
        } catch (Throwable t) {
            error(t.getMessage(), new Exception(t));
        }
        configure(getConfig());
        initTimers();
    }

    /**
     * Maps each domain to its settings object. Only the entry for the current domain is read by
     * configure, and an unlisted domain keeps every field default.
     */
    protected JSONObject getConfig() {
        JSONObject config = new JSONObject();
        try {
            JSONObject demo = new JSONObject();
            config.put("2cnt.net", demo);
            JSONArray noTracking = new JSONArray();
            demo.put("offlinemode", false);
        } catch (JSONException e) {
            // should never happen
            error("could not read configuration: " + e.getMessage(), e);
        }
        try {
            JSONObject demo = new JSONObject();
            config.put("oewabox.at", demo);
            demo.put("useAppVersion", true);
            demo.put("useSystemName", true);
            demo.put("useSystemVersion", true);
            demo.put("useAppName", true);
            demo.put("httpsPrefix", false);
        } catch (JSONException e) {
            // should never happen
            error("could not read configuration: " + e.getMessage(), e);
        }
        return config;
    }

    /**
     * Settings missing from the domain entry fall back to the defaults given here. The offline
     * values keep their current field values, the use flags become false and httpsprefix becomes
     * true.
     */
    protected void configure(JSONObject config) {
        JSONObject domainConfig = null;
        try {
            if (config.has(getDomain()))
                domainConfig = config.getJSONObject(getDomain());
            if (domainConfig != null) {
                offlineMode = getBoolean(domainConfig, "offlinemode", offlineMode);
                sendDelay = getInt(domainConfig, "offlineSendDelay", sendDelay);
                sendcount = getInt(domainConfig, "offlineSendCount", sendcount);
                useAppVersion = getBoolean(domainConfig, "useAppVersion", false);
                useSystemName = getBoolean(domainConfig, "useSystemName", false);
                useSystemVersion = getBoolean(domainConfig, "useSystemVersion", false);
                useAppName = getBoolean(domainConfig, "useAppName", false);
                httpsprefix = getBoolean(domainConfig, "httpsPrefix", true);
            }

        } catch (JSONException e) {
            // should never happen
            error("error in configuration. check structure: " + e.getMessage(), e);
        }
    }

    /**
     * Any failure, such as a missing key or a value that cannot be read as a boolean, returns
     * defaultValue, so configure never fails on a single bad entry.
     */
    private boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        try {
            defaultValue = json.getBoolean(key);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    private int getInt(JSONObject json, String key, int defaultValue) {
        try {
            defaultValue = json.getInt(key);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    private long getLong(JSONObject json, String key, long defaultValue) {
        try {
            defaultValue = json.getLong(key);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    /**
     * The connection timeout is given in milliseconds, for example 10 000 for the default of 10
     * seconds.
     */
    protected void configureHttpConnection(HttpsURLConnection connection) {
        connection.setRequestProperty("User-Agent", userAgentString);
        connection.setConnectTimeout(connectionTimeout);
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
    }

    protected void debug(Object message) {
        String text = message != null ? message.toString() : null;
        if (debug)
            Log.d("spring", "(" + getVersion() + ") " + text);
    }

    /**
     * Unlike debug, this always logs, whether or not debug mode is on.
     */
    protected void error(Object message, Exception e) {
        String text = message != null ? message.toString() : null;
        Log.e("spring", "(" + getVersion() + ") " + text, e);
    }

    /**
     * Get the current connection timeout for requests
     *
     * @return connection timeout in seconds
     */
    public int getTimeout() {
        // Integer division drops the fraction, so a timeout of 1 500 ms would be reported as 1.
        return connectionTimeout / 1000;
    }

    /**
     * Set the current connection timeout
     *
     * @param seconds connection timeout in seconds
     */
    public void setTimeout(int seconds) {
        // Seconds are turned into milliseconds, so setTimeout(15) stores 15 000.
        connectionTimeout = seconds * 1000;
    }


    private String getApplication() {
        return application;
    }

    private String getDeviceId() {
        return deviceId;
    }

    private String getAndroidId() {
        return androidId;
    }

    private String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Loads the Play services client by reflection, so the code builds and runs without that
     * library; a missing class or any call failure logs and returns null.
     */
    private String getGoogleAdvertisingId(final Context context) {
        String adID = null;
        try {
            Class<?> adClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (adClass != null) {
                Method getIdInfo = adClass.getMethod("getAdvertisingIdInfo", Context.class);
                Object adInfo = getIdInfo.invoke(null, context);
                Method isLimitAdTrackingEnabled = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
                isLimitAdTrackingEnabled.invoke(adInfo);
                Method getId = adInfo.getClass().getMethod("getId");
                adID = (String) getId.invoke(adInfo);
            }
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
        return adID;
    }

    /**
     * Returns true only for HTTP 200. With tracking off it sends nothing and returns true, so
     * doSend then pops the buffered event as if it had been sent.
     */
    protected boolean sendRequestSynchron(String httpRequest) throws Exception {
        boolean success = true;
        if (tracking) {
            String urlString;
            // httpRequest starts with "site.domain/…", so the prefix makes the host
            // "ssl-site.domain" when httpsprefix is true.
            if (httpsprefix) {
                urlString = "https://" + "ssl-" + httpRequest;
            } else {
                urlString = "https://" + httpRequest;
            }
            URL url = new URL(urlString);
            // Persistent cookies are placed into the default cookie handler before connecting, and
            // any cookies the response set are copied back after a successful response.
            if (cookieStore != null)
                cookieStore.addSpringCookiesToDefaultCookieStore(url.toURI());
            HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString).openConnection();
            configureHttpConnection(connection);
            connection.setRequestMethod("GET");
            int statuscode = 0;
            try {
                connection.connect();
                statuscode = connection.getResponseCode();
                // Observers are told only in debug mode; on failure the status code stays 0 if no
                // response was read.
                if (obs.countObservers() > 0 && debug) {
                    HashMap<String, String> debuginfo = new HashMap<String, String>();
                    debuginfo.put("Request", urlString);
                    debuginfo.put("Statuscode", "" + statuscode);
                    obs.triggernotify(debuginfo);
                }
                connection.disconnect();
                if (cookieStore != null)
                    cookieStore.addDefaultCookiesToSpringCookieStore(url.toURI());
                debug("sendRequest: " + urlString);
                debug("sendRequest: Status: " + statuscode);
                success = statuscode == 200;
            } catch (Exception x) {
                connection.disconnect();
                if (obs.countObservers() > 0 && debug) {
                    HashMap<String, String> debuginfo = new HashMap<String, String>();
                    debuginfo.put("Request", urlString);
                    debuginfo.put("Statuscode", "" + statuscode);
                    obs.triggernotify(debuginfo);
                }
                // Offline mode expects failures, so errors are logged only when offline mode is
                // off.
                if (!offlineMode)
                    error("ERROR sendRequest: Status: " + x.getMessage(), x);
                success = false;
            }
        }
        return success;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Runs the request on an AsyncTask, so it must be callable from a thread where AsyncTask can
     * be used.
     */
    protected void sendRequestAsynchron(Map<String, Object> params) throws Exception {
        new RequestTask().execute(params);
    }

    /**
     * Adds to the observer set; it does not replace earlier observers.
     */
    public void setDebuggerObserver(Observer obs) {
        this.obs.addObserver(obs);
    }

    public void removeDebuggerObservers() {
        this.obs.deleteObservers();
    }

    public void removeDebuggerObserver(Observer obs) {
        this.obs.deleteObserver(obs);
    }

    /**
     * Builds two lowercase hex digits per byte. Masking with 0xf0 before shifting keeps sign bits
     * out, so byte −1 (0xFF) becomes "ff".
     */
    protected static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(bytes[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Returns the first 16 hex characters, which is 64 bits, of the MD5 digest of the string's
     * bytes in the platform default charset.
     */
    protected static String encrypt(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(s.getBytes());
            return toHex(b).substring(0, 16);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Treats null, "" and a string of fifteen zeros as no device id, and returns null so "did" is
     * left out of the event.
     */
    private final String getIdent() {
        String ident = getDeviceId();
        if (ident == null || ident.equals("") || ident.equals("000000000000000")) {
            ident = null;
        } else ident = encrypt(ident);
        return ident;
    }

    private final String getIdentAndroid() {
        String ident = getAndroidId();
        if (ident == null || ident.equals("") || ident.equals("000000000000000")) {
            ident = null;
        } else
            ident = encrypt(ident);
        return ident;
    }

    /**
     * Only null counts as absent here; any other value, even empty, is hashed.
     */
    protected final String getIdentGoogle() {
        String ident = getAdvertisingId();
        if (ident == null) {
            ident = null;
        } else
            ident = encrypt(ident);
        return ident;
    }

    /**
     * The percent forms keep the delimiters used by sf (',', '+', '=', ';') out of the values. For
     * example, "a b*" comes out of URLEncoder as "a+b*" and is rewritten to "a%20b%2A", so a
     * literal '+' always separates entries.
     */
    private String encode(String text) {
        StringBuffer sb = new StringBuffer();
        try {
            String encoded = URLEncoder.encode(text, "UTF-8");
            for (int i = 0; i < encoded.length(); i++) {
                char c = encoded.charAt(i);
                switch (c) {
                    case '*':
                        sb.append("%2A");
                        break;
                    case '+':
                        sb.append("%20");
                        break;
                    case '~':
                        sb.append("%7E");
                        break;
                    case ';':
                        sb.append("%3B");
                        break;
                    case '=':
                        sb.append("%3D");
                        break;
                    case ',':
                        sb.append("%2C");
                        break;
                    default:
                        sb.append(c);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("SPRING", "error while encode", e);
        }
        return sb.toString();
    }

    /**
     * Builds "site.domain/j0=<sf data>?lt=<now in base 36>". For example, 1295 ms in base 36 is
     * "zz", and the lt value changes with each request.
     */
    protected String createRequest(Object data) {
        return (findSite(data) + "." + getDomain()) + "/j0=" + sf(data) + "?lt=" + Long.toString(System.currentTimeMillis(), 36);
    }

    /**
     * In offline mode the event is stored with its creation time in seconds, and the timer sends
     * it later; otherwise it goes out right away on an AsyncTask.
     */
    void send(Map<String, Object> what) {
        // Without a ring buffer, offline mode is switched off for good, so later events are sent
        // directly.
        if (ringBuffer == null)
            offlineMode = false;
        if (offlineMode) {
            BufferObject bo = new BufferObject(what, System.currentTimeMillis() / 1000);
            synchronized (ringBuffer) {
                ringBuffer.push(bo);
            }
            debug("buffer size = " + ringBuffer.size());
        } else {
            try {
                sendRequestAsynchron(what);
            } catch (Exception e) {
                error("error sending request", e);
            }
        }
    }

    /**
     * Sends up to sendcount events, oldest first, as peek gives them. An event is popped only
     * after a 200, and the first failure ends the run, so that event is retried next tick ahead of
     * newer ones.
     */
    private void doSend() {
        if (ringBuffer != null) {
            for (int i = 0; i < sendcount; i++) {
                BufferObject bufferObject = null;
                // The lock is held only to take the event, not across the network request, so a
                // concurrent send() in offline mode does not wait for the request.
                synchronized (ringBuffer) {
                    try {
                        bufferObject = ringBuffer.peek();
                    } catch (NoSuchElementException e) {
                        // nothing in ringBuffer
                        return;
                    }
                }
                // The stored object is assumed to be the map that send put in; generateEventObject
                // adds the identifier fields to it.
                Map<String, Object> map = (Map<String, Object>) bufferObject.getObject();
                Object requestObject = generateEventObject(map);
                // Buffered events are wrapped as [createTime, event], so the server gets the time
                // they were recorded rather than the send time.
                Object[] eventArray = {bufferObject.getCreateTime(), requestObject};
                String request = createRequest(new Object[]{eventArray});
                boolean sended = false;
                try {
                    sended = sendRequestSynchron(request);
                } catch (Exception e) {
                    error("error sending request", e);
                }
                if (sended) {
                    synchronized (ringBuffer) {
                        ringBuffer.pop(bufferObject);
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Works on a copy, because generateEventObject adds fields to the map and the caller's map
     * should not change. Events whose "ac" matches APP_BACKGROUND skip send and go straight to an
     * AsyncTask; RequestTask still buffers them when offline mode is on.
     */
    public void commit(Map<String, Object> source) {
        if (tracking) {
            Map<String,Object> target = new HashMap<String, Object>(source);

            boolean ifbackground = false;
            // Uses matches, a whole-string regex test, and throws ClassCastException if the "ac"
            // value is not a String.
            if (target.containsKey("ac"))
                ifbackground = ((String) target.get("ac")).matches(APP_BACKGROUND);
            if (!ifbackground) {
                try {
                    send(target);
                } catch (Exception e) {
                    if (debug)
                        Log.e("SPRING", "spring (" + VERSION + ")> " + e.getMessage(), e);
                }
            } else {
                try {
                    sendRequestAsynchron(target);
                } catch (Exception e) {
                    if (debug)
                        Log.e("SPRING", "spring (" + VERSION + ")> " + e.getMessage(), e);
                }
            }

        }
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * The cookie store is synced in finally, so it gets the current debug value even when
     * deactivateDebug returns early.
     */
    public void setDebug(boolean debug) {
        try {
            if (deactivateDebug)
                return;
            this.debug = debug;
            if (this.debug)
                Log.i("SPRING", "spring (" + VERSION + ")> deviceId: '" + deviceId + "'");
            if (this.debug)
                Log.i("SPRING", "spring (" + VERSION + ")> androidId: '" + androidId + "'");
        } finally {
            if (cookieStore != null)
                cookieStore.setDebug(this.debug);
        }
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * Adds fields to the given map in place and returns [empty array, event]. The identifier keys
     * are added only when the ident helpers return non-null, and the app and system fields only
     * when their flags are on.
     */
    private Object generateEventObject(Map<String, Object> event) {
        event.put(VAR_APPLICATION, getApplication());
        String did = getIdent();
        if (did != null)
            event.put(VAR_DEVICE_ID, did);
        String aid = getIdentAndroid();
        if (aid != null)
            event.put(VAR_ANDROID_ID, aid);
        String gid = getIdentGoogle();
        if (gid != null)
            event.put(VAR_GOOGLE_ID, gid);
        if (debug)
            event.put("isDebug", "1");
        event.put(VAR_VERSION, getVersion());
        if (useAppName) {
            event.put(VAR_APPLICATIONNAME, appName);
        }
        if(useAppVersion){
            event.put(VAR_APPLICATIONVERSION, appVersion);
        }
        if(useSystemName){
            event.put(VAR_SYSTEMNAME,"Android");
        }
        if(useSystemVersion){
            event.put(VAR_SYSTEMVERSION,Build.VERSION.RELEASE);
        }
        return new Object[]{new Object[0], event};
    }

    private String sf(Object value) {
        StringBuffer buf = new StringBuffer();
        sf(value, buf);
        return buf.toString();
    }

    /**
     * Encodes values recursively. null becomes "null" and strings are percent-encoded; numbers and
     * booleans are written as is. Maps become ",k=v+k=v;" and arrays or iterables become ",a+b;",
     * so Object[]{1, "x y"} gives ",1+x%20y;". Any other type throws IllegalArgumentException.
     */
    private void sf(Object value, StringBuffer buf) {
        if (value == null)
            buf.append("null");
        else if (value instanceof String)
            buf.append(encode(value.toString()));
        else if (value instanceof Number)
            buf.append(value);
        else if (value instanceof Boolean)
            buf.append((Boolean) value);
        else if (value instanceof Map) { // Object
            Map map = (Map) value;
            Set keys = map.keySet();
            boolean first = true;
            // An empty map or array still yields ",;", which is how the empty first element of
            // each event pair appears.
            buf.append(',');
            for (Object o : keys) {
                if (first)
                    first = false;
                else
                    buf.append('+');
                String name = encode(o.toString());
                buf.append(name).append('=');
                sf(map.get(o), buf);
            }
            buf.append(';');
        } else if (value instanceof Iterable) { //Array
            Iterable it = (Iterable) value;
            boolean first = true;
            buf.append(',');
            for (Object o : it) {
                if (first)
                    first = false;
                else
                    buf.append('+');
                sf(o, buf);
            }
            buf.append(';');
        } else if (value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            boolean first = true;
            buf.append(',');
            for (int i = 0; i < arr.length; i++) {
                if (first)
                    first = false;
                else
                    buf.append('+');
                sf(arr[i], buf);
            }
            buf.append(';');
        } else
            throw new IllegalArgumentException("class not supported: " + value.getClass());
    }

    /**
     * Ignores its argument and always returns the site given at construction.
     */
    private String findSite(Object value) {
        return site;
    }

    private void initTimers() {
        // A daemon timer, so it does not keep the process alive. It starts at once and fires every
        // sendDelay ms at fixed rate.
        Timer timer = new Timer("Spring-Timer", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!gidDoneFlag) {
                    // Waits at most about 300 ms for the advertising-ID lookup; after that, doSend
                    // runs anyway and "gid" may be missing.
                    for (int i = 0; i < 30 && !gidDoneFlag; i++) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            error("asynchron wait: " + e.getMessage(), e);
                        }
                    }
                }
                doSend();
            }
        }, 0, sendDelay);
    }

    /**
     * Logs at info level every time it is called, which includes each request built.
     */
    private String getDomain() {
        Log.i("getDomain", "domain is " + domain);
        return domain;
    }

    private boolean isDomainChangeAllowed() {
        return DOMAIN_CHANGE_ALLOWED.equalsIgnoreCase("DOMAIN_CHANGE_ALLOWED");
    }

    /**
     * Each execution takes one event map, waits briefly for the advertising ID, and then either
     * sends the event at once or buffers it through send if offline mode is on by then.
     */
    protected class RequestTask extends AsyncTask<Map<String, Object>, Void, Void> {

        @Override
        protected Void doInBackground(Map<String, Object>... maps) {
            if (!gidDoneFlag) {
                for (int i = 0; i < 30 && !gidDoneFlag; i++) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        error("asynchron wait: " + e.getMessage(), e);
                    }
                }
            }
            // Any other count of maps throws IllegalArgumentException on the task thread.
            if (maps.length == 1) {
                // Offline mode is checked again here because it may have been switched on since
                // the task was queued.
                if (!offlineMode) {
                    try {
                        Object requestObject = generateEventObject(maps[0]);
                        String request = createRequest(new Object[]{requestObject});
                        sendRequestSynchron(request);
                    } catch (Exception e) {
                        error("asynchron request: " + e.getMessage(), e);
                    }
                } else {
                    send(maps[0]);
                }
            }
            else {
                throw new IllegalArgumentException("one parameter expected");
            }
            return null;
        }
    }
}

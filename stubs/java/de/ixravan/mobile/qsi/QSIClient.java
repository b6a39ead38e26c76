// Stands in for the survey vendor's client (QSI): the calls the OWA library makes, answered by the
// programme-service stand-in under http://survey.service.example/qsi/<call>/ (stubs.service.SurveyCalls).
package de.ixravan.mobile.qsi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Asks the survey service over HTTP on a background thread and calls back on the main looper.
 * The device identifier is made once per app and kept in its SharedPreferences.
 */
public class QSIClient {
    private static final String BASE_URL = "http://survey.service.example/qsi/";
    private static final String LIBRARY_VERSION = "1.0";
    private static final String PREFERENCES = "de.ixravan.mobile.qsi";
    private static final String DEVICE_ID = "deviceId";

    private final Context context;
    private final String appId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback<T> {
        void success(T result);

        void error(Throwable t);
    }

    public static class AppInfo {
        private final String appName;
        private final String libraryVersion;
        private final String appVersion;
        private final String siteName;
        private final String productName;

        AppInfo(final String appName, final String libraryVersion, final String appVersion, final String siteName, final String productName) {
            this.appName = appName;
            this.libraryVersion = libraryVersion;
            this.appVersion = appVersion;
            this.siteName = siteName;
            this.productName = productName;
        }

        public String getAppName() {
            return appName;
        }

        public String getLibraryVersion() {
            return libraryVersion;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getSiteName() {
            return siteName;
        }

        public String getProductName() {
            return productName;
        }
    }

    public static class Nextcheck {
        private final String payLoad;
        private final long delta;

        Nextcheck(final String payLoad, final long delta) {
            this.payLoad = payLoad;
            this.delta = delta;
        }

        /** The sample as JSON text, empty when the device is not in a sample. */
        public String getPayLoad() {
            return payLoad;
        }

        /** Seconds until the device may be asked again; zero or less: it may be asked now. */
        public long getDelta() {
            return delta;
        }
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    public QSIClient(final Context context, final String appId) {
        this.context = context;
        this.appId = appId;
    }

    public void getAppInfo(final Callback<AppInfo> callback) {
        execute(callback, new Call<AppInfo>() {
            @Override
            public AppInfo run() throws Exception {
                final JSONObject json = request("getAppInfo", "app=" + encode(appId));
                final String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                return new AppInfo(json.getString("an"), LIBRARY_VERSION, appVersion, json.getString("site"), json.getString("pn"));
            }
        });
    }

    public void getDeviceIdentifier(final Callback<String> callback) {
        execute(callback, new Call<String>() {
            @Override
            public String run() throws Exception {
                return deviceIdentifier();
            }
        });
    }

    public void getNextCheck(final Callback<Nextcheck> callback) {
        execute(callback, new Call<Nextcheck>() {
            @Override
            public Nextcheck run() throws Exception {
                final JSONObject json = request("getNextCheck", "app=" + encode(appId) + "&did=" + encode(deviceIdentifier()));
                return new Nextcheck(json.getString("payload"), json.getLong("delta"));
            }
        });
    }

    public void setNextCheck(final long nc, final Callback<Void> callback) {
        execute(callback, new Call<Void>() {
            @Override
            public Void run() throws Exception {
                request("setNextCheck", "app=" + encode(appId) + "&did=" + encode(deviceIdentifier()) + "&nc=" + nc);
                return null;
            }
        });
    }

    private synchronized String deviceIdentifier() {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID, null);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).commit();
        }

        return deviceId;
    }

    private <T> void execute(final Callback<T> callback, final Call<T> call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = call.run();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static JSONObject request(final String call, final String query) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + call + "/?" + query).openConnection();

        try {
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception(call + ": HTTP " + connection.getResponseCode());
            }

            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            final JSONObject json = new JSONObject(out.toString("UTF-8"));

            if (json.has("error")) {
                throw new Exception(call + ": " + json.getString("error"));
            }

            return json;
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(final String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}

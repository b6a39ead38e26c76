/*
 * Runs a survey invitation flow against a QSI client and reports measure points through
 * SpringMobile. checkUserInvitation starts a chain of callbacks: app info, then the device
 * identifier, then the next-check request. Each step starts only when the previous one succeeds,
 * and an error stops the chain with a log entry. Values from the first two steps are saved in
 * DataStorage under string keys and read back later to build the survey URL and the measure point
 * payloads. Two flags keep a second next-check round or setNextCheck call from starting while one
 * is in flight, and the invitation dialog is posted to the main thread.
 */
package de.peltezo.owa.lib.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import de.peltezo.owa.lib.model.SampleConfiguration;
import de.peltezo.owa.lib.service.adapter.OWAServiceVendorAdapter;
import de.peltezo.owa.lib.utils.DataStorage;
import de.peltezo.owa.lib.utils.JSONParser;
import de.peltezo.owa.lib.utils.OWALogger;
import de.peltezo.owa.lib.utils.URLBuilder;
import de.peltezo.owa.lib.view.DialogBuilder;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class OWAServiceImpl implements OWAService, OWAServiceVendorAdapter {
    private static final String TAG = OWAServiceImpl.class.getCanonicalName();
    private final Context context;
    private final QSIClient qsiClient;
    private final SpringMobile springMobile;
    /**
     * True while a setNextCheck call is awaiting its callback; it is set just before the call and
     * cleared in both callback paths.
     */
    private AtomicBoolean ncBusy;
    /**
     * True while a getNextCheck round is being handled. It is released before the dialog is
     * posted, so a new round can start while the dialog is open.
     */
    private AtomicBoolean gncBusy;

    public OWAServiceImpl(final Context context, final QSIClient qsiClient, final SpringMobile springMobile) {
        this.context = context;
        this.qsiClient = qsiClient;
        this.springMobile = springMobile;

        ncBusy = new AtomicBoolean(false);
        gncBusy = new AtomicBoolean(false);
    }

    @Override
    public void clear() {
        DataStorage.clearData(context);
    }

    @Override
    public void checkUserInvitation() {
        requestAppInfo();
    }

    private void requestNextCheck() {
        // A call made while a round is in flight returns at once without doing anything.
        if (gncBusy.get() == false) {
            gncBusy.set(true);

            qsiClient.getNextCheck(new QSIClient.Callback<QSIClient.Nextcheck>() {

                @Override
                public void success(final QSIClient.Nextcheck result) {
                    final String payload = result.getPayLoad();
                    SampleConfiguration sample = null;
                    OWALogger.logDebugMessage(TAG, "Response: " + payload);

                    // Only a non-empty payload with a delta of zero or less leads to an
                    // invitation; anything else just releases the flag.
                    if ((payload != null) && !payload.equals("") && isAllowedToAsk(result)) {
                        try {
                            sample = JSONParser.parseSamplePayload(context, payload);
                            // The display name is the product name that requestAppInfo stored
                            // under "an".
                            sample.setDisplayname(DataStorage.getStringValue(context, "an"));
                        } catch (final JSONException je) {
                            OWALogger.logErrorMessage(TAG, je.getMessage());
                            gncBusy.set(false);
                            return;
                        } catch (final Exception e) {
                            OWALogger.logErrorMessage(TAG, e.getMessage());
                            gncBusy.set(false);
                        }

                        if (sample != null) {
                            // While an earlier setNextCheck is in flight, this invitation is
                            // skipped, and a later check may run.
                            if (ncBusy.get() == true) {
                                OWALogger.logDebugMessage(TAG, "SetNextcheck is currently busy");
                                gncBusy.set(false);
                            } else {
                                ncBusy.set(true);
                                // Reports INVITATION before the next check is stored and before
                                // SHOW, both with the parsed sample's values.
                                sendMeasurePoint(MeasurePointType.INVITATION, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getDisplayname());
                                // Sends the sample's nc value back to the client; the flow below
                                // does not wait for this callback.
                                OWAServiceImpl.this.qsiClient.setNextCheck(sample.getNc(), new QSIClient.Callback<Void>() {
                                    @Override
                                    public void success(final Void aVoid) {
                                        ncBusy.set(false);
                                        OWALogger.logDebugMessage(TAG, "Success setNextcheck");
                                    }

                                    @Override
                                    public void error(final Throwable throwable) {
                                        ncBusy.set(false);
                                        OWALogger.logErrorMessage(TAG, "Failed setNextcheck");
                                    }
                                });

                                // buildSurveyURL takes the sample's current survey URL as its
                                // base, so this replaces the base URL with the full one. Running
                                // it twice would use the built URL as the base.
                                sample.setSurveyUrl(buildSurveyURL(sample));
                                // Final copy for the runnable below, since sample is reassigned
                                // above.
                                final SampleConfiguration uiSample = sample;
                                sendMeasurePoint(MeasurePointType.SHOW, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getDisplayname());

                                gncBusy.set(false);
                                // Dialogs must be shown on the main thread, so the dialog is built
                                // and shown in a runnable posted to the main looper.
                                final Handler dialogHandler = new Handler(Looper.getMainLooper());
                                final Runnable dialogRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Passes this service to the dialog builder; the
                                            // getters at the end of the class expose its context,
                                            // QSI client and SpringMobile.
                                            final DialogBuilder dialogBuilder = DialogBuilder.createInstance(context, OWAServiceImpl.this);
                                            final Dialog dialog = dialogBuilder.createAlertDialog(uiSample);
                                            OWALogger.logDebugMessage(TAG, "Showing dialogRunnable...");
                                            dialog.show();
                                        } catch (final Exception e) {
                                            OWALogger.logErrorMessage(TAG, e.getMessage());
                                        }
                                    }
                                };

                                dialogHandler.post(dialogRunnable);
                            }
                        }
                    } else {
                        OWALogger.logDebugMessage(TAG, "User is locked or not in the sample.");
                        gncBusy.set(false);
                    }
                }

                @Override
                public void error(final Throwable t) {
                    OWALogger.logErrorMessage(TAG, "An error occurred while connecting to QSI: " + t.getMessage());
                    // A failed request ends the round and frees the flag for the next check.
                    gncBusy.set(false);
                }
            });
        }
    }

    /**
     * First step of the chain. On error the chain stops and nothing from this call is stored.
     */
    private void requestAppInfo() {

        qsiClient.getAppInfo(new QSIClient.Callback<QSIClient.AppInfo>() {

            @Override
            public void success(final QSIClient.AppInfo result) {
                OWALogger.logDebugMessage(TAG, "Successfully retrieved app info with identifier: " + result.getAppName() +
                                          " - library version: " + result.getLibraryVersion() + " - site: " + result.getSiteName());
                // Stored for later reads: appIdentifier, libVersion and site feed the survey URL,
                // libVersion and site also feed measure points, and "an" becomes the sample's
                // display name.
                DataStorage.setValue(context, "appIdentifier", result.getAppName());
                DataStorage.setValue(context, "libVersion", result.getLibraryVersion());
                DataStorage.setValue(context, "appVersion", result.getAppVersion());
                DataStorage.setValue(context, "site", result.getSiteName());
                DataStorage.setValue(context, "an", result.getProductName());
                requestDeviceInfo();
            }

            @Override
            public void error(final Throwable t) {
                OWALogger.logErrorMessage(TAG, "An error occured while retrieving application name: " + t.getMessage());
            }
        });
    }

    private void requestDeviceInfo() {

        qsiClient.getDeviceIdentifier(new QSIClient.Callback<String>() {
            @Override
            public void success(final String result) {
                OWALogger.logDebugMessage(TAG, "save device identifier: " + result);
                // Saved as deviceId before the next check starts, because both the survey URL and
                // every measure point read it.
                DataStorage.setValue(context, "deviceId", result);
                requestNextCheck();
            }

            @Override
            public void error(final Throwable t) {
                OWALogger.logErrorMessage(TAG, "An error occured while retrieving device id: " + t.getMessage());
            }
        });
    }

    /**
     * Combines the stored app values with the sample's id, timestamp, display name and base survey
     * URL.
     */
    private String buildSurveyURL(final SampleConfiguration sampleConfiguration) {
        final String appIdentifier = DataStorage.getStringValue(context, "appIdentifier");
        final String deviceId = DataStorage.getStringValue(context, "deviceId");
        final String libVersion = DataStorage.getStringValue(context, "libVersion");
        final String site = DataStorage.getStringValue(context, "site");

        final URLBuilder urlBuilder = new URLBuilder()
            .setLibVersion(libVersion)
            .setAppName(appIdentifier)
            .setDeviceId(deviceId)
            .setSite(site)
            .setSampleID(sampleConfiguration.getSampleId())
            .setTimeStamp(sampleConfiguration.getTimestamp())
            .setBaseUrl(sampleConfiguration.getSurveyUrl())
            .setDisplayname(sampleConfiguration.getDisplayname());

        final String backLink = appIdentifier.toLowerCase() + "://back";

        if (backLinkIntentAvailable(backLink)) {
            urlBuilder.setBackLink(backLink);
        }

        return urlBuilder.build();
    }

    private boolean backLinkIntentAvailable(final String backLink) {
        final PackageManager packageManager = context.getPackageManager();
        // Resolves a VIEW intent for the URI with no flags; a non-empty result means at least one
        // activity can handle it.
        final List<ResolveInfo> info = packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(backLink)), 0);

        return info.size() > 0;
    }

    private boolean isAllowedToAsk(final QSIClient.Nextcheck nextcheck) {
        // A delta of 0 or -30 allows the invitation, while 30 does not.
        return nextcheck.getDelta() <= 0;
    }

    @Override
    public void sendMeasurePoint(final MeasurePointType whichPoint, final String timeStamp, final String role, final String sampleId, final String displayname) {
        final String id = DataStorage.getStringValue(context, "deviceId");
        final String libVersion = DataStorage.getStringValue(context, "libVersion");
        final String site = DataStorage.getStringValue(context, "site");
        // A null timestamp or device id becomes an empty string. The other values are passed as
        // they are and print as "null" when missing.
        final String ts = (timeStamp == null) ? "" : timeStamp;
        final String idStr = (id == null) ? "" : id;
        OWALogger.logInfoMessage(TAG, "Measure Event: " +
                                 whichPoint.toString(ts, idStr, libVersion, site, role, sampleId, displayname));
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("cp", whichPoint.toString(ts, idStr, libVersion, site, role, sampleId, displayname));
        springMobile.commit(map);
    }

    /**
     * Getters for the vendor adapter interface, handing out the objects given to the constructor.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public QSIClient getQsiClient() {
        return qsiClient;
    }

    @Override
    public SpringMobile getSpringMobile() {
        return springMobile;
    }
}

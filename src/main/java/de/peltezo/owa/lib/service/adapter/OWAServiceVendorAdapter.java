package de.peltezo.owa.lib.service.adapter;

import android.content.Context;

import de.peltezo.owa.lib.service.OWAService;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;

/**
 * What the service hands to its helpers (the invitation dialog): its context, the survey vendor's
 * client, the SpringMobile sensor, and the way to record a measure point.
 */
public interface OWAServiceVendorAdapter {
    Context getContext();

    QSIClient getQsiClient();

    SpringMobile getSpringMobile();

    void sendMeasurePoint(final OWAService.MeasurePointType whichPoint, final String timeStamp, final String role, final String sampleId, final String displayname);
}

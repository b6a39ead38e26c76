/*
 * Fluent builder for the survey link. Each setter records one query parameter and returns the
 * builder so calls can be chained. build appends the non-null parameters to the parsed base URL.
 */
package de.peltezo.owa.lib.utils;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the survey URL: the base URL from the sample with the invitation's parts as query
 * parameters lib, app, id, site, sample_id, ts, displayname, backlink. Parts that are null are
 * left out.
 */
public class URLBuilder {
    private String baseUrl;
    /**
     * LinkedHashMap keeps parameters in the order their setters were first called. Calling a
     * setter again replaces the value but keeps its position.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public URLBuilder setBaseUrl(final String baseUrl) {
        // Must be set before build, which parses it.
        this.baseUrl = baseUrl;
        return this;
    }

    public URLBuilder setLibVersion(final String libVersion) {
        parameters.put("lib", libVersion);
        return this;
    }

    public URLBuilder setAppName(final String appName) {
        parameters.put("app", appName);
        return this;
    }

    public URLBuilder setDeviceId(final String deviceId) {
        parameters.put("id", deviceId);
        return this;
    }

    public URLBuilder setSite(final String site) {
        parameters.put("site", site);
        return this;
    }

    public URLBuilder setSampleID(final String sampleId) {
        parameters.put("sample_id", sampleId);
        return this;
    }

    public URLBuilder setTimeStamp(final String timeStamp) {
        parameters.put("ts", timeStamp);
        return this;
    }

    public URLBuilder setDisplayname(final String displayname) {
        parameters.put("displayname", displayname);
        return this;
    }

    public URLBuilder setBackLink(final String backLink) {
        parameters.put("backlink", backLink);
        return this;
    }

    public String build() {
        // buildUpon keeps any query the base URL already has, and the parameters are appended
        // after it.
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                // appendQueryParameter encodes both key and value, so a display name "a&b" becomes
                // displayname=a%26b.
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }

        return builder.build().toString();
    }
}

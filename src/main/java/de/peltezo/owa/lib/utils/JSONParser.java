/*
 * Turns the survey vendor's sample payload string into a SampleConfiguration.
 */
package de.peltezo.owa.lib.utils;

import android.content.Context;

import de.peltezo.owa.lib.model.SampleConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the survey vendor's sample payload, e.g.
 * {"ts":"1700000000","role":"panel","sid":"vz-1","nc":1702592000,"url":"http://..."}.
 */
public class JSONParser {
    private static final String TIMESTAMP = "ts";
    private static final String ROLE = "role";
    private static final String SAMPLE_ID = "sid";
    private static final String NEXT_CHECK = "nc";
    private static final String SURVEY_URL = "url";

    /**
     * All five keys are required. A missing key, a value of the wrong type, or text that is not a
     * JSON object throws JSONException. The payload carries no display name, so it stays null
     * here, and context is not read.
     */
    public static SampleConfiguration parseSamplePayload(final Context context, final String payload) throws JSONException {
        final JSONObject json = new JSONObject(payload);
        final SampleConfiguration sample = new SampleConfiguration();

        sample.setTimestamp(json.getString(TIMESTAMP));
        sample.setRole(json.getString(ROLE));
        sample.setSampleId(json.getString(SAMPLE_ID));
        // nc is read as a long, for example 1702592000 from the example payload.
        sample.setNc(json.getLong(NEXT_CHECK));
        sample.setSurveyUrl(json.getString(SURVEY_URL));

        return sample;
    }
}

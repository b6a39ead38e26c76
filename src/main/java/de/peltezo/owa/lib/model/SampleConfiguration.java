package de.peltezo.owa.lib.model;

/**
 * One invitation as the survey vendor sends it: timestamp, role, sample id, next check (seconds
 * since the epoch) and survey URL. The display name is the app's product name, set afterwards.
 */
public class SampleConfiguration {
    private String timestamp;
    private String role;
    private String sampleId;
    private String displayname;
    private long nc;
    private String surveyUrl;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRole() {
        return role;
    }

    public void setRole(final String role) {
        this.role = role;
    }

    public String getSampleId() {
        return sampleId;
    }

    public void setSampleId(final String sampleId) {
        this.sampleId = sampleId;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(final String displayname) {
        this.displayname = displayname;
    }

    public long getNc() {
        return nc;
    }

    public void setNc(final long nc) {
        this.nc = nc;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public void setSurveyUrl(final String surveyUrl) {
        this.surveyUrl = surveyUrl;
    }
}

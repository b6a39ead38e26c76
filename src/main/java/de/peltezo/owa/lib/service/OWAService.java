/*
 * Declares the survey service contract: start an invitation check, clear stored data, and report
 * measure points. The nested enum turns each point type into a title and an event code and formats
 * them with the given values into one brace-wrapped string.
 */
package de.peltezo.owa.lib.service;

public interface OWAService {
    void checkUserInvitation();

    void clear();

    void sendMeasurePoint(final OWAService.MeasurePointType whichPoint, final String timeStamp, final String role, final String sampleId, final String displayname);

    public enum MeasurePointType {
        INVITATION,
        SHOW,
        DOES_NOT_PARTICIPATE,
        PARTICIPATE;

        /**
         * INVITATION falls to the default branch and keeps "Deliver" with code 1; the other types
         * map to Show 3, Close 4 and Participate 5.
         */
        public String toString(final String ts, final String id, final String libVersion, final String site, final String role, final String sampleId, final String displayname) {
            String title = "Deliver";
            String eventCode = "1";

            switch (this) {
            case SHOW:
                title = "Show";
                eventCode = "3";
                break;

            case DOES_NOT_PARTICIPATE:
                title = "Close";
                eventCode = "4";
                break;

            case PARTICIPATE:
                title = "Participate";
                eventCode = "5";
                break;
            default:
                break;
            }

            // Null arguments print as "null" through string concatenation; e.g. SHOW with ts "t1"
            // starts "{Show : 3, ts : t1, id : ...".
            return "{" + title + " : " + eventCode + ", " + "ts : " + ts
                       + ", " + "id : " + id
                       + ", " + "lib : " + libVersion
                       + ", " + "site : " + site
                       + ", " + "role : " + role
                       + ", " + "sample_id : " + sampleId
                       + ", " + "displayname : " + displayname
                       + "}";

        }
    }
}

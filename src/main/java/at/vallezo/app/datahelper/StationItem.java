/*
 * Holds one TV channel as public fields, filled with defaults (ID 0, empty strings, unselected,
 * sort -1) or from JSON keys named like the table columns, with "o" as the selected flag.
 */
package at.vallezo.app.datahelper;

import org.json.JSONObject;

public class StationItem {
    public int id;
    public String shortName;
    public String logoUrl;
    public String logoBWUrl;
    public String logoOverviewUrl;
    public boolean selected;
    public int sort;

    public StationItem() {
        this.id = 0;
        this.shortName = "";
        this.logoUrl = "";
        this.logoBWUrl = "";
        this.logoOverviewUrl = "";
        this.selected = false;
        this.sort = -1;
    }

    /**
     * On a missing or mistyped key the trace is printed, and the fields not yet read keep Java
     * defaults such as null and 0.
     */
    public StationItem(JSONObject jo) {
        try {
            this.id = jo.getInt("sID");
            this.shortName = jo.getString("sSN");
            this.logoUrl = jo.getString("lU");
            this.logoBWUrl = jo.getString("lBWU");
            this.logoOverviewUrl = jo.getString("lOU");
            this.selected = jo.getBoolean("o");
            this.sort = jo.getInt("s");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Keeps TV channel records in the local SQLite table "stations" and turns rows into StationItem
 * objects for the views. One eagerly created instance serves all callers, and init must hand it
 * the main activity before any other method runs, since every query goes through context.sql.
 * insertStation upserts a channel and swaps its cached logo bitmaps in BitmapStore, and the read
 * methods look rows up by sID. refreshSort writes order and selection locally, then reports them
 * to a remote service and shows a toast when the response reports no error.
 */
package at.vallezo.app.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import at.vallezo.app.AAsyncJSONCallback;
import at.vallezo.app.AsyncJSONQuery;
import at.vallezo.app.BitmapStore;
import at.vallezo.app.ValleZoMain;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data helper class for TV channels
 *
 */
public class StationDataHelper {

    /**
     * Created at class load with a null context, so it cannot be used until init has run.
     */
    private static StationDataHelper instance = new StationDataHelper();
    private ValleZoMain context;

    /**
     * Logo variants for getStationImageURL; any value other than LOGO_TYPE_BW or
     * LOGO_TYPE_OVERVIEW yields the normal logo URL.
     */
    public static final int LOGO_TYPE_NORMAL = 1;
    public static final int LOGO_TYPE_BW = 2;
    public static final int LOGO_TYPE_OVERVIEW = 3;

    /**
     * Gets the only instance of StationDataHelper
     *
     * @return instance of StationDataHelper
     */
    public static StationDataHelper getInstance() {
        return instance;
    }

    /**
     * Must run before any data method; otherwise reaching context.sql throws a
     * NullPointerException.
     */
    public static void init(ValleZoMain ctxt) {
        instance.context = ctxt;
    }

    /**
     * Inserts a TV channel to the local database
     *
     * @param si The channel to insert
     */
    public void insertStation(StationItem si) {
        SQLiteDatabase db = context.sql.getReadableDatabase();

        // Reads the previous logo URLs before the row is overwritten, so their cached bitmaps can
        // be deleted afterwards.
        Cursor c = db.query("stations", new String[]{"sSN", "lU", "lBWU", "lOU"}, "sID LIKE '" + si.id + "'", null, null, null, null);

        db = context.sql.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("sSN", si.shortName);
        cv.put("lU", si.logoUrl);
        cv.put("lBWU", si.logoBWUrl);
        cv.put("lOU", si.logoOverviewUrl);
        // Every inserted or updated channel is marked as selected.
        cv.put("se", 1);
        cv.put("s", si.sort);
        // Acts as an upsert keyed on sID: the update runs first, and only when it touches no row
        // is sID added and a new row inserted.
        int rows = db.update("stations", cv, "sID LIKE '" + si.id + "'", null);
        if (rows <= 0) {
            cv.put("sID", si.id);
            db.insert("stations", "", cv);
        }

        // The database row is already written at this point; a malformed URL or a BitmapStore
        // failure skips the remaining bitmap steps and is only logged.
        try {
            // Old bitmaps are deleted only when a row existed before, so a first insert goes
            // straight to loading.
            if (c != null && c.moveToFirst()) {
                BitmapStore.getInstance().deleteBitmap(new URL(c.getString(c.getColumnIndex("lU"))));
                BitmapStore.getInstance().deleteBitmap(new URL(c.getString(c.getColumnIndex("lBWU"))));
                BitmapStore.getInstance().deleteBitmap(new URL(c.getString(c.getColumnIndex("lOU"))));
            }
            // Bitmaps are keyed by short name plus a suffix, e.g. "ABC" gives "ABC_logo",
            // "ABC_logo_bw" and "ABC_logo_ov", passed with no completion callback and a far-future
            // Date.
            BitmapStore.getInstance().loadBitmap(new URL(si.logoUrl), si.shortName + "_logo", null, new Date(8000, 12, 31));
            BitmapStore.getInstance().loadBitmap(new URL(si.logoBWUrl), si.shortName + "_logo_bw", null, new Date(8000, 12, 31));
            BitmapStore.getInstance().loadBitmap(new URL(si.logoOverviewUrl), si.shortName + "_logo_ov", null, new Date(8000, 12, 31));
        } catch (Exception e) {
            e.printStackTrace();
        }
        c.close();
    }

    /**
     * Gets the short name of specified channel ID
     *
     * @param id ID of the channel
     * @return short name of the channel
     */
    public String getStationName(int id) {
        SQLiteDatabase db = context.sql.getReadableDatabase();

        Cursor c = db.query("stations", new String[]{"sSN"}, "sID LIKE '" + id + "'", null, null, null, null);
        // Returns an empty string rather than null when no row matches the ID.
        String name = "";
        if (c.moveToFirst()) {
            name = c.getString(0);
            c.close();
        } else {
            c.close();
        }
        return name;
    }

    /**
     * Fetches the specified TV channel from database
     *
     * @param id Channel ID
     * @return Found channel
     */
    public StationItem getStation(int id) {
        SQLiteDatabase db = context.sql.getReadableDatabase();

        // Only the name and logo URLs are copied, so sort and selected keep the constructor
        // defaults of -1 and false.
        Cursor c = db.query("stations", new String[]{"*"}, "sID LIKE '" + id + "'", null, null, null, null);
        StationItem item = null;
        if (c.moveToFirst()) {
            item = new StationItem();
            item.id = id;
            item.shortName = c.getString(c.getColumnIndex("sSN"));
            item.logoBWUrl = c.getString(c.getColumnIndex("lBWU"));
            item.logoUrl = c.getString(c.getColumnIndex("lU"));
            item.logoOverviewUrl = c.getString(c.getColumnIndex("lOU"));
            c.close();
            return item;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Get the URL of a TV channel image
     *
     * @param id          TV channel ID
     * @param logoVersion Requested version of the logo
     * @return URL of the requested logo version
     */
    public URL getStationImageURL(int id, int logoVersion) {
        SQLiteDatabase db = context.sql.getReadableDatabase();

        Cursor c = db.query("stations", new String[]{"lU", "lBWU", "lOU"}, "sID LIKE '" + id + "'", null, null, null, null);
        URL url = null;
        // A missing row and an unparsable stored URL both end in null.
        if (c.moveToFirst()) {
            try {
                // For example, logoVersion 2 reads lBWU, 3 reads lOU, and 1 or any other number
                // reads lU.
                if (logoVersion == LOGO_TYPE_BW)
                    url = new URL(c.getString(c.getColumnIndex("lBWU")));
                else if (logoVersion == LOGO_TYPE_OVERVIEW)
                    url = new URL(c.getString(c.getColumnIndex("lOU")));
                else
                    url = new URL(c.getString(c.getColumnIndex("lU")));
            } catch (Exception e) {
            }
            c.close();
            return url;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Returns only selected stations.
     */
    public ArrayList<StationItem> getSortedList() {
        return getSortedList(false);
    }

    /**
     * Gets a list of TV channels ordered by the sort value
     *
     * @param showAll true: Shows all, even not selected channels, false: Shows only selected channels
     * @return List of channels
     */
    public ArrayList<StationItem> getSortedList(boolean showAll) {
        ArrayList<StationItem> list = new ArrayList<StationItem>();

        SQLiteDatabase db = context.sql.getReadableDatabase();

        // Without showAll, only rows whose se equals 1 are returned; both cases sort by s
        // ascending. Items carry the ID, short name, black-and-white logo URL, sort and selected
        // flag, but not the normal or overview logo URL.
        Cursor c = db.query("stations", new String[]{"*"}, showAll ? null : "se = '1'", null, null, null, "s ASC");
        if (c.moveToFirst()) {
            do {
                StationItem si = new StationItem();
                si.id = c.getInt(c.getColumnIndex("sID"));
                si.logoBWUrl = c.getString(c.getColumnIndex("lBWU"));
                si.shortName = c.getString(c.getColumnIndex("sSN"));
                si.sort = c.getInt(c.getColumnIndex("s"));
                si.selected = c.getInt(c.getColumnIndex("se")) == 1;
                list.add(si);
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
        }

        return list;
    }

    /**
     * Refreshes the sort and visibility of a channel
     *
     * @param items List of channels to refresh
     */
    public void refreshSort(ArrayList<StationItem> items) {
        // Each item's se and s are updated locally first, then the whole list goes to the server
        // in one request.
        try {
            Iterator<StationItem> iterator = items.iterator();
            SQLiteDatabase db = context.sql.getWritableDatabase();
            StationItem si;
            StringBuilder sb = new StringBuilder();
            ContentValues cv;
            while (iterator.hasNext()) {
                si = iterator.next();
                cv = new ContentValues();
                cv.put("se", si.selected);
                cv.put("s", si.sort);
                db.update("stations", cv, "sID LIKE '" + si.id + "'", null);
                // Builds one "id,selected,sort;" triple per item, e.g. ID 5, selected, sort 2
                // gives "5,1,2;".
                sb.append(si.id + "," + (si.selected ? "1" : "0") + "," + si.sort + ";");
            }
            // The summary is URL-encoded into the uS parameter next to the user ID; a malformed
            // URL ends in the catch below, with the local updates kept.
            new AsyncJSONQuery(new AAsyncJSONCallback(new Object[]{null}) {
                @Override
                public void acceptJSONObject(JSONObject jsonObject) {
                    try {
                        // The toast appears only when iE is false; a missing key or other JSON
                        // error is swallowed without any message.
                        if (!jsonObject.getBoolean("iE")) {
                            Toast.makeText(StationDataHelper.this.context, "Gespeichert", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                    // The single callback argument is run as a Runnable after the response
                    // whenever it is non-null.
                    if (args[0] != null)
                        ((Runnable) args[0]).run();
                }

                @Override
                public void acceptJSONArray(JSONArray jsonArray) {
                }
            }).execute(new URL("http://api.service.example/appService.svc/setUserStations/?uID=" + context.userID + "&uS=" + URLEncoder.encode(sb.toString())));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}

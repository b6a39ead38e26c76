/*
 * Lets the user pick a day, an hour and a station with three ColumnSpinner columns: today plus six
 * days, "1 Uhr" to "24 Uhr", and "Alle" followed by the selected stations in sort order. OK turns
 * the three indices into a Date on the hour and a station ID, with -1 for "Alle", and hands both
 * to the OnSelectListener. setSelection maps a Date and ID back to indices. onStart rebuilds the
 * day and station columns each time the dialog starts, so they follow the current date and
 * database.
 */
package at.vallezo.app.views;

import android.app.Dialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;

import at.vallezo.app.R;
import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.datahelper.StationItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Dialog used for selecting a date, station and time
 *
 */
public class DateDialog extends Dialog {
    private ColumnSpinner col1;
    private ColumnSpinner col2;
    private ColumnSpinner col3;
    private OnSelectListener osl;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday (1) maps to the first entry.
     */
    private String[] tagDerWoche = new String[]{"So.", "Mo.", "Di.", "Mi.", "Do.", "Fr.", "Sa."};

    @SuppressWarnings("deprecation")
    public DateDialog(Context context) {
        super(context);

        setContentView(View.inflate(context, R.layout.date_picker_layout, null));

        col1 = (ColumnSpinner) findViewById(R.id.colSpinner1);
        // Needs col1 assigned first, since populateDates fills it.
        populateDates();

        col1.setSelectionChangeListener(new ColumnSpinner.SelectionChangeListener() {
            @Override
            public void onSelectionChange(int newID) {
            }
        });

        col2 = (ColumnSpinner) findViewById(R.id.colSpinner2);
        String[] hours = new String[24];
        // Index i shows hour i + 1, so "24 Uhr" sits at index 23.
        for (int c = 1; c <= 24; c++) {
            hours[c - 1] = c + " Uhr";
        }
        col2.setItems(hours);
        col2.setSelectionChangeListener(new ColumnSpinner.SelectionChangeListener() {
            @Override
            public void onSelectionChange(int newID) {
            }
        });

        col3 = (ColumnSpinner) findViewById(R.id.colSpinner3);
        // Index 0 is "Alle", so the station at list position k appears at index k + 1.
        ArrayList<StationItem> items = StationDataHelper.getInstance().getSortedList();
        String[] stations = new String[items.size() + 1];
        Iterator<StationItem> it = items.iterator();
        stations[0] = "Alle";
        int c = 1;
        while (it.hasNext()) {
            stations[c++] = it.next().shortName;
        }
        col3.setItems(stations);
        col3.setSelectionChangeListener(new ColumnSpinner.SelectionChangeListener() {
            @Override
            public void onSelectionChange(int newID) {
            }
        });

        ((Button) findViewById(R.id.CancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog.this.dismiss();
            }
        });

        ((Button) findViewById(R.id.OKButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog.this.dismiss();

                Calendar now = Calendar.getInstance();
                // Adds one day per index step, e.g. index 3 gives the date three days from now.
                int tmp = col1.getSelection();
                while (tmp > 0) {
                    now.add(Calendar.DATE, 1);
                    tmp--;
                }

                // The hour is index + 1; index 23 sets 24, which the lenient Calendar rolls over
                // to 00:00 of the next day.
                now.set(Calendar.HOUR_OF_DAY, col2.getSelection() + 1);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);

                // Re-reads the station list and takes position selection - 1, which matches only
                // while the list is unchanged since the column was filled.
                if (osl != null)
                    osl.onSelect(now.getTime(), col3.getSelection() > 0 ? StationDataHelper.getInstance().getSortedList().get(col3.getSelection() - 1).id : -1);
            }
        });
    }

    /**
     * Populates the list of dates which can be selected
     */
    @SuppressWarnings("deprecation")
    private void populateDates() {
        String[] dates = new String[7];
        dates[0] = "Heute";
        dates[1] = "Morgen";
        // Starts one day ahead and advances before each entry, so entries 2 to 6 are two to six
        // days from today; e.g. on a Monday, entry 2 reads "Mi., " plus its day and month.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, 1);
        for (int c = 0; c < 5; c++) {
            now.add(Calendar.DATE, 1);
            Date d = now.getTime();
            dates[c + 2] = tagDerWoche[now.get(Calendar.DAY_OF_WEEK) - 1] + ", " + DateFormat.format("dd.MM", d).toString();
        }
        col1.setItems(dates);
    }

    @Override
    protected void onStart() {
        col3 = (ColumnSpinner) findViewById(R.id.colSpinner3);
        ArrayList<StationItem> items = StationDataHelper.getInstance().getSortedList();
        String[] stations = new String[items.size() + 1];
        Iterator<StationItem> it = items.iterator();
        stations[0] = "Alle";
        int c = 1;
        while (it.hasNext()) {
            stations[c++] = it.next().shortName;
        }
        col3.setItems(stations);
        populateDates();
    }

    public void setOnSelectListener(OnSelectListener onselect) {
        osl = onselect;
    }

    /**
     * Resets selection of all spinners to first row
     */
    public void reset() {
        col1.setSelection(0);
        col2.setSelection(0);
        col3.setSelection(0);
    }

    /**
     * Sets the selection of the spinners to the specified date and station/channel
     *
     * @param date      Date to select
     * @param stationID Station/channel selection
     */
    public void setSelection(Date date, int stationID) {
        Calendar now = Calendar.getInstance();
        // now becomes today's midnight, the reference for the day offsets below.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar target = Calendar.getInstance();
        target.setTime(date);

        // Only dates after today's midnight and less than seven days later move the day and hour
        // columns; all others, including today's midnight itself, reset both to index 0.
        if (((date.getTime() - now.getTime().getTime()) > 0) && (date.getTime() - now.getTime().getTime()) < 7 * 24 * 60 * 60 * 1000) {
            System.out.println("set date");
            // Midnight after today is "24 Uhr" (index 23) of the day before.
            int hour = target.get(Calendar.HOUR_OF_DAY);
            if (hour == 0 && target.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
                target.add(Calendar.DATE, -1);
                hour = 24;
            }
            // For example, Wednesday 00:00 becomes Tuesday with hour 24, index 23, the same slot
            // that OK turns back into Wednesday midnight.
            col2.setSelection(hour - 1);
            // The day index is the day-of-year difference wrapped by the current year's length;
            // e.g. today at day 364 of 365 and a target at day 1 give (1 - 364 + 365) % 365 = 2.
            col1.setSelection((target.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR) + now.getActualMaximum(Calendar.DAY_OF_YEAR)) % now.getActualMaximum(Calendar.DAY_OF_YEAR));
        } else {
            System.out.println("reset date");
            col1.setSelection(0);
            col2.setSelection(0);
        }

        // Counting starts at 1 to skip "Alle"; an ID not in the selected list leaves col3
        // unchanged.
        if (stationID > -1) {
            ArrayList<StationItem> items = StationDataHelper.getInstance().getSortedList();
            Iterator<StationItem> it = items.iterator();
            int c = 1;
            while (it.hasNext()) {
                if (it.next().id == stationID) {
                    col3.setSelection(c);
                    return;
                }
                c++;
            }
        } else {
            col3.setSelection(0);
        }
    }

    public interface OnSelectListener {
        void onSelect(Date date, int station);
    }
}

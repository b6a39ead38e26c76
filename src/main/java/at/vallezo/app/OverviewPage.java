/*
 * Shows the program overview for one day in one of three layouts picked by the overview setting: 0
 * shows the selection, 1 shows time columns, and any other value shows stations. Dates come from
 * the date dialog, from the view's date-change callback and from a date parked on ValleZoMain.
 * Each of these paths ends in loadContent, which starts an asynchronous overview load and builds
 * the columns when it finishes. The autoLoad flag keeps view callbacks from loading while
 * onShowPage is still setting the view up.
 */
package at.vallezo.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;

import at.vallezo.app.datahelper.OverviewDataHelper;
import at.vallezo.app.datahelper.SettingsDataHelper;
import at.vallezo.app.views.DateDialog;
import at.vallezo.app.views.OverviewView;
import at.vallezo.app.views.TopBarView;

import java.util.Date;

public class OverviewPage extends Page implements OverviewView.DateChangeListener {
	private OverviewView view;
	private DateDialog datePicker;

	/**
	 * Gates onDateChange: true only after onShowPage finishes, until the next onHidePage.
	 */
	private boolean autoLoad = false;

	private ProgressDialog loading;
	/**
	 * Kept so the progress dialog's cancel listener can stop the running load.
	 */
	private AsyncTask loadTask;

	public OverviewPage(int index, OverviewView view) {
		super(index);

		this.view = view;
		this.view.setDateChangeListener(this);

		TopBarView tb = (TopBarView) view.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.hideBackButton();
		tb.hideListButton();

		datePicker = new DateDialog(view.getContext());
		datePicker.setOnSelectListener(new DateDialog.OnSelectListener() {
			@Override
			public void onSelect(Date date, int stationID) {
				System.out.println("date: " + date + " ~ " + stationID);
				// Negative station IDs skip the jump and only change the date.
				if (stationID >= 0)
					OverviewPage.this.view.gotoStation(stationID);
				loadContent(date);
			}
		});
		view.findViewById(R.id.DatumButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						datePicker.show();
					}
				});
	}

	@Override
	public void onShowPage() {
		// Off while the view is set up, also when the page is shown again while current.
		autoLoad = false;
		view.show();

		Date d;
		if (((ValleZoMain) view.getContext()).currentOverviewDate != null)
			d = ((ValleZoMain) view.getContext()).currentOverviewDate;
		else
			d = new Date();

		datePicker
				.setSelection(d, -1);

		view.refreshTimeBar(d);

		int ov = SettingsDataHelper.getInstance().getOverview();

		// After resetOnShow the column layout is cleared and reloaded; otherwise the columns are
		// rebuilt from the overview OverviewDataHelper already holds, without a new load.
		if (reset) {
			if (ov == 0)
				view.showSelection();
			else if (ov == 1) {
				view.reset();
				view.showContent();
				loadContent(d);
			} else
				view.showStations();
		} else {
			if (ov == 0)
				view.showSelection();
			else if (ov == 1) {
				view.showContent();
				view.createColumns(OverviewDataHelper.getInstance()
						.getOverview());
			} else
				view.showStations();
		}
		autoLoad = true;

		((ValleZoMain) view.getContext()).currentOverviewDate = null;

		((Button) view.findViewById(R.id.DatumButton)).setText(DateFormat.format("E", d).toString().toUpperCase().substring(0,2) + " " + DateFormat.format("dd.MM.", d));

	}

	@Override
	public void onHidePage() {
		autoLoad = false;
		view.pause();
		// Bitmaps held in memory are dropped whenever the page leaves the screen.
		BitmapStore.getInstance().clearRamCache();
	}

	@Override
	public void onDateChange(Date newDate) {
		if (autoLoad)
			loadContent(newDate);
	}

	/**
	 * The date is stored on ValleZoMain so the same day is shown on return. If the progress dialog
	 * is still showing, no new request starts: only the time bar and button change. The button
	 * reads like "MO 03.06." and needs a weekday name of at least two characters.
	 */
	private void loadContent(Date date) {
		view.refreshTimeBar(date);
		System.out.println(date);
		((ValleZoMain) view.getContext()).currentOverviewDate = date;
		// A dismissed or cancelled dialog no longer reports showing, so the next call starts a new
		// load.
		if (loading == null || !loading.isShowing()) {
			loading = ProgressDialog.show(view.getContext(), "", "Lade ...",
					true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// loadTask is assigned right after the dialog appears, before the user
							// can press cancel.
							loadTask.cancel(true);
						}
					});
			loadTask = OverviewDataHelper.getInstance().loadOverview(date,
					new Runnable() {
						@Override
						public void run() {
							// The finished overview is read back from the helper rather than
							// passed in.
							view.createColumns(OverviewDataHelper.getInstance()
									.getOverview());
							loading.dismiss();
						}
					});
			// Cleared only when a load really starts, so a pending reset survives a call made
			// while a dialog is up.
			reset = false;
		}

		((Button) view.findViewById(R.id.DatumButton)).setText(DateFormat
				.format("E", date).toString().toUpperCase().substring(0, 2)
				+ " " + DateFormat.format("dd.MM.", date));

	}

	@Override
	public String getName() {
		return "/uebersicht/";
	}

}

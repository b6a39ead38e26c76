/*
 * Loads one station's program for a chosen date into a list. loadProgram shows a progress dialog,
 * sets the logo and the date button, stores the selection, syncs the date dialog and starts an
 * asynchronous broadcast load; the load's callback builds the adapter. The reset flag decides
 * whether onShowPage reloads or reattaches the last adapter. The constructor sets the flag so the
 * first show loads, and an item click clears it before opening a broadcast.
 */
package at.vallezo.app;

import android.app.ProgressDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import at.vallezo.app.adapter.StationProgramAdapter;
import at.vallezo.app.datahelper.BroadcastDataHelper;
import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.views.DateDialog;
import at.vallezo.app.views.TopBarView;

import java.util.Date;

/**
 * Shows one station's program for one date. Station and date are kept on ValleZoMain so they
 * outlast navigation.
 */
public class StationPage extends Page {
	private LinearLayout view;
	private StationProgramAdapter listAdapter;
	private ProgressDialog loading;
	private ListView list;
	/**
	 * Used only by getName, so station 12 reports "/sender/12/".
	 */
	private int currentStation;
	private DateDialog datePicker;

	public StationPage(int index, LinearLayout view) {
		super(index);
		this.view = view;

		TopBarView tb = (TopBarView) view.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.hideListButton();
		tb.showBackButton(null);

		reset = true;

		list = (ListView) view.findViewById(R.id.List);

		datePicker = new DateDialog(view.getContext());
		datePicker.setOnSelectListener(new DateDialog.OnSelectListener() {
			@Override
			public void onSelect(Date date, int stationID) {
				System.out.println("date: " + date + " ~ " + stationID);
				// A choice without a station leaves this page, and the date is handed to
				// ValleZoMain.showNow.
				if(stationID >= 0)
					loadProgram(stationID, date);
				else
					((ValleZoMain) StationPage.this.view.getContext()).showNow(date);
			}
		});
		this.view.findViewById(R.id.DatumButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						datePicker.show();
					}
				});
	}

	@Override
	public void onShowPage() {
		// reset reloads the station and date kept on ValleZoMain. Otherwise the previous adapter
		// is re-attached, for example when returning from a broadcast detail.
		if (reset)
			loadProgram(
					((ValleZoMain) view.getContext()).currentStationID,
					((ValleZoMain) view.getContext()).currentStationDate);
		else
			list.setAdapter(listAdapter);
	}

	private void loadProgram(int stationID, final Date date) {
		currentStation = stationID;
		// This overload makes the dialog non-cancelable, so only the load callback dismisses it.
		loading = ProgressDialog.show(view.getContext(), "", "Lade ...", true);
		((ImageView) view.findViewById(R.id.StationLogo))
				.setImageBitmap(BitmapStore.getInstance().getBitmap(
						StationDataHelper.getInstance().getStationImageURL(
								stationID, StationDataHelper.LOGO_TYPE_NORMAL)));
		((Button) view.findViewById(R.id.DatumButton)).setText(DateFormat
				.format("E", date).toString().toUpperCase().substring(0, 2)
				+ " " + DateFormat.format("dd.MM.", date));
		((ValleZoMain) view.getContext())
				.currentStationDate = date;
		((ValleZoMain) view.getContext())
				.currentStationID = stationID;
		// Passes the station ID just stored, where OverviewPage passes -1.
		datePicker
				.setSelection(date, ((ValleZoMain) view.getContext()).currentStationID);
		BroadcastDataHelper.getInstance().loadBroadcastsForStation(stationID,
				date, new Runnable() {
					@Override
					public void run() {
						// The station is read from ValleZoMain when the load finishes, not from
						// the stationID argument.
						listAdapter = new StationProgramAdapter(
								view.getContext(), BroadcastDataHelper
										.getInstance()
										.getBroadcastsForStation(
												((ValleZoMain) view.getContext())
														.currentStationID));
						list.setAdapter(listAdapter);
						list.setSelector(R.drawable.list_selector);
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Cleared before the detail opens, so returning here reattaches
								// this adapter instead of reloading.
								reset = false;
								((ValleZoMain) view.getContext())
										.showBroadcastDetail(BroadcastDataHelper
												.getInstance()
												.getBroadcastsForStation(
														((ValleZoMain) view
																.getContext()).currentStationID)
												.get(position).id);
							}
						});
						loading.dismiss();
					}
				});
		// Set as soon as the load starts, so any later show reloads unless an item click clears it
		// first.
		reset = true;
	}

	@Override
	public void onHidePage() {
		list.setAdapter(null);
	}

	@Override
	public String getName() {
		return "/sender/" + currentStation + "/";
	}

}

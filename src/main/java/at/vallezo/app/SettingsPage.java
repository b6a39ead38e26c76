/*
 * A settings screen whose controls write straight to SettingsDataHelper. The constructor loads
 * both check boxes and the reminder button from stored values. It also wires listeners that save
 * each change at once; the reminder choice is stored in milliseconds and triggers a notification
 * refresh. onShowPage reads the overview setting back into the radio buttons each time the page is
 * shown.
 */
package at.vallezo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import at.vallezo.app.datahelper.NotificationDataHelper;
import at.vallezo.app.datahelper.SettingsDataHelper;
import at.vallezo.app.views.TopBarView;

public class SettingsPage extends Page {
	private LinearLayout layout;

	public SettingsPage(int index, LinearLayout layout) {
		super(index);
		this.layout = layout;

		TopBarView tb = (TopBarView) layout.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.hideListButton();
		tb.showBackButton(null);
		tb.hideSettingsButton();

		// Station settings are handled by ValleZoMain, not by this page.
		layout.findViewById(R.id.StationButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ValleZoMain) SettingsPage.this.layout.getContext())
								.showStationSettings();
					}
				});

		((CheckBox) layout.findViewById(R.id.WeTiViCheckBox))
				.setChecked(SettingsDataHelper.getInstance().getWeTivi());
		((CheckBox) layout.findViewById(R.id.WeTiViCheckBox))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SettingsDataHelper.getInstance().setWeTivi(isChecked);
					}
				});

		((CheckBox) layout.findViewById(R.id.MeinTVCheckBox))
				.setChecked(SettingsDataHelper.getInstance().getMeinTV());
		((CheckBox) layout.findViewById(R.id.MeinTVCheckBox))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SettingsDataHelper.getInstance().setMeinTV(isChecked);
					}
				});

		((Button) layout.findViewById(R.id.MeinTVButton)).setText(SettingsDataHelper.getInstance().getMeinTVTime() / 60000L + " Minuten davor");
		
		layout.findViewById(R.id.MeinTVButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
		                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPage.this.layout.getContext());
		                builder.setCancelable(true)
		                .setItems(new String[] {"5 Minuten", "10 Minuten", "15 Minuten", "30 Minuten", "45 Minuten", "60 Minuten"} , new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// The labels and this array are parallel: item 3 selects 30
								// minutes, so both must keep the same length and order.
								setTime(new int[] {5, 10, 15, 30, 45, 60}[item]);
								dialog.dismiss();
							}
						});

		                AlertDialog alert = builder.create();
		                alert.show();
					}
				});
	}

	/**
	 * Stores minutes as milliseconds, for example 15 becomes 900000, which the constructor divides
	 * by 60000 back to "15 Minuten davor".
	 */
	private void setTime(int time) {
		((Button) layout.findViewById(R.id.MeinTVButton)).setText(time + " Minuten davor");
		SettingsDataHelper.getInstance().setMeinTVTime(time*60000);
		// Runs after the new time is saved, so the refresh reads it.
		NotificationDataHelper.getInstance().refreshNotifications();
	}
	
	/**
	 * The group listener is removed before the buttons are set, so loading the stored value does
	 * not write it back. Only -1 and 1 are mapped. Any other stored value, such as the 0 that
	 * OverviewPage treats as selection, sets neither button checked here.
	 */
	@Override
	public void onShowPage() {
		((RadioGroup) layout.findViewById(R.id.OverviewSelection))
				.setOnCheckedChangeListener(null);
		((RadioButton) layout.findViewById(R.id.OverviewSenderRadioButton))
				.setChecked(SettingsDataHelper.getInstance().getOverview() == -1);
		((RadioButton) layout.findViewById(R.id.OverviewSpaltenRadioButton))
				.setChecked(SettingsDataHelper.getInstance().getOverview() == 1);
		((RadioGroup) layout.findViewById(R.id.OverviewSelection))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Checks the station button rather than checkedId, and any state where
						// that button is not checked saves 1.
						if (((RadioButton) group
								.findViewById(R.id.OverviewSenderRadioButton))
								.isChecked())
							SettingsDataHelper.getInstance().setOverview(-1);
						else
							SettingsDataHelper.getInstance().setOverview(1);
					}
				});
	}

	@Override
	public void onHidePage() {

	}

	@Override
	public String getName() {
		return "/einstellungen/";
	}

}

/*
 * Lists the broadcasts running at a chosen time, offering quick buttons for now, two hours ahead
 * and 20:20 today, plus a date dialog. Every choice ends in loadContent. It opens a cancelable
 * progress dialog, updates the date button and the date dialog, and starts JetztDataHelper's load.
 * The load's completion Runnable builds a JetztAdapter, binds it to the list and closes the
 * dialog. onShowPage reuses the last adapter unless reset is set or ValleZoMain.currentNowDate
 * asks for a specific time; that request is consumed once.
 */
package at.vallezo.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import at.vallezo.app.adapter.JetztAdapter;
import at.vallezo.app.datahelper.JetztDataHelper;
import at.vallezo.app.views.DateDialog;
import at.vallezo.app.views.TopBarView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JetztPage extends Page {
	
	/**
	 * Latest load task; the progress dialog's cancel listener stops it.
	 */
	private AsyncTask loadTask;
	private ProgressDialog loading;
	private JSONObject jsonObject = null;
	/**
	 * Adapter from the last finished load, reattached by onShowPage after onHidePage detached it.
	 */
	private JetztAdapter jetztAdapter;
	
	private LinearLayout view;
	private ListView list;
	private DateDialog datePicker;
	
	public JetztPage(int pageID, final LinearLayout view) {
		super(pageID);
		
		this.view = view;
		
		TopBarView tb = (TopBarView)view.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.hideBackButton();
		tb.hideListButton();
		
		this.list = (ListView)view.findViewById(R.id.List);		
				
		this.datePicker = new DateDialog(view.getContext());
		
		this.datePicker.setOnSelectListener(new DateDialog.OnSelectListener() {			
			@Override
			public void onSelect(Date date, int stationID) {
				System.out.println("date: " + date + " ~ " + stationID);
				
				// A station ID of zero or more opens that station's broadcasts for the chosen
				// date. A negative ID stands for no station, so the page reloads itself for that
				// date and unchecks the time buttons, since none of them matches.
				if(stationID >= 0)
					((ValleZoMain)view.getContext()).showStationBroadcasts(stationID, date);
				else {
					((RadioGroup)JetztPage.this.view.findViewById(R.id.TimeSelection)).clearCheck();
					
					JetztPage.this.loadContent(date);
				}
			}
		});
		
		view.findViewById(R.id.DatumButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The date dialog reports the user's choice back through the select listener set
				// above.
				JetztPage.this.datePicker.show();
			}
		});
		
		view.findViewById(R.id.JetztButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JetztPage.this.loadContent(null);
			}
		});
		
		view.findViewById(R.id.DanachButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Now plus two hours; Calendar.add carries into the next day, so 23:00 becomes
				// 01:00 on the following day.
				Calendar pt = Calendar.getInstance();
				pt.add(Calendar.HOUR_OF_DAY, 2);
				
				JetztPage.this.loadContent(pt.getTime());			
			}
		});
		
		view.findViewById(R.id.PrimetimeButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Calendar pt = Calendar.getInstance();				
				// Today at 20:20; the seconds and milliseconds keep their current values.
				pt.set(Calendar.HOUR_OF_DAY, 20);
				pt.set(Calendar.MINUTE, 20);
				
				JetztPage.this.loadContent(pt.getTime());
			}
		});
	}

	@Override
	public void onShowPage() {
		// The cached adapter is reused only when no reset is pending and ValleZoMain has not asked
		// for a specific time.
		if(!this.reset && ((ValleZoMain)this.view.getContext()).currentNowDate == null) {
			this.jetztAdapter.resetAds();
			this.list.setAdapter(this.jetztAdapter);
		}
		else {
			System.out.println("reloading");
			
			// A null currentNowDate loads the current time, which is why the Jetzt button is
			// checked in that case.
			this.loadContent(((ValleZoMain)this.view.getContext()).currentNowDate);
			
			if(((ValleZoMain)this.view.getContext()).currentNowDate != null)
				((RadioGroup)this.view.findViewById(R.id.TimeSelection)).clearCheck();
			else
				((RadioButton)this.view.findViewById(R.id.JetztButton)).setChecked(true);
			
			((ValleZoMain)this.view.getContext()).currentNowDate = null;
		}
	}

	@Override
	public void onHidePage() {
		// The adapter is detached while the page is hidden; onShowPage attaches jetztAdapter
		// again.
		this.list.setAdapter(null);
	}
	
	private void loadContent(Date d) {		
		// loadTask is null until the first load has been started, hence the null check before
		// cancelling.
		this.loading = ProgressDialog.show(this.view.getContext(), "", "Lade ...", true, true, new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { if(JetztPage.this.loadTask != null) JetztPage.this.loadTask.cancel(true); }});
		
		((RadioButton)this.view.findViewById(R.id.JetztButton)).setSelected(true);
		
		// The date button shows the first two letters of the upper-cased short weekday, followed
		// by dd.MM. The date dialog is set to the same moment, with -1 for no station.
		if(d != null) {
			this.datePicker.setSelection(d, -1);
			((Button)this.view.findViewById(R.id.DatumButton)).setText(DateFormat.format("E", d).toString().toUpperCase().substring(0, 2) + " " + DateFormat.format("dd.MM.", d));
		} else {
			Date nd = Calendar.getInstance().getTime();
			
			this.datePicker.setSelection(nd, -1);
			((Button)this.view.findViewById(R.id.DatumButton)).setText(DateFormat.format("E", nd).toString().toUpperCase().substring(0, 2) + " " + DateFormat.format("dd.MM.", nd));
		}
		
		// d is passed on as it is, null included.
		this.loadTask = JetztDataHelper.getInstance().loadCurrentBroadcasts(d, new Runnable() {
			@Override
			public void run() {
				// Each load builds a fresh adapter from the helper's current broadcasts, replacing
				// the cached one.
				JetztPage.this.jetztAdapter = new JetztAdapter(JetztPage.this.view.getContext(), JetztDataHelper.getInstance().getCurrentBroadcasts());
				JetztPage.this.list.setAdapter(JetztPage.this.jetztAdapter);
				JetztPage.this.list.setSelector(R.drawable.list_selector);
				JetztPage.this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The clicked position indexes the same list the adapter was built from,
						// and its bID field names the broadcast to open.
						try {
							((ValleZoMain)view.getContext()).showBroadcastDetail(JetztDataHelper.getInstance().getCurrentBroadcasts().get(position).getLong("bID"));
						} catch(JSONException ex) {
							ex.printStackTrace();
						}
					}			
				});
				
				// The dialog is dismissed only after the list is bound, so it covers the whole
				// load.
				JetztPage.this.loading.dismiss();
			}
		});
		
		// Clearing reset makes a return to the page keep this result.
		this.reset = false;	
	}
	
	@Override
	public String getName() {		
		return "/jetzt/";
	}
}

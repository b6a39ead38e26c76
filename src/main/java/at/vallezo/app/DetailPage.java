/*
 * Shows one broadcast's details in a list whose header row holds title, time, station, picture and
 * info HTML, and whose rows list the broadcast's other airings. showDetail starts an asynchronous
 * load through BroadcastDataHelper behind a cancellable progress dialog; its callback fills the
 * header and the other-dates adapter, then showContent hides the overlay, reveals the list and
 * requests an ad. Tapping an other-date row pushes the current id onto detailHistory and
 * handleBack pops it, so back steps through visited broadcasts before leaving the page. The MeinTV
 * button swaps between an add and a remove listener, asking series whether to apply to all future
 * episodes.
 */
package at.vallezo.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.vallezo.app.adapter.BroadcastOtherDatesAdapter;
import at.vallezo.app.datahelper.BroadcastDataHelper;
import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.datahelper.MyTVDataHelper;
import at.vallezo.app.datahelper.SettingsDataHelper;
import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.views.TopBarView;

import com.github.droidfu.widgets.WebImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

public class DetailPage extends Page {

	/**
	 * Id of the broadcast last passed to showDetail; the load callback, the comparison in
	 * onShowPage and getName all read it.
	 */
	private long currentDetailID;
	private BroadcastItem broadcast;
	private LinearLayout view;
	private ListView list;
	private ProgressDialog loading;
	private Animation fadeout;
	/**
	 * Task returned by loadBroadcast; cancelling the progress dialog cancels it.
	 */
	private AsyncTask detailLoadTask;
	/**
	 * URL of the picture now in the header image, compared on each load so an unchanged picture is
	 * not fetched again.
	 */
	private String lastImageUrl = "";
	private ViewGroup detail;
	private BroadcastOtherDatesAdapter adapter;
	/**
	 * Ids of broadcasts left by tapping an other-date row, most recent on top.
	 */
	private Stack<Long> detailHistory;
	private boolean firstDetail = true;
	private int adCount = 0;
	

	public DetailPage(int id, LinearLayout mainView){
		super(id);
		view = mainView;
		detailHistory = new Stack<Long>();
		
		TopBarView tb = (TopBarView) view.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.showBackButton(null);
		tb.hideListButton();
					
		// The list stays hidden until showContent reveals it after a load.
		view.findViewById(R.id.DetailScroll).setVisibility(View.GONE);
		// The header is inflated once and added as the list header, so it scrolls together with
		// the other-date rows; showDetail refills its views on every load.
		detail = (ViewGroup) View.inflate(mainView.getContext(), R.layout.detail_header, null);
		((ListView)view.findViewById(R.id.DetailScroll)).addHeaderView(detail);
		((ListView)view.findViewById(R.id.DetailScroll)).setSelector(R.drawable.list_selector);
		
		// A visible overlay also works as a flag: showContent only reveals the list while it is
		// visible, and onHidePage sets it visible again.
		view.findViewById(R.id.DetailOverlay).setVisibility(View.VISIBLE);
		fadeout = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
		((TextView)view.findViewById(R.id.Type)).setText("");
		((TextView)view.findViewById(R.id.Date)).setText("");
		
		list = (ListView)view.findViewById(R.id.DetailScroll);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				// The header row carries no tag and opens nothing. Push before switching so that
				// back returns to this broadcast.
				if(itemView.getTag() == null) return;
				detailHistory.push(currentDetailID);
				showDetail((Long)itemView.getTag());
			}
		});
		
		
	}
	
	@Override
	public boolean handleBack() {
		// An empty history returns false so the caller handles back. Example: from A tap B, then
		// C; the stack is [A, B], back shows B, back shows A, and a third back returns false.
		if(detailHistory.isEmpty()){
			return false;
		} else {
			showDetail(detailHistory.pop());
			return true;
		}
	}
	
	@Override
	public void onShowPage() {
		// A detailID of -1 means no new request. A different id opens a fresh detail with an empty
		// history and is then set back to -1, so a later show takes the else branch. Otherwise the
		// adapter that onHidePage detached is attached again.
		if(((ValleZoMain)view.getContext()).detailID!=-1 && ((ValleZoMain)view.getContext()).detailID!=currentDetailID){
			detailHistory = new Stack<Long>();
			showDetail(((ValleZoMain)view.getContext()).detailID);
			((ValleZoMain)view.getContext()).detailID = -1;
		} else {
			list.setAdapter(adapter);
			showContent();
		}
		
		// Visibility of the WeTv button follows the setting on every show.
		if(SettingsDataHelper.getInstance().getWeTivi())
			view.findViewById(R.id.WeTvButton).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.WeTvButton).setVisibility(View.GONE);
	}

	private void showDetail(long id) {
		currentDetailID = id;
		
		// The dialog is indeterminate and cancelable; cancelling it cancels the running load task.
		loading = ProgressDialog.show(view.getContext(), "", "Lade ...", true, true, new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				if(detailLoadTask!=null)
					detailLoadTask.cancel(true);
			}
		});
		
		detailLoadTask = BroadcastDataHelper.getInstance().loadBroadcast(currentDetailID, new Runnable(){
			@SuppressWarnings("deprecation")
			public void run() {
				// The callback reads the broadcast from the helper by currentDetailID; null only
				// dismisses the dialog and leaves the page unchanged.
				broadcast = BroadcastDataHelper.getInstance().getBroadcast(currentDetailID);

				if(broadcast != null){
					
					((TextView)view.findViewById(R.id.Type)).setText(broadcast.format);
					((TextView)view.findViewById(R.id.Date)).setText(DateFormat.format("EEEE, dd.MM.", broadcast.startDate));
					
					((TextView)detail.findViewById(R.id.Title)).setText(broadcast.title);
					((TextView)detail.findViewById(R.id.SubText)).setText(broadcast.subHeadline);
					
					TextView hours =((TextView)detail.findViewById(R.id.TimeHour));
					TextView minutes =((TextView)detail.findViewById(R.id.TimeMinutes));
					TextView station =((TextView)detail.findViewById(R.id.Station));
					
					Date date = broadcast.startDate; 
					// Deprecated Date getters give hour and minute, padded to two digits, so 9:05
					// shows as "09" and "05".
					int h = date.getHours();
					int m = date.getMinutes();
					hours.setText((h<10?"0":"")+h);
					minutes.setText((m<10?"0":"")+m);
					
					station.setText(StationDataHelper.getInstance().getStationName(broadcast.stationID));
					
					((Button)detail.findViewById(R.id.WeTvButton)).setText(String.valueOf(broadcast.wetiviCount));
					((Button)detail.findViewById(R.id.WeTvButton)).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							((ValleZoMain)view.getContext()).showTop();
						}
					});
					
					
					Button myTVButton = ((Button)detail.findViewById(R.id.MeinTVButton)); 
					// broadcast.myTV picks the label, background and which of the two listeners
					// the next tap runs; commitAddMyTV and commitRemoveMyTV later flip these
					// without reloading.
					if(broadcast.myTV){
						myTVButton.setText("Von MeinTV entfernen");
						myTVButton.setBackgroundResource(R.drawable.but_meintv_delete_bg);
						myTVButton.setOnClickListener(handleRemoveMyTV);
					} else {
						myTVButton.setText("Zu MeinTV hinzufügen");
						myTVButton.setBackgroundResource(R.drawable.but_meintv_save_bg);
						myTVButton.setOnClickListener(handleAddMyTV);
					}

					
					((TextView)detail.findViewById(R.id.Text)).setText(broadcast.detailText);
					WebView mWebView = (WebView) detail.findViewById(R.id.Info);
					mWebView.getSettings().setJavaScriptEnabled(false);
					// infoText is wrapped in a minimal UTF-8 page with zero margins, with
					// JavaScript switched off before loading. When infoText is null or empty the
					// view is made INVISIBLE, so it keeps its space instead of collapsing.
					mWebView.loadDataWithBaseURL(null, "<html style=\"margin:0; padding:0;\"><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"></head><body style=\"margin:0; padding:0;\">"+broadcast.infoText+"</body></html>", "text/html", "utf-8", null);
					mWebView.setBackgroundColor(Color.WHITE);
					if(broadcast.infoText!=null && broadcast.infoText.length()!=0){
						mWebView.setVisibility(View.VISIBLE);
					} else {
						mWebView.setVisibility(View.INVISIBLE);
					}
					
					
					
					
					// Scrolls back to the header so a broadcast opened from a row starts at the
					// top.
					view.findViewById(R.id.DetailScroll).scrollTo(0, 0);
					
					ArrayList<BroadcastItem> al = BroadcastDataHelper.getInstance().getBroadcastOtherDates(currentDetailID);
					// The splitter and the More heading appear only when other airings exist.
					if(al.size()>0){
						view.findViewById(R.id.Splitter).setVisibility(View.VISIBLE);
						view.findViewById(R.id.More).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.Splitter).setVisibility(View.GONE);
						view.findViewById(R.id.More).setVisibility(View.GONE);
					}
					
					// The adapter is kept in a field so onShowPage can attach it again after
					// onHidePage cleared the list.
					adapter = new BroadcastOtherDatesAdapter(view.getContext(), al);
					list.setAdapter(adapter);
					
					
					// Any exception here only dismisses the dialog; showContent is then skipped
					// and the overlay stays visible.
					try {
						if(!broadcast.pictureUrl.equals("")){
							WebImageView img = ((WebImageView)detail.findViewById(R.id.Image));
							// only reload the image when it changed
							if(!lastImageUrl.equals(broadcast.pictureUrl)){
								lastImageUrl = broadcast.pictureUrl;
								// reset clears the previous picture before the new URL is set and
								// loaded.
								img.reset();
								img.setImageUrl(broadcast.pictureUrl);
								img.loadImage();
							}
							img.setVisibility(View.VISIBLE);
							loading.dismiss();
							showContent();
						} else {
							detail.findViewById(R.id.Image).setVisibility(View.GONE);
							loading.dismiss();
							showContent();
						}
					} catch(Exception e){
						loading.dismiss();
					}
					
				} else {
					loading.dismiss();
				}
					
			}
		});
		
		
	}

	/**
	 * Does nothing until a broadcast has loaded. Each call sets a fresh listener and requests a
	 * new ad, which becomes visible only once loaded and is GONE on failure.
	 */
	private void showContent() {

		if(broadcast!=null){
			
			final PublisherAdView ad = (PublisherAdView)view.findViewById(R.id.publisherAdView);
			ad.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded() {
					ad.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAdFailedToLoad(int err) {
					ad.setVisibility(View.GONE);
				}
			});
			
		    ad.loadAd(new PublisherAdRequest.Builder().build());
		    
			// Only the first call after the overlay was shown switches to the list and fills Type
			// and Date; later calls with the overlay hidden just log.
			if(view.findViewById(R.id.DetailOverlay).getVisibility() == View.VISIBLE){
				view.findViewById(R.id.DetailScroll).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.Type)).setText(broadcast.format);
				((TextView)view.findViewById(R.id.Date)).setText(DateFormat.format("EEEE, dd.MM.", broadcast.startDate));

				view.findViewById(R.id.DetailOverlay).setVisibility(View.GONE);
			} else {
				System.out.println("not animating");
			}
		}
	}
	

	/**
	 * Broadcasts of format "SERIE" get a dialog offering this episode only (false) or all future
	 * episodes (true), where cancel changes nothing; any other format removes this broadcast
	 * alone.
	 */
	private View.OnClickListener handleRemoveMyTV = new View.OnClickListener(){
		public void onClick(View v) {
			if(broadcast.format.equals("SERIE")){
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle("Möchten Sie")
				.setMessage("für diese Serie nur diese Folge oder auch alle zukünftigen Folgen MeinTV entfernen?")
				.setCancelable(true)
				.setNegativeButton("Abbrechen",  new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton("Alle Folgen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						commitRemoveMyTV(true);
					}
				})
				.setNeutralButton("Nur diese Folge", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						commitRemoveMyTV(false);
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				commitRemoveMyTV(false);
			}
		}
	};
	
	/**
	 * Mirrors handleRemoveMyTV: a series asks for this episode or all future ones, any other
	 * format adds only this broadcast.
	 */
	private View.OnClickListener handleAddMyTV = new View.OnClickListener(){
		public void onClick(View v) {
			if(broadcast.format.equals("SERIE")){
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle("Möchten Sie")
				.setMessage("für diese Serie nur diese Folge oder auch alle zukünftigen Folgen MeinTV hinzufügen?")
				.setCancelable(true)
				.setNegativeButton("Abbrechen",  new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton("Alle Folgen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						commitAddMyTV(true);
					}
				})
				.setNeutralButton("Nur diese Folge", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						commitAddMyTV(false);
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				commitAddMyTV(false);
			}
		}
	};
	
	/**
	 * Button and counter change at once, without waiting for insertInMyTV; its callback only shows
	 * a toast. The count on the WeTv button goes up by one, e.g. 12 becomes 13.
	 */
	private void commitAddMyTV(boolean allSeries){
		MyTVDataHelper.getInstance().insertInMyTV(broadcast.id, allSeries, new Runnable(){
			public void run() {
				Toast.makeText(view.getContext(), "Hinzugefügt", Toast.LENGTH_SHORT).show();
			}
		});
		
		Button myTVButton = ((Button)view.findViewById(R.id.MeinTVButton)); 
		myTVButton.setText("Von MeinTV entfernen");
		myTVButton.setBackgroundResource(R.drawable.but_meintv_delete_bg);
		myTVButton.setOnClickListener(handleRemoveMyTV);
		
		broadcast.wetiviCount++;
		((Button)view.findViewById(R.id.WeTvButton)).setText(String.valueOf(broadcast.wetiviCount));
	}
	
	/**
	 * Mirror of commitAddMyTV: the button switches back to the add listener immediately and the
	 * count drops by one, e.g. 13 becomes 12.
	 */
	private void commitRemoveMyTV(boolean allSeries){
		MyTVDataHelper.getInstance().deleteFromMyTV(broadcast.id, allSeries, new Runnable(){
			public void run() {
				Toast.makeText(view.getContext(), "Entfernt", Toast.LENGTH_SHORT).show();
			}
		});
		
		Button myTVButton = ((Button)view.findViewById(R.id.MeinTVButton)); 
		myTVButton.setText("Zu MeinTV hinzufügen");
		myTVButton.setBackgroundResource(R.drawable.but_meintv_save_bg);
		myTVButton.setOnClickListener(handleAddMyTV);
		
		broadcast.wetiviCount--;
		((Button)view.findViewById(R.id.WeTvButton)).setText(String.valueOf(broadcast.wetiviCount));
	}

	/**
	 * Restores the state the constructor set up, so the next showContent reveals the list again;
	 * the ad is hidden until a new one loads.
	 */
	@Override
	public void onHidePage() {
		((TextView)view.findViewById(R.id.Type)).setText("");
		((TextView)view.findViewById(R.id.Date)).setText("");
		
		view.findViewById(R.id.DetailOverlay).setVisibility(View.VISIBLE);
		list.setAdapter(null);
		view.findViewById(R.id.publisherAdView).setVisibility(View.INVISIBLE);
	}

	@Override
	public String getName() {
		// For broadcast id 42 this gives "/sendung/42/".
		return "/sendung/"+currentDetailID+"/";
	}

}

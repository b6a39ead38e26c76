/*
 * Builds a broadcast overview screen with three panes, switched by showSelection, showContent and
 * showStations: a mode choice, a paged scroller of station columns under a time bar, and a station
 * list. createColumns lays the items out two columns per PagedScrollView page and fills only the
 * current page and its neighbours; the page-change listener fills the new neighbours as the user
 * pages. The time bar is a Gallery of two-hour slots, and a one-second CountDownTimer waits for a
 * slot to settle before handing its hour to the DateChangeListener, using the date last given to
 * refreshTimeBar. pause drops the pages and detaches the adapters; show reattaches the time
 * adapter, showStations the station adapter, and createColumns rebuilds the pages.
 */
package at.vallezo.app.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;

import at.vallezo.app.BitmapStore;
import at.vallezo.app.PageManager;
import at.vallezo.app.R;
import at.vallezo.app.ValleZoMain;
import at.vallezo.app.adapter.StationAdapter;
import at.vallezo.app.adapter.TimeListAdapter;
import at.vallezo.app.datahelper.OverviewItem;
import at.vallezo.app.datahelper.SettingsDataHelper;
import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.datahelper.StationItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class OverviewView extends LinearLayout {
	
	private ArrayList<OverviewItem> items;
	/**
	 * Index of the slot last selected in the gallery, read by the countdown when it finishes.
	 */
	private int timeCandidate;
	private int colCount;
	/**
	 * One group per page, holding columns 2k and 2k+1, so column id belongs to group id/2.
	 */
	private ArrayList<OverviewColGroup> ocgList;
	/**
	 * These three lists share one index, equal to the gallery position: an HTML label and its hour
	 * and minute.
	 */
	private ArrayList<String> times;
	private ArrayList<Integer> hours;
	private ArrayList<Integer> minutes;
	public LinearLayout cont;
	private CountDownTimer changeCountdown;
	private TimeListAdapter timeListAdapter;
	private PagedScrollView psv;
	private DateChangeListener dcl=null;
	/**
	 * True while a finger is on the gallery, so selections made then do not start the countdown.
	 */
	private boolean touchDown=false;
	/**
	 * Set by refreshTimeBar before a programmatic selection; the next onItemSelected clears it
	 * instead of starting the countdown.
	 */
	private boolean manualSet=false;
	private Date currentDate;
	private View selection;
	private ListView stationSelection;
	private StationAdapter stationAdapter;
	private boolean firstAd=true;
	/**
	 * Station id to 1-based page, filled by createColumns and read by gotoStation.
	 */
	private HashMap<Integer,Integer> stationToPageMap=new HashMap<Integer,Integer>();
    private PublisherInterstitialAd mPublisherInterstitialAd;
	
	public OverviewView(final Context context) {
		super(context);
		cont=(LinearLayout)View.inflate(context,R.layout.overview,this);
		
	     //Interstitials
		mPublisherInterstitialAd = new PublisherInterstitialAd(context);
		mPublisherInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		// The ad is shown as soon as it has loaded, so each request from requestNewInterstitial
		// ends in a display.
		mPublisherInterstitialAd.setAdListener(new AdListener() {

		    @Override
		    public void onAdLoaded() {
		    	mPublisherInterstitialAd.show();
		    }
		});
	    //Interstitials end
		
		psv = new PagedScrollView(getContext());
		psv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		psv.setId(R.id.PagedScroll);
		psv.setPageChangeListener(new PagedScrollView.PageChangeListener() {
			@Override
			public void onPageChange(int page) {
				// Page p shows columns 2(p-1) and 2(p-1)+1; this fills the previous and next
				// pages' pairs, e.g. arriving at page 3 fills columns 2, 3, 6 and 7.
				if(page>1){
					prepareColumn((page-2)*2);
					prepareColumn((page-2)*2+1);
				}
				// The guard skips the pair after the last page; prepareColumn also ignores ids
				// past the item count.
				if(page<psv.getPageCount()){
					prepareColumn(page*2);
					prepareColumn(page*2+1);
				}
			}
		});
		ocgList=new ArrayList<OverviewColGroup>();
		
		times=new ArrayList<String>();
		hours=new ArrayList<Integer>();
		minutes=new ArrayList<Integer>();
		int currentIndex=0;
		int nowH=new Date().getHours();
		int nowM=new Date().getMinutes();
		
		// Twelve slots two hours apart, 06 to 22 and then 00 to 04. The current slot is the one
		// whose hour is now or one hour earlier: at 15:40 that is 14, index 4; at 05:10 it is 04,
		// index 11.
		for(int x=6;x<23;x+=2){
			int minute=0;
			// The label puts the minutes as superscript, e.g. "08<sup><small>00</small></sup>";
			// minute is always 0 here.
			times.add((x<10?"0":"")+x+"<sup><small>"+(minute==0?"00":minute)+"</small></sup>");
			hours.add(x);
			minutes.add(0);
			if(nowH==x || nowH-1==x) currentIndex=times.size()-1;
		}
		for(int x=0;x<6;x+=2){
			int minute=0;
			times.add(("0"+x)+"<sup><small>"+(minute==0?"00":minute)+"</small></sup>");
			hours.add(x);
			minutes.add(0);
			if(nowH==x || nowH-1==x) currentIndex=times.size()-1;
		}
	

		Gallery time=(Gallery) findViewById(R.id.TimeGallery);
		time.setCallbackDuringFling(false);
		timeListAdapter=new TimeListAdapter(getContext(),times);
		time.setAdapter(timeListAdapter);
		time.setSelection(currentIndex);
		
		// Each qualifying selection cancels and restarts this one-second timer, so only a slot
		// that stays selected for a second reaches the listener.
		changeCountdown=new CountDownTimer(1000,1000){
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				if(dcl!=null){
					// d is currentDate itself, so that date gets the slot's hour and minute; slot
					// 4 turns it into 14:00 on the same day.
					Date d=currentDate;
					d.setHours(hours.get(timeCandidate));
					d.setMinutes(minutes.get(timeCandidate));
					dcl.onDateChange(d);
				}
			}
		};
		
		time.setOnItemSelectedListener(new Gallery.OnItemSelectedListener(){
			private boolean first=true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// The first callback, any selection during a touch and one caused by
				// refreshTimeBar only cancel a pending countdown.
				if(!touchDown && !first && !manualSet){
					changeCountdown.cancel();
					changeCountdown.start();
				} else {
					changeCountdown.cancel();
				}
				first=false;
				manualSet=false;
				timeCandidate=position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		time.setOnTouchListener(new View.OnTouchListener() {
			private float lastX;
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				// On release the countdown starts only when the lift point lies within 0.1 px of
				// the smoothed lastX, that is when the finger had stopped.
				if(me.getAction()==MotionEvent.ACTION_UP){
					touchDown=false;
					System.out.println(Math.abs(lastX-me.getX()));
					if(Math.abs(lastX-me.getX())<0.1){
						changeCountdown.cancel();
						changeCountdown.start();
					}
				} else if(me.getAction()==MotionEvent.ACTION_DOWN){
					touchDown=true;
					changeCountdown.cancel();
				} else if(me.getAction()==MotionEvent.ACTION_MOVE){
					touchDown=true;
					changeCountdown.cancel();
				}
				// lastX moves 99% of the way to each new x: after a 50 px step it trails by 0.5
				// px.
				lastX+=(me.getX()-lastX)*0.99f;
				// Returning false leaves the event to the Gallery as well.
				return false;
			}
		});
		
		selection=View.inflate(context, R.layout.overview_selection, null);
		((LinearLayout)cont.findViewById(R.id.OverviewContainer)).addView(selection);
		stationSelection=(ListView)View.inflate(context, R.layout.overview_stations, null);
		stationSelection.setSelector(R.drawable.list_selector);
		((LinearLayout)cont.findViewById(R.id.OverviewContainer)).addView(stationSelection);
	}
	
	//Interstitial
    private void requestNewInterstitial() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mPublisherInterstitialAd.loadAd(adRequest);
    }
	
	/**
	 * Rebuilds every page from items and keeps items for later prepareColumn calls.
	 */
	public void createColumns(ArrayList<OverviewItem> items){
		ocgList=new ArrayList<OverviewColGroup>();
		this.items=items;
		((LinearLayout)cont.findViewById(R.id.OverviewContainer)).removeView(psv);
		psv.removeAllViews();
		OverviewColGroup ocg=null;
		Iterator<OverviewItem> it=items.iterator();
		int c=0;
		while(it.hasNext()){
			try {
				StationItem si;
                // An even index opens a new group; an odd index adds that group as a page, then
                // its second column. Five items give {0,1}, {2,3}, {4}, and the last group is
                // added after the loop.
                if(c%2==0){
					ocg=new OverviewColGroup(getContext(),((ValleZoMain)getContext()).screenWidth);
					ocgList.add(ocg);
					si=it.next().station;
					ocg.addCol(c,BitmapStore.getInstance().getBitmap(new URL(si.logoOverviewUrl)),si.id);
				} else {
					psv.addView(ocg);
					si=it.next().station;
					ocg.addCol(c,BitmapStore.getInstance().getBitmap(new URL(si.logoOverviewUrl)),si.id);
				}
                // c of 0 or 1 maps to page 1, 2 or 3 to page 2.
                stationToPageMap.put(si.id,(int)Math.floor(c/2)+1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			c++;
		}
		if(c%2!=0 && ocg!=null) psv.addView(ocg);
		// Same neighbour rule as the page-change listener, plus the current page's own pair.
		int page=psv.getPageNumber();
		prepareColumn((page-1)*2);
		prepareColumn((page-1)*2+1);
		if(page>1){
			prepareColumn((page-2)*2);
			prepareColumn((page-2)*2+1);
		}
		if(page<psv.getPageCount()){
			prepareColumn(page*2);
			prepareColumn(page*2+1);
		}
		((LinearLayout)cont.findViewById(R.id.OverviewContainer)).addView(psv);
	}
	
	public void showSelection(){
		System.out.println("show selection");
		cont.findViewById(R.id.DateBar).setVisibility(View.GONE);
		selection.setVisibility(View.VISIBLE);
		psv.setVisibility(View.GONE);
		stationSelection.setVisibility(View.GONE);
		selection.findViewById(R.id.SenderButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsDataHelper.getInstance().setOverview(-1);
				PageManager.getInstance().reloadCurrentPage();
			}
		});
		selection.findViewById(R.id.GesamtButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsDataHelper.getInstance().setOverview(1);
				PageManager.getInstance().reloadCurrentPage();
			}
		});
	}
	
	public void showContent(){
		System.out.println("show content");
		cont.findViewById(R.id.DateBar).setVisibility(View.VISIBLE);
		selection.setVisibility(View.GONE);
		psv.setVisibility(View.VISIBLE);
		stationSelection.setVisibility(View.GONE);
        // Only the first showContent or showStations after construction or reset requests an
        // interstitial.
        if(firstAd){
            requestNewInterstitial();
            firstAd=false;
        }
	}
	
	public void showStations(){
		System.out.println("show stations");
		cont.findViewById(R.id.DateBar).setVisibility(View.GONE);
		selection.setVisibility(View.GONE);
		psv.setVisibility(View.GONE);
		stationSelection.setVisibility(View.VISIBLE);
		if(stationAdapter==null){
			// Created once; pause detaches it, so each call attaches it again.
			stationAdapter=new StationAdapter(cont.getContext(),StationDataHelper.getInstance().getSortedList(false));
		}
		stationSelection.setAdapter(stationAdapter);
		// Each row view's tag must hold the station id as an Integer.
		stationSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				((ValleZoMain)v.getContext()).showStationBroadcasts((Integer) v.getTag(),null);
			}
		});
        if(firstAd){
            requestNewInterstitial();
            firstAd=false;
        }
	}
	
	public void show(){
		((Gallery)findViewById(R.id.TimeGallery)).setAdapter(timeListAdapter);
	}
	
	public void pause(){
		psv.removeAllViews();
		stationSelection.setAdapter(null);
		((Gallery)findViewById(R.id.TimeGallery)).setAdapter(null);
	}

	
	/**
	 * Picks the slot by the constructor's rule and stores date for the countdown, which writes the
	 * chosen hour into it.
	 */
	public void refreshTimeBar(Date date) {
		int currentIndex=0;
		int nowH=date.getHours();
		int nowM=date.getMinutes();
		int c=0;
		for(int x=6;x<23;x+=2){
			if(nowH==x || nowH-1==x) currentIndex=c;
			c++;
		}
		for(int x=0;x<6;x+=2){
			if(nowH==x || nowH-1==x) currentIndex=c;
			c++;
		}
		currentDate=date;
		int vpos=((Gallery)findViewById(R.id.TimeGallery)).getSelectedItemPosition();
		// A selection made from here only cancels the countdown, so a refresh is not reported back
		// as a date change.
		if(vpos!=currentIndex){
			manualSet=true;
			((Gallery)findViewById(R.id.TimeGallery)).setSelection(currentIndex);
		}
	}
	
	/**
	 * Ids at or past the item count are ignored, e.g. id 5 with five items; items must already be
	 * set by createColumns.
	 */
	private void prepareColumn(int id){
		if(id<items.size()){
			ocgList.get(id/2).setCol(id,items.get(id).broadcasts);
		}
	}
	
	public void setDateChangeListener(DateChangeListener l){
		dcl=l;
	}
	
	public interface DateChangeListener {
		public void onDateChange(Date date);
	}

	/**
	 * stationID must have been mapped by createColumns; scrollToPage goes past the one-page limit
	 * of scrollTo.
	 */
	public void gotoStation(int stationID) {
        System.out.println("goto page:"+stationToPageMap.get(stationID));
        psv.scrollToPage((int)(stationToPageMap.get(stationID)));
	}
    
    /**
     * Re-arms the one-time interstitial and jumps to page 1.
     */
    public void reset(){
    	firstAd=true;
        psv.scrollToPage(1);        
    }
	
}

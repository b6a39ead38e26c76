/*
 * Shows a paged news reader: the first page is an index with a cover, two preview pictures and a
 * list of headlines, and each following page shows one news item in full. ready or loadContent
 * starts loading through NewsDataHelper; if its callback runs while the view is still shown,
 * buildContent rebuilds every page from the loaded list. onPageChange, called by PagedScrollView,
 * updates a top bar with the page number and title, sends screen tracking hits and resets the
 * scroll of the other item pages. hideContent keeps a pending build from taking effect, closes
 * dialogs and removes the pages, while backToIndex returns from an item page to the index.
 */
package at.vallezo.app.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.vallezo.app.BitmapStore;
import at.vallezo.app.R;
import at.vallezo.app.ValleZoMain;
import at.vallezo.app.adapter.NewsIndexAdapter;
import at.vallezo.app.datahelper.NewsDataHelper;
import at.vallezo.app.datahelper.NewsItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixravan.mobile.SpringMobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class News extends FrameLayout implements PagedScrollView.PageChangeListener {
	private PagedScrollView pagedScrollView;
	private View pageBar;
	/**
	 * Set by loadContent and cleared by hideContent; the load callback checks it, so a load that
	 * finishes after the view was hidden builds no pages.
	 */
	private boolean visible = false;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * News list from the last buildContent; onPageChange maps page number p to item p-2, since
	 * page 1 is the index.
	 */
	private ArrayList<NewsItem> newsItems;
	
	public News(Context context) {
		super(context);
		
		setBackgroundColor(Color.WHITE);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		pagedScrollView = new PagedScrollView(getContext());
		// Page width comes from the host activity's screenHeight, so the context must be a
		// ValleZoMain.
		pagedScrollView.setPageWidth(((ValleZoMain)context).screenHeight);
		pagedScrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pagedScrollView.setPageChangeListener(this);
		
		addView(pagedScrollView);
		
		// The top bar is inflated without a parent and added after the scroll view, so it is drawn
		// over the pages; it stays hidden until an item page is reached.
		pageBar = inflate(getContext(), R.layout.news_topbar, null);
		pageBar.setVisibility(View.GONE);
		addView(pageBar);
		
		// Loading layout attached to this view; it holds the MainLoader that ready and loadContent
		// hide.
		inflate(getContext(), R.layout.news_load, this);
	}

	public void ready() {
		if(findViewById(R.id.MainLoader).getVisibility() == View.VISIBLE){
			Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
			fadeout.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.MainLoader).setVisibility(View.GONE);
				}
			});
			findViewById(R.id.MainLoader).startAnimation(fadeout);
		}
		
		loadContent();
	}

	public void loadContent(){
		findViewById(R.id.MainLoader).setVisibility(View.GONE);
		
		visible = true;
		
		// With no pages yet the news are fetched; otherwise the existing pages are only scrolled
		// back to their top and the index list to its first row.
		if(pagedScrollView.getPageCount() <= 0){
			progressDialog = ProgressDialog.show(getContext(), "", "Lade ...", true);
			// The callback may arrive after hideContent, and the visible check keeps it from
			// building pages then.
			NewsDataHelper.getInstance().loadNews(new Runnable(){
				@Override
				public void run() {
					if(visible){
						buildContent();
					}
				}
			});
		} else {
			// Item pages carry ids 0 to n-1 from buildContent, and the page count includes the
			// index page, so count-1 is the number of item pages.
			for(int c=0; c<pagedScrollView.getPageCount()-1; c++)
				pagedScrollView.findViewById(c).findViewById(R.id.NewsItemScroll).scrollTo(0, 0);
			
			((ListView)pagedScrollView.findViewById(R.id.NewsIndexList)).setSelection(0);
		}

	}
	
	/**
	 * Rebuilds all pages from the helper's list and closes the progress dialog; with an empty list
	 * it instead offers to clear the stored news and load again.
	 */
	private void buildContent(){
		newsItems = NewsDataHelper.getInstance().getNewsList();
		
		if(newsItems.size() > 0){
			Iterator<NewsItem> newsItemIterator = newsItems.iterator();
			
			View view;
			pagedScrollView.removeAllViews();
			
			view = inflate(getContext(), R.layout.news_index, null);
			((ImageView)view.findViewById(R.id.NewsCover)).setImageBitmap(BitmapStore.getInstance().getBitmap("IssueCover"));
			((ImageButton)view.findViewById(R.id.teaser)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=at.wetterheute.app"));
					getContext().startActivity(intent);
				}
			});
			// Index previews: the left picture is the first item's, and the right one is set only
			// when a second item exists.
			LoadingImageView limg = (LoadingImageView)view.findViewById(R.id.ImageLeft);
			limg.setImageUrl(newsItems.get(0).pictureUrl);
			
			limg = (LoadingImageView)view.findViewById(R.id.ImageRight);
			if(newsItems.size() > 1) limg.setImageUrl(newsItems.get(1).pictureUrl);
			
						
			NewsIndexAdapter newsIndexAdapter = new NewsIndexAdapter(getContext(), newsItems);
			ListView listView = (ListView)view.findViewById(R.id.NewsIndexList);
			listView.addHeaderView(new View(getContext()));
			listView.addFooterView(new View(getContext()));
			
			listView.setSelector(R.drawable.list_selector);

			listView.setAdapter(newsIndexAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
					// The empty header takes position 0, so news item i sits at position i+1 and
					// opens page i+2: the first item (position 1) opens page 2, which onPageChange
					// maps back to item 0.
					pagedScrollView.smoothScrollToPage(position+1);
				}
			});
			
			pagedScrollView.addView(view);
			
			
			NewsItem newsItem;
			int c=0;
			while(newsItemIterator.hasNext()){
				newsItem = newsItemIterator.next();
				
				view = inflate(getContext(), R.layout.news_item, null);
				
				limg = (LoadingImageView)view.findViewById(R.id.Image);
				limg.setImageUrl(newsItem.pictureUrl);
				
				((TextView)view.findViewById(R.id.Text)).setText(Html.fromHtml(newsItem.text));
				((TextView)view.findViewById(R.id.Headline)).setText(newsItem.headline);
				((TextView)view.findViewById(R.id.SubHeadline)).setText(newsItem.subHeadline1);
				
				// Ids 0, 1, 2 and so on let loadContent and onPageChange find an item page by its
				// index in newsItems.
				view.setId(c);
				
				pagedScrollView.addView(view);
				
				c++;
			}

			if(progressDialog!=null)
				progressDialog.dismiss();
		}else{
			if(progressDialog!=null)
				progressDialog.dismiss();
			
			if(alertDialog!=null)
				alertDialog.dismiss();
			
			alertDialog=new AlertDialog.Builder(getContext())
				.setMessage("Es wurden keine gespeicherten News gefunden.")
				.setPositiveButton("Neu laden", new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int which){ 
			    		// Clears the stored news before reloading; loadContent then shows the
			    		// progress dialog again because no pages were built.
			    		NewsDataHelper.getInstance().clearDB();
						loadContent();
					}
				}).setNegativeButton("Abbrechen", null).show();
		}
	}
	
	/**
	 * Setting visible to false first makes a load still in progress skip buildContent; the pages
	 * and the bitmap RAM cache are then dropped.
	 */
	public void hideContent(){
		visible = false;
			
		if(progressDialog!=null)
			progressDialog.dismiss();
		
		if(alertDialog!=null)
			alertDialog.dismiss();
		
		pagedScrollView.manualScrollTo(0, 0);
		pagedScrollView.removeAllViews();
		
		BitmapStore.getInstance().clearRamCache();
	}

	@Override
	public void onPageChange(int pageNumber) {
		// Page 1 is the index, and pages from 2 on show item pageNumber-2. With 5 items, page 3
		// shows item 1 and the bar reads "3 / 6", the total counting the index page.
		if(pageNumber-2 >= 0){
			pageBar.setVisibility(VISIBLE);
			
			((TextView)pageBar.findViewById(R.id.Page)).setText(""+pageNumber + " / " + (newsItems.size()+1));
			((TextView)pageBar.findViewById(R.id.Title)).setText(newsItems.get(pageNumber-2).subHeadline2);
			
			// The bar fades out two seconds after each change to an item page.
			fadeTopBar(2000);
			
			// Each item page view is reported as a screen named after the item's newsID, and a
			// SpringMobile commit with a fixed cp parameter follows.
			Tracker mTracker = ((ValleZoMain)getContext()).getTracker();
			mTracker.setScreenName("/news/" + newsItems.get(pageNumber-2).newsID + "/");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			
			SpringMobile spring = ((ValleZoMain)getContext()).getSpring();
			Map<String,Object> params = new HashMap<>();
			params.put("cp", "Service/ProgrammeUndLokalfuehrer/Tvprogramme/vallezo.at");
			spring.commit(params);
		}else
			pageBar.setVisibility(GONE);
		
		// Every item page other than the current one is scrolled back to its top, so returning to
		// it starts at its beginning.
		for(int c=0; c<pagedScrollView.getPageCount()-1; c++){
			if(c != pageNumber-2){
				pagedScrollView.findViewById(c).findViewById(R.id.NewsItemScroll).scrollTo(0, 0);
			}
		}
		
	}
	
	/**
	 * Returns true when it moved from an item page back to the index, so the caller can treat the
	 * back action as handled; on the index it returns false.
	 */
	public boolean backToIndex(){
		if(pagedScrollView.getPageNumber() > 1){
			pagedScrollView.smoothScrollToPage(1);
			fadeTopBar(0);
			
			return true;
		}
		
		return false;
	}
	
	private void fadeTopBar(long delay){
		// A positive delay always starts a new fade. With zero delay, as from backToIndex, it acts
		// only while the bar is visible and holds an animation that has not started yet, for
		// example a fade still within its start offset, which the immediate fade then replaces.
		if((pageBar.getAnimation()!=null && ! pageBar.getAnimation().hasStarted() && pageBar.getVisibility() == VISIBLE) || delay > 0){
			Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
			fadeout.setStartOffset(delay);
			fadeout.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationEnd(Animation animation) {
					pageBar.setVisibility(GONE);
				}
			});
			pageBar.startAnimation(fadeout);
		}
	}
}

/*
 * Puts up to two ad views inside the rows at positions 2 and 9 while the ad flag is on. Subclasses
 * fill a row in getView and then call handleAdRow. That call creates each PublisherAdView once,
 * keeps it in ad1 or ad2, and adds it to the row's advert container. getItemViewType gives those
 * two positions their own view types, so the list recycles each ad row only for its own position.
 * showAds and resetAds both end with notifyDataSetChanged so the list rebuilds its rows.
 */
package at.vallezo.app.adapter;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import at.vallezo.app.R;
import at.vallezo.app.ValleZoMain;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ArrayAdapterWithAds<T> extends ArrayAdapter<T>{

	public PublisherAdView ad1 = null;
	public PublisherAdView ad2 = null;
	/**
	 * While false, every position has view type 0 and handleAdRow empties and hides the advert
	 * container.
	 */
	private Boolean showTheAds = false;
	
	public ArrayAdapterWithAds(Context context, int textViewResourceId, ArrayList<T> objects, Boolean ads) {
		super(context, textViewResourceId, objects);
		showTheAds = ads;
	}
	
	public void showAds(){
		showTheAds = true;
		notifyDataSetChanged();
	}
	
	public void resetAds(){
		if(ad1 != null){
			if (ad1.getParent() != null) {
				((ViewGroup) ad1.getParent()).removeView(ad1);
			}
			ad1.destroy();
			ad1 = null;
		}
		if(ad2 != null){
			if (ad2.getParent() != null) {
				((ViewGroup) ad2.getParent()).removeView(ad2);
			}
			ad2.destroy();
			ad2 = null;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		// One type for plain rows plus one type for each of the two ad positions.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {  
		if(showTheAds){
			// Example: with ads on, position 2 gives type 1 and position 9 gives type 2; any other
			// position, or any position with ads off, gives 0.
			if(position == 2)
				return 1;
			if(position == 9)
				return 2;
		}
		return 0;
  }
	
	protected void handleAdRow(View row, int position) {
		LinearLayout ad = (LinearLayout)row.findViewById(R.id.advert);
		
		if (showTheAds && (position == 2 || position == 9)) {
			// Below API level 10 the ad row keeps its container as inflated, with no ad added.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				if(position == 2){
					// An existing ad is not rebuilt or re-added, so coming back to position 2 does
					// not start a new request.
					if(ad1 == null){
						PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

						ad1 = new PublisherAdView(getContext());
					    ad1.setAdSizes(AdSize.SMART_BANNER);
					    ad1.setAdUnitId("/0000000/BANNER_AD_UNIT_ID");
					    ad1.setAdListener(new AdListener() {
					        @Override
					        public void onAdLoaded() {
								ad1.setVisibility(View.VISIBLE);
								if(ad1.getParent() != null){
									((View)ad1.getParent()).setVisibility(View.VISIBLE);
								}
					        }

							@Override
							public void onAdFailedToLoad(int errorCode) {
								// Hiding the parent on failure leaves the row with no empty ad
								// space.
								if(ad1.getParent() != null){
									((View)ad1.getParent()).setVisibility(View.GONE);
								}
							}
					    });

						// The weak reference lets the shared ValleZoMain.ads list see the view
						// without keeping it alive.
						ValleZoMain.ads.add(new WeakReference<PublisherAdView>(ad1));
					    ad1.loadAd(adRequest);
					    ad.addView(ad1);

					}
				}else{
					if(ad2 == null){
						PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

						ad2 = new PublisherAdView(getContext());
					    ad2.setAdSizes(AdSize.MEDIUM_RECTANGLE);
					    ad2.setAdUnitId("/0000000/LIST_AD_UNIT_ID");
					    ad2.setAdListener(new AdListener() {
					        @Override
					        public void onAdLoaded() {
								ad2.setVisibility(View.VISIBLE);
								if(ad2.getParent() != null){
									((View)ad2.getParent()).setVisibility(View.VISIBLE);
								}
					        }

							@Override
							public void onAdFailedToLoad(int errorCode) {
								if(ad2.getParent() != null){
									((View)ad2.getParent()).setVisibility(View.GONE);
								}
							}
					    });
						
						ValleZoMain.ads.add(new WeakReference<PublisherAdView>(ad2));
					    ad2.loadAd(adRequest);
					    ad.addView(ad2);

					}
				}
			}
		}else{
			// Any row without an ad, including one recycled after showAds or resetAds, ends up
			// with an empty, hidden advert container.
			ad.removeAllViews();
			ad.setVisibility(View.GONE);
		}
	}	
	
}

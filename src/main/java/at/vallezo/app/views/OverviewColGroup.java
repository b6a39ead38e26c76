/*
 * Lays out two stations side by side, each as a vertical column with the station logo and a
 * schedule split into top, middle and bottom containers. addCol fills a column with its logo and
 * station id and marks it for refill. setCol then puts a list of broadcasts into a column that is
 * still marked, and invalidateCols marks both again. Tapping a logo opens that station's
 * broadcasts and tapping a broadcast opens its detail, both through the ValleZoMain context.
 */
package at.vallezo.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.vallezo.app.R;
import at.vallezo.app.ValleZoMain;
import at.vallezo.app.datahelper.BroadcastItem;

import java.util.ArrayList;
import java.util.Iterator;

public class OverviewColGroup extends LinearLayout {
	private LinearLayout leftCol, rightCol;
	private int colCount = 0, colWidth = 0;
	/**
	 * True when the column needs its broadcasts filled by the next setCol; addCol and
	 * invalidateCols set it, and setCol clears it.
	 */
	private boolean invalidLeft = true;
	private boolean invalidRight = true;
	private int leftStationID = 0;
	private int rightStationID = 0;

	public OverviewColGroup(Context context, int width) {
		super(context);

		setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.HORIZONTAL);

		// Odd widths are split by floor and ceil: 301 gives a left column of 150 and a right
		// column of 151, while column content uses the floor width.
		colWidth = (int)Math.floor((double)width/2);

		leftCol = new LinearLayout(getContext());
		leftCol.setLayoutParams(new LayoutParams(colWidth, LayoutParams.MATCH_PARENT, 1));
		leftCol.setOrientation(LinearLayout.VERTICAL);

		rightCol = new LinearLayout(getContext());
		rightCol.setLayoutParams(new LayoutParams((int)Math.ceil((double)width/2), LayoutParams.MATCH_PARENT, 1));
		rightCol.setOrientation(LinearLayout.VERTICAL);

		addView(leftCol);
		addView(rightCol);
	}

	/**
	 * Only the first two calls add anything: an even index fills the left column, an odd one the
	 * right. Later calls are ignored.
	 */
	public void addCol(int index, Bitmap channelLogo, final int stationID) {
		if(colCount < 2){
			colCount++;
			if(index % 2 == 0){
				View view = View.inflate(getContext(), R.layout.overview_column, null);
				view.setLayoutParams(new LayoutParams(colWidth, LayoutParams.WRAP_CONTENT));
				
				ImageButton stationLogo = (ImageButton)view.findViewById(R.id.StationLogo);
				stationLogo.setImageBitmap(channelLogo);
				stationLogo.setOnClickListener(new View.OnClickListener() {
					// The listener reads leftStationID when tapped, so it follows the id stored
					// below rather than the stationID argument.
					public void onClick(View v) {
						((ValleZoMain)getContext()).showStationBroadcasts(leftStationID, null);
					}
				});
				
				leftStationID = stationID;
				invalidLeft = true;
				
				leftCol.addView(view);
			}else{
				View view = View.inflate(getContext(), R.layout.overview_column, null);
				view.setLayoutParams(new LayoutParams(colWidth, LayoutParams.WRAP_CONTENT));
				
				ImageButton stationLogo = (ImageButton)view.findViewById(R.id.StationLogo);
				stationLogo.setImageBitmap(channelLogo);
				stationLogo.setOnClickListener(new View.OnClickListener() {
					// The listener reads rightStationID at tap time, in the same way as the left
					// column's listener.
					public void onClick(View v) {
						((ValleZoMain)getContext()).showStationBroadcasts(rightStationID, null);
					}
				});
				
				rightStationID = stationID;
				invalidRight = true;
				
				rightCol.addView(view);
			}
		}
	}

	/**
	 * Shared by every broadcast button; each button's tag holds the broadcast id, unboxed here as
	 * a Long.
	 */
	private OnClickListener handleClick = new OnClickListener() {
		public void onClick(View v) {
			((ValleZoMain)getContext()).showBroadcastDetail((Long)v.getTag());
		}
	};

	/**
	 * Refills a column only if it is marked invalid and already holds the layout with
	 * TopContainer. Once filled, the column is marked valid, so repeated calls do nothing until
	 * invalidateCols or addCol marks it again.
	 */
	public void setCol(int index, ArrayList<BroadcastItem> programmes) {
		LinearLayout col = null;
		
		if(index % 2 == 0 && invalidLeft){
			col = leftCol;
			invalidLeft = false;
		}else if(invalidRight){
			col = rightCol;
			invalidRight = false;
		}
		
		if(col != null && col.findViewById(R.id.TopContainer) != null){
			// detached while its containers are refilled, put back in its place afterwards
			int place = indexOfChild(col);
			removeView(col);
			
			// Programmes are split across the containers: the first goes to the top, all but the
			// last to the middle, and the last to the bottom. With 5 programmes the top gets 1,
			// the middle loop runs while count < 4 and adds 3, and the bottom gets 1.
			int programmeCount = programmes.size();
			ViewGroup container;
			
			Iterator<BroadcastItem> broadcastIterator = programmes.iterator();
			BroadcastItem broadcast;
			int count = 0;
	
			if(broadcastIterator.hasNext()){
				broadcast = broadcastIterator.next();
				
				container = (ViewGroup)col.findViewById(R.id.TopContainer);
				container.removeAllViews();
				container.setLayoutParams(new LayoutParams(colWidth, container.getLayoutParams().height));
				
				ViewGroup view = (ViewGroup)View.inflate(getContext(), R.layout.overview_item, null);
				view.setLayoutParams(new LayoutParams(colWidth, LayoutParams.WRAP_CONTENT));

				((TextView)view.findViewById(R.id.Time)).setText(DateFormat.format("kk.mm", broadcast.startDate));
				((TextView)view.findViewById(R.id.Title)).setText(broadcast.title);
				// Top and bottom entries show only time and title, while middle entries may show a
				// subtext.
				view.findViewById(R.id.SubText).setVisibility(GONE);
	
				Button button = (Button)view.findViewById(R.id.Button);
				button.setOnClickListener(handleClick);
				button.setTag(broadcast.id);
				
				container.addView(view);
				
				count++;
			}
	
			container = (ViewGroup)col.findViewById(R.id.MiddleContainer);
			container.removeAllViews();
			container.setLayoutParams(new LayoutParams(colWidth, container.getLayoutParams().height, 1));
	
			while(broadcastIterator.hasNext() && count < programmeCount-1){
				broadcast = broadcastIterator.next();
				
				RelativeLayout view = (RelativeLayout)View.inflate(getContext(), R.layout.overview_item, null);
				view.setLayoutParams(new LayoutParams(colWidth, LayoutParams.WRAP_CONTENT));
			
				((TextView)view.findViewById(R.id.Time)).setText(DateFormat.format("kk.mm", broadcast.startDate));
				TextView title = (TextView)view.findViewById(R.id.Title); 
				// Broadcasts running now get a red title in the middle container.
				title.setTextColor(broadcast.runningNow?0xffCC0020:Color.BLACK);
				title.setText(broadcast.title);
				
				Button button = (Button)view.findViewById(R.id.Button);
				button.setOnClickListener(handleClick);
				button.setTag(broadcast.id);

				// The subtext appears only for a non-empty subHeadline, and the equals call needs
				// subHeadline to be non-null.
				if(!broadcast.subHeadline.equals("")){
					((TextView)view.findViewById(R.id.SubText)).setText(broadcast.subHeadline);
				}else{
					view.findViewById(R.id.SubText).setVisibility(GONE);
				}
				
				container.addView(view);
				
				count++;
			}
	
			// With a single programme the iterator is already empty here, so the bottom container
			// is neither cleared nor filled.
			if(broadcastIterator.hasNext()){
				broadcast = broadcastIterator.next();
				
				container = (ViewGroup)col.findViewById(R.id.BottomContainer);
				container.removeAllViews();
				container.setLayoutParams(new LayoutParams(colWidth, container.getLayoutParams().height));
				
				ViewGroup view = (ViewGroup)View.inflate(getContext(), R.layout.overview_item, null);
				view.setLayoutParams(new LayoutParams(colWidth, LayoutParams.WRAP_CONTENT));
			
				((TextView)view.findViewById(R.id.Time)).setText(DateFormat.format("kk.mm", broadcast.startDate));
				((TextView)view.findViewById(R.id.Title)).setText(broadcast.title);
				view.findViewById(R.id.SubText).setVisibility(GONE);
				
				Button button = (Button)view.findViewById(R.id.Button);
				button.setOnClickListener(handleClick);
				button.setTag(broadcast.id);
	
				container.addView(view);
			}

			// Re-added at its old index so that the left column stays before the right one.
			addView(col, place);
		}
	}
	
	/**
	 * Marks both columns so that the next setCol call for each one refills it.
	 */
	public void invalidateCols() {
		invalidLeft = true;
		invalidRight = true;
	}
}

/*
 * Fills each row of a BlockbusterItem list with a title, an HTML middle line, a start time with
 * station name, and a picture loaded from the item's URL. The middle line is the nature in bold,
 * then the info line, then the actors. Each row is reused from convertView or inflated from
 * list_blockbuster_item. Any exception while filling is printed, and the row is returned as far as
 * it was filled.
 */
package at.vallezo.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.vallezo.app.R;
import at.vallezo.app.datahelper.BlockbusterItem;
import at.vallezo.app.datahelper.StationDataHelper;

import com.github.droidfu.widgets.WebImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BlockbusterItemAdapter extends ArrayAdapter<BlockbusterItem>{

	public BlockbusterItemAdapter(Context context, ArrayList<BlockbusterItem> items) {
	   super(context, R.layout.list_blockbuster_item, items);
	}
	
	@Override
   public View getView(int position, View convertView, ViewGroup parent) {
       
       // Get the data item for this position
		BlockbusterItem myItem = getItem(position);
       // Check if an existing view is being reused, otherwise inflate the view
       View myView = convertView;
       
       if (myView == null) {
       	myView = LayoutInflater.from(getContext()).inflate(R.layout.list_blockbuster_item, parent, false);
       }
       //Get TextViews
       TextView topLine = (TextView) myView.findViewById(R.id.TopLine);
       TextView middleLine = (TextView) myView.findViewById(R.id.MiddleLine);
       TextView bottomLine = (TextView) myView.findViewById(R.id.BottomLine);
       WebImageView image = (WebImageView) myView.findViewById(R.id.Image);
       

       try {
	     // Set values
	     topLine.setText(myItem.title);
	     middleLine.setText(Html.fromHtml("<b>"+myItem.nature + "</b><br/>" + myItem.infoLine + "<br/>" + myItem.actors));
	     // The pattern gives a short weekday, day.month. and a 24-hour time such as 20:15,
	     // followed by the name StationDataHelper returns for the item's station ID.
	     bottomLine.setText(Html.fromHtml((new SimpleDateFormat("EE., dd.MM. HH:mm")).format(myItem.startDate) + " " + StationDataHelper.getInstance().getStationName(myItem.stationID)));

	     // The tag holds the URL this recycled image view last loaded, so a view that already
	     // shows this picture is not reset and downloaded again.
	     if(image.getTag() == null || !image.getTag().toString().equals(myItem.pictureUrl)){
	    	 image.setTag(myItem.pictureUrl);
	    	 
	    	 //downloads and shows the picture
	    	 image.reset();
	    	 image.setImageUrl(myItem.pictureUrl);
	    	 image.loadImage();
	     }
       } catch (Exception e) {
           e.printStackTrace();
       }
       
       // Return the completed view to render on screen
       return myView;
   }

}

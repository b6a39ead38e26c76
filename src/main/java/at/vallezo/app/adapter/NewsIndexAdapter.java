package at.vallezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.vallezo.app.R;
import at.vallezo.app.datahelper.NewsItem;

import java.util.ArrayList;

/**
 * News list with no ad rows and no try block, so binding errors propagate.
 */
public class NewsIndexAdapter extends ArrayAdapter<NewsItem>{

	public NewsIndexAdapter(Context context, ArrayList<NewsItem> items) {
	   super(context, R.layout.news_index_item, items);
	}
	
	@Override
   public View getView(int position, View convertView, ViewGroup parent) {
       
       // Get the data item for this position
		final NewsItem myItem = getItem(position);
       // Check if an existing view is being reused, otherwise inflate the view
       View myView = convertView;
       
       if (myView == null) {
       	myView = LayoutInflater.from(getContext()).inflate(R.layout.news_index_item, parent, false);
       }
       //Get TextViews
       TextView Title = (TextView) myView.findViewById(R.id.Title);
       TextView SubTitle = (TextView) myView.findViewById(R.id.SubTitle);
       TextView Page = (TextView) myView.findViewById(R.id.Page);

       Title.setText(myItem.headline);
       
       SubTitle.setText(myItem.subHeadline1);
       
       // The page number is the position plus 2, so the first item shows "2".
       Page.setText(String.valueOf(position+2));
       
       // Return the completed view to render on screen
       return myView;
   }

}

/*
 * Feeds the overview's time gallery. Each list entry is a string of HTML markup, and it is
 * rendered into a time_item TextView that is either recycled or newly inflated.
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

import java.util.ArrayList;

/**
 * Time slots of the overview's gallery. Each time is a little HTML, e.g. "06<sup><small>00</small></sup>".
 */
public class TimeListAdapter extends ArrayAdapter<String>
{
	public TimeListAdapter(Context context, ArrayList<String> times)
	{
		super(context, R.layout.time_item, times);
	}

	@Override
	public View getView(int position, View r, ViewGroup parent)
	{
		// Reuses the row the list hands back when there is one. The root of time_item must be a
		// TextView, because the result is cast to one.
		TextView layout = (TextView) ((r != null) ? r : LayoutInflater.from(getContext()).inflate(R.layout.time_item, parent, false));

		// fromHtml turns the sup and small tags into styled text.
		layout.setText(Html.fromHtml(getItem(position)));

		return layout;
	}
}

/*
 * Lets the user drag stations into a new order and tick which are selected, then save both with
 * one button. Each onShowPage reloads array from StationDataHelper and wraps it in a new
 * IconicAdapter, so the adapter and the drop listener edit the same StationItem objects in place.
 * Any drag or checkbox change enables the button, and saveSort passes array to refreshSort and
 * disables the button again.
 */
package at.vallezo.app;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.datahelper.StationItem;
import at.vallezo.app.views.TopBarView;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;

public class StationSettingsPage extends Page {

	private LinearLayout layout;
	private ArrayList<StationItem> array;
	private TouchListView list;
	private IconicAdapter adapter = null;
	
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {

		@Override
		public void drop(int from, int to) {

			if (from != to) {
				// An ArrayAdapter built on a List edits that list, so remove and insert reorder
				// array itself: moving index 0 to 2 in [A,B,C,D] removes A to give [B,C,D], then
				// inserts it to give [B,C,A,D].
				StationItem item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
				layout.findViewById(R.id.Button).setEnabled(true);

				// Renumber sort from 1 in the new list order, e.g. B=1, C=2, A=3, D=4, so
				// refreshSort gets consecutive positions.
				int c = 1;
				for (StationItem si : array) {
					si.sort = c;
					c++;
				}
			}
		}
	};
	
	public StationSettingsPage(int id, LinearLayout layout) {
		super(id);
		
		this.layout = layout;

		TopBarView tb = (TopBarView) layout.findViewById(R.id.TopBar);

		tb.hideTitle();
		tb.hideListButton();
		tb.showBackButton(null);
		tb.hideSettingsButton();

		array = StationDataHelper.getInstance().getSortedList(true);

		list = (TouchListView) layout.findViewById(R.id.list);
		// The list gets an adapter only in onShowPage, which reloads array and builds another
		// adapter.
		adapter = new IconicAdapter();
		list.setDropListener(onDrop);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				CheckBox cb = (CheckBox) v.findViewById(R.id.CheckBox);
				// Toggling the box fires the listener set in getView, which stores the new state
				// in the item and enables saving.
				cb.setChecked(!cb.isChecked());
			}
		});
		list.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) {

						View cb = list.getSelectedView();

						if (cb != null) { 
							((CheckBox) cb.findViewById(R.id.CheckBox)).setChecked(!((CheckBox) cb.findViewById(R.id.CheckBox)).isChecked());
						}
					} 
				}

				return false;
			}
		});
		list.setSelector(R.drawable.list_selector);
		
		layout.findViewById(R.id.Button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				saveSort();
			}
		});
	}

	
	@Override
	public void onShowPage() {

		array = StationDataHelper.getInstance().getSortedList(true);

		adapter = new IconicAdapter();
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Unsaved edits from an earlier visit were dropped by the reload above, so there is
		// nothing to save yet.
		layout.findViewById(R.id.Button).setEnabled(false);
	}

	@Override
	public void onHidePage() {

		list.setAdapter(null);
		BitmapStore.getInstance().clearRamCache();
	}
	
	private void saveSort() {

		layout.findViewById(R.id.Button).setEnabled(false);
		StationDataHelper.getInstance().refreshSort(array);
	}
	
	@Override
	public String getName() {

		return "/einstellungen/sender/";
	}
	
	private class IconicAdapter extends ArrayAdapter<StationItem> {

		IconicAdapter() {
			super(layout.getContext(), R.layout.sortable_row, array);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.sortable_row, parent, false);
			}

			StationItem item = array.get(position);

			TextView label = (TextView) row.findViewById(R.id.label);
			label.setText(item.shortName);
			
			((ImageView) row.findViewById(R.id.Logo)).setImageBitmap(BitmapStore.getInstance().getBitmap(StationDataHelper.getInstance().getStationImageURL(item.id, StationDataHelper.LOGO_TYPE_BW)));
			
			CheckBox cb = (CheckBox) row.findViewById(R.id.CheckBox);
			// Detach the old listener before setChecked: on a recycled row it would still read the
			// previous row's tag, and firing it would copy this item's state onto that other item
			// and enable the save button.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(item.selected);
			// The tag carries the position so the listener, which reads it at call time, knows
			// which item to update.
			cb.setTag(Integer.valueOf(position));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					array.get((Integer) buttonView.getTag()).selected = isChecked;
					layout.findViewById(R.id.Button).setEnabled(true);
				}
			});

			return row;
		}
	}
}

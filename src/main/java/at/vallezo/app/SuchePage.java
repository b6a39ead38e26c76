/*
 * Searches broadcasts by a typed query and lists the matches. The search button and the keyboard's
 * search or enter action both hide the soft keyboard and pass the field's text to search. For
 * queries of three or more characters, search shows a progress dialog and asks
 * BroadcastDataHelper, and the callback fills the list and dismisses the dialog. Tapping a result
 * clears the inherited reset flag before opening the broadcast detail, so on return onShowPage
 * reattaches the previous adapter and onHidePage keeps the typed query.
 */
package at.vallezo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.vallezo.app.adapter.StationProgramAdapter;
import at.vallezo.app.datahelper.BroadcastDataHelper;
import at.vallezo.app.datahelper.BroadcastDataHelperCallback;
import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.views.TopBarView;

import java.util.ArrayList;

public class SuchePage extends Page {

	private LinearLayout view;
	private ListView list;
	private ProgressDialog loading; 
	private ArrayList<BroadcastItem> results;
	private StationProgramAdapter listAdapter;
	
	public SuchePage(int id, LinearLayout view) {
		super(id);
	
		this.view = view;

		TopBarView tb = (TopBarView) view.findViewById(R.id.TopBar);

		tb.hideTitle();
		tb.hideListButton();
		tb.showBackButton(null);
		tb.hideSearchButton();

		// Starts true so the page opens empty; within this class only a result click sets it to
		// false.
		reset = true;
		
		list = (ListView) view.findViewById(R.id.List);
		list.setSelector(R.drawable.list_selector);
		
		view.findViewById(R.id.SearchButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				search(((TextView) SuchePage.this.view.findViewById(R.id.SearchField)).getText().toString());
			}
		});

		((TextView) view.findViewById(R.id.SearchField)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// For the IME search action event can be null, while a hardware enter key arrives
				// as separate down and up events.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					// Searching only on the up event keeps one key press from running the search
					// twice; returning true for both events consumes the down as well.
					if (event == null || event.getAction() == KeyEvent.ACTION_UP) {

						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

						if (imm != null) {
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}

						search(v.getText().toString());
					}

					return true;
				}

				return false;
			}
		});
	}
	
	@Override
	public void onShowPage() {

		// With reset true the list stays empty, because onHidePage detached its adapter.
		if (!reset) {
			list.setAdapter(listAdapter);
		}
	}

	@Override
	public void onHidePage() {
		
		if (reset) {
			((TextView) view.findViewById(R.id.SearchField)).setText("");
		}
		
		list.setAdapter(null);

		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void search(String s) {

		// Shorter queries are ignored with no message: "ab" does nothing, while "abc" starts a
		// search.
		if (s.length() >= 3) {

			loading = ProgressDialog.show(view.getContext(), "", "Suche ...", true);

			BroadcastDataHelper.getInstance().searchBroadcasts(s, new BroadcastDataHelperCallback() {

				@Override
				public void acceptResult(ArrayList<BroadcastItem> array) {

					// Kept in a field so the click listener indexes the same list the adapter
					// shows.
					results = array;

					listAdapter = new StationProgramAdapter(view.getContext(), results);
					list.setAdapter(listAdapter);
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// The parameter view here is the clicked row, not the page layout; its
							// context is cast to ValleZoMain to open the detail.
							reset = false;
							((ValleZoMain) view.getContext()).showBroadcastDetail(results.get(position).id);
						}
					});
					 
					loading.dismiss();
				}
			});
		}
	}
	
	@Override
	public String getName() {

		return "/suche/";
	}
}

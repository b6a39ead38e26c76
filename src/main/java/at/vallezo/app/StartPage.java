/*
 * The home screen, built on a paged horizontal scroll view: a first page holds the issue cover and
 * the top highlight, and page 2 holds a highlights list. The first show fills the cover and
 * highlight from cached values, hides the splash and loads the highlights asynchronously. The load
 * callback builds the adapter, wires item clicks to the broadcast detail and sets loaded. Later
 * shows reuse that adapter with its ads reset, and hiding the page detaches it. The JSON callback
 * only stores and prints the object it gets.
 */
package at.vallezo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.vallezo.app.adapter.HighlightAdapter;
import at.vallezo.app.datahelper.HighlightDataHelper;
import at.vallezo.app.views.PagedScrollView;
import at.vallezo.app.views.TopBarView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartPage extends Page implements IAsyncJSONCallback {

	private PagedScrollView view;
	private LinearLayout tagesHighlights;
	private JSONObject jsonObject = null;
	private ListView list;
	private HighlightAdapter highlightsAdapter;
	/**
	 * Set only inside the load callback, after highlightsAdapter is assigned, so the reuse branch
	 * in onShowPage never sees a null adapter.
	 */
	private boolean loaded = false;
	private int lastScrollX;

	public StartPage(int index, PagedScrollView view) {
		super(index);
		this.view = view;

		tagesHighlights = (LinearLayout) view
				.findViewById(R.id.TagesHighlights);

		TopBarView tb = (TopBarView) tagesHighlights.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.hideBackButton();
		tb.hideListButton();

		list = (ListView) tagesHighlights.findViewById(R.id.List);

		// Highlight click scrolls to the highlights list
		view.findViewById(R.id.HighlightContainer).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StartPage.this.view.smoothScrollToPage(2);
					}
				});

		// Cover click Listener
		view.findViewById(R.id.IssueCover).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the cover target in whichever app handles ACTION_VIEW.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("https://ad.doubleclick.net/ddm/clk/322994614;152918580;o"));
						StartPage.this.view.getContext().startActivity(intent);
					}
				});

		this.view.setPageChangeListener(new PagedScrollView.PageChangeListener() {
			@Override
			public void onPageChange(int page) {
				// Ads appear only when page 2 is reached, once the highlights are in.
				if (page == 2 && highlightsAdapter != null)
					highlightsAdapter.showAds();
			}
		});
	}

	@Override
	public void onShowPage() {
		if (!loaded) {
			// Fills the first page from cached values before the load; the callback sets the time
			// fields again once fresh highlights arrive.
			reloadImage();
			((ValleZoMain) view.getContext()).hideSplash();
			HighlightDataHelper.getInstance().loadHighlights(new Runnable() {
				@Override
				public void run() {
					highlightsAdapter = new HighlightAdapter(
							view.getContext(),
							HighlightDataHelper.getInstance().getHighlights());
					((TextView) StartPage.this.view
							.findViewById(R.id.TimeHour))
							.setText(HighlightDataHelper.getInstance()
									.getTopHighlightHours());
					((TextView) StartPage.this.view
							.findViewById(R.id.TimeMinutes))
							.setText(HighlightDataHelper.getInstance()
									.getTopHighlightMinutes());
					list.setAdapter(highlightsAdapter);
					list.setSelector(R.drawable.list_selector);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// A highlight without a bID is logged, and the click does nothing.
							try {
								((ValleZoMain) view.getContext())
										.showBroadcastDetail(HighlightDataHelper
												.getInstance()
												.getHighlight(position)
												.getLong("bID"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					// The first completed load starts at the first page.
					StartPage.this.view.manualScrollTo(0, 0);
					loaded = true;
				}
			});
		} else {
			// A reset only scrolls back; the highlights are not reloaded.
			if (reset) {
				view.manualScrollTo(0, 0);
				reset = false;
			}
			highlightsAdapter.resetAds();
			list.setAdapter(highlightsAdapter);
		}
	}

	@Override
	public void onHidePage() {
		// onShowPage reattaches the adapter, so this only detaches the list while the page is
		// hidden.
		list.setAdapter(null);
	}

	@Override
	public void acceptJSONObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
		System.out.println(jsonObject.toString());
	}

	@Override
	public void acceptJSONArray(JSONArray jsonArray) {
	}

	public void reloadImage() {
		// Any exception from the bitmap store or the helper stops the remaining field updates and
		// is only printed.
		try {
			((ImageView) view.findViewById(R.id.IssueCover))
					.setImageBitmap(BitmapStore.getInstance().getBitmap(
							"IssueCover"));
			((TextView) view.findViewById(R.id.HighlightTitle))
					.setText(HighlightDataHelper.getInstance()
							.getTopHighlightTitle());
			((TextView) view.findViewById(R.id.TimeHour)).setText(HighlightDataHelper
					.getInstance().getTopHighlightHours());
			((TextView) view.findViewById(R.id.TimeMinutes)).setText(HighlightDataHelper
					.getInstance().getTopHighlightMinutes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getName() {
		return "/home/";
	}
}

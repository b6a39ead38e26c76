/*
 * Wraps one inflated top bar inside this LinearLayout and lets a screen toggle its parts. The logo
 * and the title share one slot, so showing either one hides the other. The search and settings
 * buttons get default listeners in init that forward to the host activity, and the show calls for
 * those buttons replace them with the listener passed in. The back button has no listener until
 * showBackButton is called.
 */
package at.vallezo.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.vallezo.app.R;
import at.vallezo.app.ValleZoMain;

/**
 * Hosts the inflated top_bar layout and exposes show/hide calls for its logo, title and buttons.
 * The default click handlers cast the context to ValleZoMain, so this view must be created with
 * that activity as its context.
 */
public class TopBarView extends LinearLayout  {

	/**
	 * Root of the inflated layout; show and hide act on it, so the wrapper's own visibility is
	 * left untouched.
	 */
	private RelativeLayout topBar;
	private ImageButton backButton;
	private ImageButton settingsButton;
	private ImageButton searchButton;
	private ImageButton listButton;
	private ImageView logo;
	private TextView title;
	
	public TopBarView(Context context) {
		super(context);
		init();
	}
	
	public TopBarView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	private void init() {
		// Inflated with no parent and then added as the only child. The lookups below search this
		// subtree, so they must run after inflation.
		this.topBar = (RelativeLayout) RelativeLayout.inflate(getContext(), R.layout.top_bar, null);
		this.addView(topBar);
		this.backButton = (ImageButton)topBar.findViewById(R.id.MainTopBarBack);
		this.settingsButton = (ImageButton)topBar.findViewById(R.id.MainTopBarSettings);
		this.listButton = (ImageButton)topBar.findViewById(R.id.MainTopBarList);
		this.searchButton = (ImageButton)topBar.findViewById(R.id.MainTopBarSearch);
		this.logo = (ImageView) topBar.findViewById(R.id.MainTopBarLogo);
		this.title = (TextView) topBar.findViewById(R.id.MainTopBarTitle);
		// Default handlers installed at construction; they stay in place until showSearchButton or
		// showSettingsButton sets another listener.
		this.searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ValleZoMain)getContext()).showSearch();
			}
		});
		this.settingsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ValleZoMain)getContext()).showSettings();
			}
		});
	}

	public void show() {
		topBar.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		topBar.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the title first so the logo and the title never show together.
	 */
	public void showLogo() {
		hideTitle();
		logo.setVisibility(View.VISIBLE);
	}
	
	public void hideLogo() {
		logo.setVisibility(View.GONE);
	}
	
	/**
	 * A null titleText keeps the text the title already has, e.g. showTitle(null) after
	 * showTitle("Map") shows "Map" again.
	 */
	public void showTitle(String titleText) {
		hideLogo();
		if (titleText != null) {
			title.setText(titleText);
		}
		title.setVisibility(View.VISIBLE);
	}
	
	public void hideTitle() {
		title.setVisibility(View.GONE);
	}
	
	public void showBackButton(OnClickListener backButtonListener) {
		backButton.setVisibility(View.VISIBLE);
		// With no listener given, the back button calls ValleZoMain.goBack().
		if (backButtonListener == null) {
			backButtonListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ValleZoMain)getContext()).goBack();
				}
			};
		}
		// Each call replaces the previous listener, and hiding the button leaves the listener
		// attached.
		backButton.setOnClickListener(backButtonListener);
	}
	public void hideBackButton() {
		backButton.setVisibility(View.GONE);
	}
	
	public void showSettingsButton(OnClickListener settingsButtonListener) {
		settingsButton.setVisibility(View.VISIBLE);
		settingsButton.setOnClickListener(settingsButtonListener);
	}
	public void hideSettingsButton() {
		settingsButton.setVisibility(View.GONE);
	}
	
	public void showListButton(OnClickListener listButtonListener) {
		listButton.setVisibility(View.VISIBLE);
		listButton.setOnClickListener(listButtonListener);
	}
	public void hideListButton() {
		listButton.setVisibility(View.GONE);
	}	
	
	public void showSearchButton(OnClickListener searchButtonListener) {
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(searchButtonListener);
	}
	public void hideSearchButton() {
		searchButton.setVisibility(View.GONE);
	}	
}

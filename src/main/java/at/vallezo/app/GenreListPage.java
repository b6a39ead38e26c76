/*
 * Shows the broadcasts of the format chosen in ValleZoMain.currentFormat, with a count label and a
 * switch button. loadGenreList picks a GenreDataHelper loader by format name behind a cancellable
 * progress dialog and calls one of the show methods when the data is ready. SERIEN and NEUE FOLGEN
 * share loadSeries and switch directly between each other, while FILME and BLOCKBUSTER switch
 * through loadGenreList and reuse lists already loaded; any other name loads that genre and hides
 * the button. The inherited reset flag decides whether onShowPage rebuilds the list; each row tap
 * clears it before opening the broadcast detail, so returning keeps the list.
 */
package at.vallezo.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import at.vallezo.app.adapter.BlockbusterItemAdapter;
import at.vallezo.app.adapter.BroadcastItemAdapter;
import at.vallezo.app.adapter.SeriesItemAdapter;
import at.vallezo.app.datahelper.GenreDataHelper;
import at.vallezo.app.views.TopBarView;

public class GenreListPage extends Page {

	private ViewGroup view;
	private ListView list;
	/**
	 * Last format given to loadGenreList; the genre callback and getName read it.
	 */
	private String format;
	private ProgressDialog loading;
	private TextView amount;
	private TextView type;
	private Button button;
	/**
	 * Task of the most recent load, cancelled when the progress dialog is cancelled.
	 */
	private AsyncTask as;

	public GenreListPage(int id, ViewGroup mainView) {
		super(id);
		view = mainView;
		
		TopBarView tb = (TopBarView) view.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.showBackButton(null);
		tb.hideListButton();
		
		button = (Button)view.findViewById(R.id.Button);
		type = (TextView) view.findViewById(R.id.Type);
		amount = (TextView) view.findViewById(R.id.Amount);
		list = (ListView) view.findViewById(R.id.List);

		// reset starts true so the first show builds the list.
		reset = true;
	}

	@Override
	public void onShowPage() {
		// Rebuilds only while reset is set. loadGenreList gets loadNew true, so the first show
		// always fetches fresh data; the helper's currentGenre is set to "NONE" only after the
		// load has been started.
		if(reset){
			String format = ((ValleZoMain)view.getContext()).currentFormat;
			
			amount.setText("("+GenreDataHelper.getInstance().getFormatCount(format)+")");
			type.setText(format);
			list.setAdapter(null);
			list.setSelector( R.drawable.list_selector );
			
			loadGenreList(format, true);
			reset = false;
			GenreDataHelper.getInstance().currentGenre = "NONE";
		}

	}

	/**
	 * The list is only detached when it will be rebuilt anyway on the next show.
	 */
	@Override
	public void onHidePage() {
		if(reset)
			list.setAdapter(null);

	}

	/**
	 * Used by the switch buttons: loadNew false lets FILME and BLOCKBUSTER reuse lists already in
	 * the helper.
	 */
	private void loadGenreList(String format){
		loadGenreList(format, false);
	}
	
	private void loadGenreList(String format, boolean loadNew) {
		// The dialog is shown before branching; the cached paths dismiss it right away.
		loading = ProgressDialog.show(view.getContext(), "", "Lade ...", true, true);
		this.format = format;
		button.setVisibility(View.VISIBLE);
		if(format.equals("SERIEN")){
			button.setText("Neue Folgen");
			as = GenreDataHelper.getInstance().loadSeries(new Runnable(){
				@Override
				public void run() {
					loading.dismiss();
					showSeries();
				}
			});
		} else if(format.equals("NEUE FOLGEN")){
			button.setText("Alle Serien");
			as = GenreDataHelper.getInstance().loadSeries(new Runnable(){
				@Override
				public void run() {
					loading.dismiss();
					showNewEpisodes();
				}
			});
		} else if(format.equals("FILME")){
			button.setText("Blockbuster");
			// reuse the already loaded movie list unless a reload is requested
			if(GenreDataHelper.getInstance().getGenre().size()>0 && GenreDataHelper.getInstance().currentGenre.equals("FILME") && !loadNew){
				loading.dismiss();
				showFilme();
			} else {
				as = GenreDataHelper.getInstance().loadGenre("FILME", new Runnable(){
					@Override
					public void run() {
						loading.dismiss();
						showFilme();
					}
				});
			}
		} else if(format.equals("BLOCKBUSTER")){
			button.setText("Alle Filme");
			// The blockbuster list is separate, so a non-empty list is enough to reuse it.
			if(GenreDataHelper.getInstance().getBlockbuster().size()>0 && !loadNew){
				loading.dismiss();
				showBlockbuster();
			} else {
				as = GenreDataHelper.getInstance().loadBlockbuster(new Runnable(){
					@Override
					public void run() {
						loading.dismiss();
						showBlockbuster();
					}
				});
			}
		} else {
			button.setVisibility(View.GONE);
			as = GenreDataHelper.getInstance().loadGenre(format, new Runnable(){
				@Override
				public void run() {
					loading.dismiss();
					// Reads the format field set above rather than the parameter.
					showGenre(GenreListPage.this.format);
				}
			});
		}
		loading.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				as.cancel(true);
			}
		});
	}

	/**
	 * The button switches to new episodes without loading again, reading getNewSeries straight
	 * from the helper.
	 */
	private void showSeries(){
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showNewEpisodes();
			}
		});
		button.setText("Neue Folgen");
		
		amount.setText("("+GenreDataHelper.getInstance().getFormatCount("SERIEN")+")");
		type.setText("SERIEN");
		list.setAdapter(new SeriesItemAdapter(view.getContext(), GenreDataHelper.getInstance().getSeries()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				// The row position indexes the helper's list directly, so that list must be the
				// one the adapter was built from.
				reset = false;
				((ValleZoMain)itemView.getContext()).showBroadcastDetail(
						GenreDataHelper.getInstance().getSeries().get(position).id);
			}
		});
	}
	
	private void showNewEpisodes(){
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSeries();
			}
		});
		button.setText("Alle Serien");
		
		amount.setText("("+GenreDataHelper.getInstance().getFormatCount("NEUE FOLGEN")+")");
		type.setText("NEUE FOLGEN");
		list.setAdapter(new SeriesItemAdapter(view.getContext(), GenreDataHelper.getInstance().getNewSeries()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				reset = false;
				((ValleZoMain)itemView.getContext()).showBroadcastDetail(
						GenreDataHelper.getInstance().getNewSeries().get(position).id);
			}
		});
	}
	
	/**
	 * The button loads FILME with loadNew false, reusing the movie list when currentGenre is still
	 * "FILME".
	 */
	private void showBlockbuster(){
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadGenreList("FILME");
			}
		});
		button.setText("Alle Filme");
		
		amount.setText("("+GenreDataHelper.getInstance().getFormatCount("BLOCKBUSTER")+")");
		type.setText("BLOCKBUSTER");
		list.setAdapter(new BlockbusterItemAdapter(view.getContext(), GenreDataHelper.getInstance().getBlockbuster()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				reset = false;
				((ValleZoMain)itemView.getContext()).showBroadcastDetail(
						GenreDataHelper.getInstance().getBlockbuster().get(position).id);
			}
		});
	}
	
	/**
	 * The button loads BLOCKBUSTER with loadNew false, reusing a non-empty blockbuster list.
	 */
	private void showFilme(){
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadGenreList("BLOCKBUSTER");
			}
		});
		button.setText("Blockbuster");
		
		amount.setText("("+GenreDataHelper.getInstance().getFormatCount("FILME")+")");
		type.setText("FILME");
		list.setAdapter(new BroadcastItemAdapter(view.getContext(), GenreDataHelper.getInstance().getGenre()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				reset = false;
				((ValleZoMain)itemView.getContext()).showBroadcastDetail(
						GenreDataHelper.getInstance().getGenre().get(position).id);
			}
		});
	}
	

	/**
	 * Used for every format without special handling; the parameter hides the field, hence
	 * this.type.
	 */
	private void showGenre(String type) {
		amount.setText("("+GenreDataHelper.getInstance().getFormatCount(type)+")");
		this.type.setText(type);
		this.list.setAdapter(new BroadcastItemAdapter(view.getContext(), GenreDataHelper.getInstance().getGenre()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				reset = false;
				((ValleZoMain)itemView.getContext()).showBroadcastDetail(
						GenreDataHelper.getInstance().getGenre().get(position).id);
			}
		});

	}


	@Override
	public String getName() {
		// For the format "FILME" this gives "/genre/FILME/".
		return "/genre/"+format+"/";
	}

}

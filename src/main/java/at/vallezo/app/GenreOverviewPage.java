/*
 * Shows the genre overview: eight tiles that each open a format listing through
 * ValleZoMain.showFormat, with item counts filled in after a background load. onShowPage calls
 * load only when reset is set. load shows a cancelable progress dialog, puts placeholders into six
 * labels and starts GenreDataHelper's count task. The task's completion Runnable calls
 * fillOverview, which writes the counts and closes the dialog. Cancelling the dialog stops the
 * task and sets reset again, so the next show retries.
 */
package at.vallezo.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.vallezo.app.datahelper.GenreDataHelper;
import at.vallezo.app.views.TopBarView;

public class GenreOverviewPage extends Page {
	
	/**
	 * Progress dialog opened by load; fillOverview closes it once the counts are written.
	 */
	private ProgressDialog loading;
	/**
	 * Task returned by loadGenreCounts, kept so the dialog's cancel listener can stop it.
	 */
	private AsyncTask as;
	
	private ViewGroup view;
	
	/**
	 * Each tile passes a fixed format key to showFormat; fillOverview looks up its counts with the
	 * same key strings.
	 */
	public GenreOverviewPage(int pageID, final ViewGroup view) {
		super(pageID);
		
		this.view = view;
		
		TopBarView tb = (TopBarView)view.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.hideListButton();
		tb.hideBackButton();
		
		// The context is read from the view at click time and cast to ValleZoMain, so this page
		// has to be hosted by that activity.
		this.view.findViewById(R.id.Filme).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ValleZoMain)GenreOverviewPage.this.view.getContext()).showFormat("FILME");
			}
		});
		
		this.view.findViewById(R.id.Blockbuster).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((ValleZoMain)GenreOverviewPage.this.view.getContext()).showFormat("BLOCKBUSTER");				
			}
		});
		
		this.view.findViewById(R.id.Serien).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((ValleZoMain)GenreOverviewPage.this.view.getContext()).showFormat("SERIEN");				
			}
		});
		
		this.view.findViewById(R.id.NeueFolgen).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((ValleZoMain)GenreOverviewPage.this.view.getContext()).showFormat("NEUE FOLGEN");				
			}
		});
		
		this.view.findViewById(R.id.Dokus).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((ValleZoMain)GenreOverviewPage.this.view.getContext()).showFormat("DOKUS");				
			}
		});
		
		this.view.findViewById(R.id.Sport).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((ValleZoMain)GenreOverviewPage.this.view.getContext()).showFormat("SPORT");				
			}
		});
		
		this.view.findViewById(R.id.Kids).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((ValleZoMain)GenreOverviewPage.this.view.getContext()).showFormat("KIDS");				
			}
		});
		
		this.view.findViewById(R.id.Shows).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((ValleZoMain)GenreOverviewPage.this.view.getContext()).showFormat("SHOWS");				
			}
		});
	}

	@Override
	public void onShowPage() {	
		// The load starts only after a reset, and reset is cleared at once, so coming back to the
		// page keeps the counts already shown. A cancelled load sets it again.
		if(this.reset) {
			this.load();
			
			this.reset = false;
		}
	}

	@Override
	public void onHidePage() {
	}	
	
	/**
	 * Six labels get the bold format name followed by the count in brackets, e.g. a FILME count of
	 * 12 shows FILME (12) with FILME in bold; the Blockbuster and Neue Folgen labels get the bare
	 * number. Counts come from the GenreDataHelper singleton, so this runs as the completion step
	 * of loadGenreCounts.
	 */
	public void fillOverview() {
		((TextView)this.view.findViewById(R.id.FilmeText)).setText(Html.fromHtml("<b>FILME</b> (" + GenreDataHelper.getInstance().getFormatCount("FILME") + ")"));
		((TextView)this.view.findViewById(R.id.BlockbusterText)).setText(String.valueOf(GenreDataHelper.getInstance().getFormatCount("BLOCKBUSTER")));
		((TextView)this.view.findViewById(R.id.SerienText)).setText(Html.fromHtml("<b>SERIEN</b> (" + GenreDataHelper.getInstance().getFormatCount("SERIEN") + ")"));
		((TextView)this.view.findViewById(R.id.NeueFolgenText)).setText(String.valueOf(GenreDataHelper.getInstance().getFormatCount("NEUE FOLGEN")));
		((TextView)this.view.findViewById(R.id.DokusText)).setText(Html.fromHtml("<b>DOKUS</b> (" + GenreDataHelper.getInstance().getFormatCount("DOKUS") + ")"));
		((TextView)this.view.findViewById(R.id.SportText)).setText(Html.fromHtml("<b>SPORT</b> (" + GenreDataHelper.getInstance().getFormatCount("SPORT") + ")"));
		((TextView)this.view.findViewById(R.id.KidsText)).setText(Html.fromHtml("<b>KIDS</b> (" + GenreDataHelper.getInstance().getFormatCount("KIDS") + ")"));
		((TextView)this.view.findViewById(R.id.ShowsText)).setText(Html.fromHtml("<b>SHOWS</b> (" + GenreDataHelper.getInstance().getFormatCount("SHOWS") + ")"));
		
		// Closes the dialog only while it is still on screen, e.g. not after the user has
		// cancelled it.
		if(this.loading.isShowing())
			this.loading.dismiss();
	}
	
	private void load() {
		// The final true makes the dialog cancelable by the user, which the cancel listener
		// attached below depends on.
		this.loading = ProgressDialog.show(this.view.getContext(), "", "Lade ...", true, true);
		
		((TextView)this.view.findViewById(R.id.FilmeText)).setText(Html.fromHtml("<b>FILME</b> (-)"));
		((TextView)this.view.findViewById(R.id.SerienText)).setText(Html.fromHtml("<b>SERIEN</b> (-)"));
		((TextView)this.view.findViewById(R.id.DokusText)).setText(Html.fromHtml("<b>DOKUS</b> (-)"));
		((TextView)this.view.findViewById(R.id.SportText)).setText(Html.fromHtml("<b>SPORT</b> (-)"));
		((TextView)this.view.findViewById(R.id.KidsText)).setText(Html.fromHtml("<b>KIDS</b> (-)"));
		((TextView)this.view.findViewById(R.id.ShowsText)).setText(Html.fromHtml("<b>SHOWS</b> (-)"));
		
		// The Runnable handed to loadGenreCounts fills the labels once the counts are available.
		this.as = GenreDataHelper.getInstance().loadGenreCounts(new Runnable() {
			@Override
			public void run() {
				GenreOverviewPage.this.fillOverview();
			}
		});
		
		// The listener is attached after as has been assigned, so as already holds this load's
		// task when the handler runs.
		this.loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GenreOverviewPage.this.as.cancel(true);
				// Setting reset makes the next onShowPage start a fresh load instead of leaving
				// the (-) placeholders in place.
				GenreOverviewPage.this.reset = true;
			}
		});
	}

	@Override
	public String getName() {		
		return "/genres/";
	}
}

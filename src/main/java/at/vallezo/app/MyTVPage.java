/*
 * Shows either the user's MeinTV broadcasts or today's top ten in one list, with a button that
 * switches between the two modes. onShowPage either reattaches the adapter that onHidePage stashed
 * or, when reset is set or ValleZoMain.payload names a mode, starts loadList or loadTop. Each of
 * these opens a progress dialog and starts a MyTVDataHelper task whose completion Runnable fills
 * the list through showList or showTop. showList falls back to the text view when MeinTV is empty,
 * and topMode decides getName.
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
import android.widget.ScrollView;
import android.widget.TextView;

import at.vallezo.app.adapter.ArrayAdapterWithAds;
import at.vallezo.app.adapter.MyTVAdapter;
import at.vallezo.app.adapter.TopAdapter;
import at.vallezo.app.datahelper.BroadcastItem;
import at.vallezo.app.datahelper.MyTVDataHelper;
import at.vallezo.app.views.TopBarView;

public class MyTVPage extends Page {
    /**
     * Payload value that selects the top list; any other Integer payload loads MeinTV.
     */
    public static final int TOP = 1;
    public static final int MEINTV = 2;
	
    private Button button;
    private ProgressDialog loading;
    private Boolean topMode = false;
    private ViewGroup view;
    /**
     * Adapter stashed by onHidePage and restored by onShowPage; it is cleared after a reload.
     */
    private ArrayAdapterWithAds<?> adapter;
    private AsyncTask as;
    private ListView list;
    private ScrollView text;
    private TextView type;
    
	public MyTVPage(int pageID, final ViewGroup view) {
		super(pageID);
		
		this.view = view;
		
		TopBarView tb = (TopBarView)view.findViewById(R.id.TopBar);
		tb.hideTitle();
		tb.hideBackButton();
		tb.hideListButton();
		
		this.button = (Button)this.view.findViewById(R.id.Button);
		this.list = (ListView)this.view.findViewById(R.id.List);
		this.text = (ScrollView)this.view.findViewById(R.id.TextContainer);
		this.type = (TextView)this.view.findViewById(R.id.Type);
				
		// Starts with reset set, so the first show triggers a load.
		this.reset = true;
	}

	@Override
	public void onShowPage() {
		// Both views are hidden first, and only the one that has content is made visible again.
		this.list.setVisibility(View.GONE);
		this.text.setVisibility(View.GONE);
		
		if(!this.reset && ((ValleZoMain)this.view.getContext()).payload == null) {
			// An empty or missing stash shows the text view instead, as showList does for an empty
			// MeinTV list.
			if(this.adapter != null && this.adapter.getCount() > 0) {
				adapter.resetAds();
				this.list.setAdapter(this.adapter);
				this.list.setVisibility(View.VISIBLE);
			}
			else 
				this.text.setVisibility(View.VISIBLE);
		}
		else {		
			this.list.setAdapter(null);
			this.list.setSelector(R.drawable.list_selector);
					
			// The payload is read once and then cleared, so later shows fall back to the stashed
			// adapter.
			if(((ValleZoMain)this.view.getContext()).payload != null) {
				if((Integer)((ValleZoMain)this.view.getContext()).payload == TOP)
					this.loadTop();
				else
					this.loadList();
				
				((ValleZoMain)this.view.getContext()).payload = null;
			} else
				this.loadList();
			
			this.reset = false;
			// Drops the old stash; onHidePage will store whatever adapter the new load attaches.
			this.adapter = null;
		}
	}

	@Override
	public void onHidePage() {	
		// Keeps whichever adapter is attached, MeinTV or top, so onShowPage can restore it without
		// a reload.
		this.adapter = (ArrayAdapterWithAds<?>)this.list.getAdapter();
		this.list.setAdapter(null);
		this.list.setVisibility(View.GONE);
		this.text.setVisibility(View.GONE);
	}	
	
	private void loadList() {
		this.loading = ProgressDialog.show(this.view.getContext(), "", "Lade ...", true);
		
		// Switching modes relabels the button to offer the other mode and clears the list until
		// the data arrives.
		topMode = false;
		this.button.setText("Top 10");
		this.type.setText("MeinTV");
		this.list.setAdapter(null);
		
		// The Runnable closes the dialog before showList binds the data.
		this.as = MyTVDataHelper.getInstance().loadMyTV(new Runnable() {
			@Override
			public void run() {
				MyTVPage.this.loading.dismiss();
				MyTVPage.this.showList();
			}
		});
		
		this.loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				MyTVPage.this.as.cancel(true);
			}
		});
	}
	
	private void showList() {
		// The button's click handler is swapped per mode, so in MeinTV mode it loads the top list.
		this.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyTVPage.this.loadTop();
			}
		});
		
		if(MyTVDataHelper.getInstance().getMyTVBroadcasts().size() > 0) {			
			this.list.setAdapter(new MyTVAdapter(this.view.getContext(), MyTVDataHelper.getInstance().getMyTVBroadcasts()));
			this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
					// Setting reset makes the return from the detail page reload MeinTV.
					MyTVPage.this.reset = true;
					((ValleZoMain)view.getContext()).showBroadcastDetail(MyTVDataHelper.getInstance().getMyTVBroadcasts().get(position).id);
				}			
			});
			
			this.list.setVisibility(View.VISIBLE);
		} else {				
			this.text.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadTop() {
		this.loading = ProgressDialog.show(this.view.getContext(), "", "Lade ...", true);
		
		topMode = true;
		this.button.setText("MeinTV");
		this.type.setText("Top 10 von Heute");
		this.list.setAdapter(null);
		// Hides the empty-MeinTV text that showList may have shown.
		this.text.setVisibility(View.GONE);
		
		this.as = MyTVDataHelper.getInstance().loadTop(new Runnable() {
			@Override
			public void run() {
				MyTVPage.this.loading.dismiss();			
				MyTVPage.this.showTop();
			}
		});
		
		this.loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				MyTVPage.this.as.cancel(true);
			}
		});
	}
	
	private void showTop() {
		this.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyTVPage.this.loadList();
			}
		});
		
		// Unlike showList, the top list is bound without checking for empty data.
		this.list.setAdapter(new TopAdapter(this.view.getContext(), MyTVDataHelper.getInstance().getTopBroadcasts()));
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// Leaving reset cleared means the return from the detail page restores the stashed
				// top adapter instead of reloading.
				MyTVPage.this.reset = false;
				((ValleZoMain)view.getContext()).showBroadcastDetail(MyTVDataHelper.getInstance().getTopBroadcasts().get(position).id);
			}			
		});
		
		this.list.setVisibility(View.VISIBLE);
	}

	@Override
	public String getName() {		
		// The name follows the mode last started, whether or not its data has arrived.
		return this.topMode ? "/meintv/top/" : "/meintv/";
	}
}

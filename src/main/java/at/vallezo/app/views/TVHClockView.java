package at.vallezo.app.views;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TVHClockView extends TextView {
	
	/**
	 * One handler and one list serve all instances, so a single timer updates every clock.
	 */
	private static Handler handler=null;
	private static ArrayList<TVHClockView> list=null;
	private int startTime;

	
	private static Runnable updateTimeTask = new Runnable() {
	    public void run() {
	    	// A copy, since tick removes a clock that has left its parent.
	    	Iterator<TVHClockView> il=new ArrayList<TVHClockView>(list).iterator();
	    	String sd=DateFormat.format("kk:mm",new Date()).toString();
	    	System.out.println("tick");
	    	while(il.hasNext()){
	    		il.next().tick(sd);
	    	}
	    	// Next tick at the next full minute: at 45 seconds it fires 15000 ms ahead. With no clock
	    	// left the timer stops, and the next new clock starts it again.
	    	if(list.isEmpty()) TVHClockView.handler=null;
	    	else TVHClockView.handler.postAtTime(this,SystemClock.uptimeMillis()+(60-new Date().getSeconds())*1000);
	    }
	};

	
	public TVHClockView(Context context) {
		super(context);
		init();
	}

	public TVHClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		if(list==null) list=new ArrayList<TVHClockView>();
		list.add(this);
		Date d=new Date();
		if(handler==null){
			handler=new Handler();
	        handler.postDelayed(updateTimeTask,(60-d.getSeconds())*1000);
		}
        setText(DateFormat.format("kk:mm",d));
	}
	
	protected void tick(String d) {
		// A clock with no parent leaves the list and stops updating.
		if(getParent()==null){
			list.remove(this);
		} else {
			setText(d);
		}
	}

}

/*
 * Snaps vertical scrolling to multiples of itemHeight (39 dp unless set) and tells the listener
 * about each step change. A slow release snaps at once; after a fling, onScrollChanged snaps when
 * the scroll slows below 10 px per change, once per release.
 */
package at.vallezo.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ScrollView;

public class SteppedScrollView extends ScrollView {
	
	private int itemHeight=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,39,getResources().getDisplayMetrics()));
	private boolean fingerDown=false;
	private boolean computed=false;
	private int currentStep=0;
	private ScrollStepChangeListener sscl;
	private VelocityTracker vt;

	public SteppedScrollView(Context context) {
		super(context);
	}
	
	public SteppedScrollView(Context context,AttributeSet attr) {
		super(context,attr);
	}
	
	public void setItemHeight(int height){
		itemHeight=height;
	}
	
	public void setScrollStep(int step){
		currentStep=step;
		// Step 3 with 117 px items scrolls to 351; the listener is told even when the step has not
		// changed.
		smoothScrollTo(0,itemHeight*step);
		if(sscl!=null) sscl.onScrollStepChange(step);
	}
	
	@Override
	public void onScrollChanged(int x,int y,int oldX,int oldY){
		int diffY=Math.abs(oldY-y);
		// Nearest step: y 100 with 117 px items rounds 0.85 to step 1.
		int step=(int) Math.round((double)y/(double)itemHeight);
		// computed allows one snap per release, until the next ACTION_UP clears it.
		if(!fingerDown && !computed && diffY<10){
			computed=true;
			setScrollStep(step);
		} else {
			if(currentStep!=step){
				currentStep=step;
				if(sscl!=null) sscl.onScrollStepChange(step);
			}
		}
		super.onScrollChanged(x, y, oldX, oldY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me){
		// Also obtained when the down went to a child and this view took the gesture later.
		if(vt==null) vt=VelocityTracker.obtain();
		vt.addMovement(me);
		
		if(me.getAction()==MotionEvent.ACTION_DOWN){
			fingerDown=true;
		} else if(me.getAction()==MotionEvent.ACTION_UP){
			fingerDown=false;
			computed=false;
			
			// A unit of 1 ms gives pixels per ms, so under 0.3 counts as a slow release.
			vt.computeCurrentVelocity(1);
			if(Math.abs(vt.getYVelocity())<0.3){
				int step=(int) Math.round((double)getScrollY()/(double)itemHeight);
				setScrollStep(step);
			}
			vt.recycle();
			vt=null;
		}
		return super.onTouchEvent(me);
	}
	
	public void setScrollStepChangeListener(ScrollStepChangeListener sscl){
		this.sscl=sscl;
	}
	
	public interface ScrollStepChangeListener {
		public void onScrollStepChange(int scrollStep);
	}

}

/*
 * Scrolls horizontally through fixed-width pages, wrapping each added view in its own LinearLayout
 * inside one row container. pageNumber, counted from 1, changes only through manualScrollTo or
 * when a smooth page scroll reaches its target, and each change is reported to the
 * PageChangeListener. On its first move the touch handler decides whether a gesture is horizontal
 * and scrolls it by hand; on release it snaps to a page, leaning toward the drag direction, while
 * onScrollChanged pulls any other landing on a page edge back to the current page.
 */
package at.vallezo.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import at.vallezo.app.R;
import at.vallezo.app.ValleZoMain;

public class PagedScrollView extends HorizontalScrollView {

	private Context ctxt;
	private PageChangeListener pcl;
	private LinearLayout container;
	private float startX;
	private float startY;
	private float lastX;
	private float lastY;
	private int pageWidth;
	private boolean doScroll=false;
	private boolean scrollHandled=false;
	private int pageNumber=1;
	/**
	 * Target page of a running smooth scroll, 0 when there is none.
	 */
	private int scrollToPage=0;
	private int pageCount=0;

	public PagedScrollView(Context context) {
		super(context);
		init(context);
	}
	
	public PagedScrollView(Context context,AttributeSet attr){
		super(context, attr);
		init(context);
	}
	
	private void init(Context context){
		ctxt=context;
		container=new LinearLayout(context);
		// super.addView, because this class's addView wraps its argument as a page.
		super.addView(container);
		pageWidth=((ValleZoMain)ctxt).screenWidth;
		setHorizontalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
	
	public void setPageWidth(int width){
		pageWidth=width;
	}
	
	public int getPageWidth(){
		return pageWidth;
	}
	
	public void smoothScrollToPage(int page){
		scrollToPage=page;
		smoothScrollTo(pageWidth*(page-1),0);
	}
	
	public void scrollToPage(int page){
		manualScrollTo(pageWidth*(page-1),0);
	}
	
	@Override
	public void scrollTo(int x,int y){
		// Moves of a full page width or more are dropped: with width 720 at x 0, scrollTo(720)
		// does nothing.
		if(Math.abs(this.getScrollX()-x)<pageWidth) super.scrollTo(x,y);
	}
	
	@Override
	protected void onScrollChanged(int x,int y,int oldx,int oldy){
		if(scrollToPage>0){
			if((scrollToPage-1)*pageWidth==x){
				setPageNumber(scrollToPage);
				scrollToPage=0;
			}
		}
		// Landing on a page edge other than the current page's snaps back, so only the paths that
		// set pageNumber can change pages.
		if(x%pageWidth==0)
		if((pageNumber-1)*pageWidth!=x){
			super.scrollTo((pageNumber-1)*pageWidth,y);
		}
		super.onScrollChanged(x, y, oldx, oldy);
	}
	
	public void manualScrollTo(int x,int y){
		// x/pageWidth is integer division: x 1440 at width 720 gives page 3.
		setPageNumber(Math.round(x/pageWidth)+1);
		super.scrollTo(x, y);
		System.out.println(getScrollX());
	}
	
	public int getPageCount(){
		return pageCount;
	}
	
	public int getPageNumber(){
		return pageNumber;
	}
	
	private void setPageNumber(int page){
		if(pageNumber!=page){
			pageNumber=page;
			if(pcl!=null) pcl.onPageChange(pageNumber);
		}
	}
	
	public void addLayout(int layout){
		LinearLayout l=new LinearLayout(getContext());
		l.setLayoutParams(new FrameLayout.LayoutParams(pageWidth,FrameLayout.LayoutParams.MATCH_PARENT));
		inflate(getContext(),layout,l);
		container.addView(l);
		pageCount++;
	}
	
	@Override
	public void addView(View v){
		LinearLayout l=new LinearLayout(getContext());
		l.setLayoutParams(new FrameLayout.LayoutParams(pageWidth,FrameLayout.LayoutParams.MATCH_PARENT));
		l.addView(v);
		container.addView(l);
		pageCount++;
	}
	
	@Override
	public void removeAllViews(){
		container.removeAllViews();
		pageCount=0;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent me){
		// Runs the gesture logic on events meant for children and takes the gesture over once it
		// is judged horizontal.
		onTouchEvent(me);
		return doScroll;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me){
		boolean ret=false;
		if(me.getAction()==MotionEvent.ACTION_MOVE){
			float diffX=startX-me.getX();
			float diffY=startY-me.getY();
			if(!scrollHandled){
				// The axis is decided once per gesture. A diffY of 0 gives an infinite ratio,
				// which scrolls; both diffs 0 give NaN, which does not.
				if(Math.abs(diffX/diffY)>1){
					doScroll=true;
					System.out.println("scroll!");
				} else {
					doScroll=false;
					System.out.println("dont't!");
				}
				scrollHandled=true;
			}
			if(doScroll){
				scrollTo(this.getScrollX()+Math.round(lastX-me.getX()),0);
			}
			lastX=me.getX();
			lastY=me.getY();
			ret=doScroll;
		} else if(me.getAction()==MotionEvent.ACTION_DOWN){
			startX=me.getX();
			startY=me.getY();
			lastX=me.getX();
			lastY=me.getY();
			doScroll=false;
			scrollHandled=false;
			ret=true;
		} else if(me.getAction()==MotionEvent.ACTION_UP){
			doScroll=false;
			scrollHandled=false;
			int rest=getScrollX()%pageWidth;
			if(rest!=0){
				int dir=1;
				if(startX-me.getX()>0) dir=1; else dir=-1;
				// With width 720 and scroll 900 (rest 180), a left drag rounds 0.25+0.3 to 1 and
				// lands on page 3, while a right drag rounds -0.05 to 0 and lands on page 2; going
				// on needs 20% of a page.
				int targetX=getScrollX()-rest+Math.round((float)rest/pageWidth+0.3f*dir)*pageWidth;
				smoothScrollToPage(Math.round(targetX/pageWidth)+1);
			}
		}
		return ret;
	}
	
	public void setPageChangeListener(PageChangeListener pcl){
		this.pcl=pcl;
	}
	
	public interface PageChangeListener {
		public void onPageChange(int page);
	}
	
}

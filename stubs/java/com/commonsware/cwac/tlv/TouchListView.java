// Stand-in for CWAC TouchListView: a ListView whose rows are reordered by dragging; written here
// from the app's calls (setDropListener, DropListener.drop), not the library's code.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A touch that goes down on one row and up on another row drops the first row there: the drop
 * listener gets both positions. Every other touch is handled as in a plain ListView.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				int from = dragFrom;
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				dragFrom = INVALID_POSITION;
				if (dropListener != null && from != INVALID_POSITION && to != INVALID_POSITION && from != to) {
					// the list's own press (click, long press) ends without an action
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					dropListener.drop(from, to);
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}

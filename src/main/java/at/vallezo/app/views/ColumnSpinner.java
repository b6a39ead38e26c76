/*
 * Shows a vertical picker column: the inflated layout holds a SteppedScrollView whose inner
 * container gets one fixed-height text row per item, and the scroll view's step number is the
 * selected index. Steps reached by scrolling come back through onScrollStepChange, which informs
 * the listener and records the index, while setSelection moves the scroll view from code. Padding
 * added on the first size change lets the first and last rows reach the middle.
 */
package at.vallezo.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.vallezo.app.R;

public class ColumnSpinner extends LinearLayout implements SteppedScrollView.ScrollStepChangeListener {

    private SteppedScrollView scroll;
    private LinearLayout container;
    private SelectionChangeListener scl;
    /**
     * Ensures the centering padding is applied only once.
     */
    private boolean first = true;
    /**
     * Set both by setSelection and by scroll callbacks, so getSelection never has to query the
     * scroll view.
     */
    private int currentSelection = 0;

    public ColumnSpinner(Context context) {
        super(context);
        this.init();
    }

    public ColumnSpinner(Context context, AttributeSet attr) {
        super(context, attr);
        this.init();
    }

    private void init() {
        // Inflate layout
        scroll = (SteppedScrollView) View.inflate(getContext(), R.layout.column_spinner, this).findViewById(R.id.SteppedScrollView);
        container = (LinearLayout) scroll.findViewById(R.id.Container);
        scroll.setScrollStepChangeListener(this);
    }

    public void setSelection(int index) {
        scroll.setScrollStep(index);
        currentSelection = index;
    }

    public int getSelection() {
        return currentSelection;
    }

    public void setItems(String[] items) {
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        container.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Rows are 36dp high; the same value goes to setItemHeight below, so change both together.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics())));
        for (int c = 0; c < items.length; c++) {
            LinearLayout ll = new LinearLayout(getContext());
            ll.setLayoutParams(lp2);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            ll.setPadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics())), 0, 0, 0);

            TextView tv = new TextView(getContext());
            tv.setLayoutParams(lp);
            tv.setText(items[c]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.BLACK);

            ll.addView(tv);
            container.addView(ll);
        }

        scroll.setItemHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics())));
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs only on the first change in which both width and height differ. Top and bottom
        // padding of h/2 minus 19dp, about half a row, lets each row scroll to the vertical
        // center; e.g. h = 300px at density 1 gives 150 - 19 = 131px.
        if (w != oldw && h != oldh && first) {
            first = false;
            int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, getResources().getDisplayMetrics()));
            System.out.println(h / 2 - padding);
            findViewById(R.id.SteppedScrollView).setPadding(0, h / 2 - padding, 0, h / 2 - padding);
            findViewById(R.id.SteppedScrollView).requestLayout();
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSelectionChangeListener(SelectionChangeListener scl) {
        this.scl = scl;
    }

    public static interface SelectionChangeListener {
        void onSelectionChange(int newID);
    }

    @Override
    public void onScrollStepChange(int step) {
        // The listener runs before currentSelection is updated, so calling getSelection inside it
        // still returns the previous index.
        if (scl != null) {
            scl.onSelectionChange(step);
        }
        currentSelection = step;
    }
}

package at.vallezo.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import at.vallezo.app.AppHarness;
import at.vallezo.app.R;
import at.vallezo.app.ValleZoMain;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paging of PagedScrollView: pages of the page width, jumps to a page, smooth scrolls that commit
 * their page on arrival, moves of a page or more dropped, landing on another page's start snapped
 * back, a swipe of 30% turning the page, and the page change listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PagedScrollViewTest {

	/** Frames of 16 ms; each frame's drawing calls computeScroll (Robolectric does not draw). */
	private static void frames(PagedScrollView v, int n) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			v.computeScroll();
		}
	}

	private static void touch(PagedScrollView v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, 20, 0);
		v.onTouchEvent(e);
		e.recycle();
	}

	@Test
	public void paging() {
		ValleZoMain main = AppHarness.launch();
		PagedScrollView v = new PagedScrollView(main);
		assertEquals(main.screenWidth, v.getPageWidth());
		v.setPageWidth(100);
		final List<Integer> changes = new ArrayList<>();
		v.setPageChangeListener(changes::add);
		for (int i = 0; i < 4; i++)
			v.addView(new View(main));
		assertEquals(4, v.getPageCount());
		v.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		v.layout(0, 0, 100, 50);
		assertEquals(1, v.getPageNumber());

		v.scrollToPage(3);
		assertEquals(200, v.getScrollX());
		assertEquals(3, v.getPageNumber());

		// a move of a whole page is dropped; a smaller one is taken, but landing on the start
		// of page 2 snaps back to page 3
		v.scrollTo(100, 0);
		assertEquals(200, v.getScrollX());
		v.scrollTo(150, 0);
		assertEquals(150, v.getScrollX());
		v.scrollTo(100, 0);
		assertEquals(200, v.getScrollX());
		assertEquals(3, v.getPageNumber());

		// a smooth scroll commits its page on arrival
		frames(v, 20);
		v.smoothScrollToPage(2);
		assertEquals(3, v.getPageNumber());
		frames(v, 40);
		assertEquals(100, v.getScrollX());
		assertEquals(2, v.getPageNumber());

		// a swipe of 30% to the left turns to the next page, one of 10% back springs back
		frames(v, 20);
		touch(v, MotionEvent.ACTION_DOWN, 80);
		touch(v, MotionEvent.ACTION_MOVE, 50);
		touch(v, MotionEvent.ACTION_UP, 50);
		frames(v, 40);
		assertEquals(200, v.getScrollX());
		assertEquals(3, v.getPageNumber());
		frames(v, 20);
		touch(v, MotionEvent.ACTION_DOWN, 50);
		touch(v, MotionEvent.ACTION_MOVE, 60);
		touch(v, MotionEvent.ACTION_UP, 60);
		frames(v, 40);
		assertEquals(200, v.getScrollX());
		assertEquals(3, v.getPageNumber());

		assertEquals(List.of(3, 2, 3), changes);

		// a page of another layout shows that layout
		v.addLayout(R.layout.news_topbar);
		assertEquals(5, v.getPageCount());
		assertNotNull(v.findViewById(R.id.Page));
	}
}

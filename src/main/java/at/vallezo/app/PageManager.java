/*
 * Keeps the app's pages in one singleton, indexed by page ID, and switches between them in a
 * ViewFlipper. init must run before addPage because it creates the lists. showPage flips to the
 * page's child view, marks its menu entry, hides the previous page and shows the new one. It then
 * reports a screen view to both analytics trackers.
 */
package at.vallezo.app;

import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixravan.mobile.SpringMobile;

import java.util.ArrayList;
import java.util.HashMap;

public class PageManager {
	private ViewFlipper pageContainer;
	private MenuManager menuManager;
	private ArrayList<Page> pages;
	private ArrayList<Integer> menuMap;

	private int currentPage = -1;

	private static PageManager instance = new PageManager();

	private PageManager() {

	}

	public void init(ViewFlipper pageContainer) {
		menuManager = MenuManager.getInstance();
		this.pageContainer = pageContainer;
		pages = new ArrayList<Page>();
		menuMap = new ArrayList<Integer>();
	}

	public static PageManager getInstance() {
		return instance;
	}

	public void addPage(int pageID, Page page) {
		addPage(pageID, page, pageID);
	}

	/**
	 * Inserts at position pageID, so IDs must be added without gaps. Adding ID 3 to a two-page
	 * list throws IndexOutOfBoundsException, and reusing an ID shifts later pages up instead of
	 * replacing one.
	 */
	public void addPage(int pageID, Page page, int menuID) {
		pages.add(pageID, page);
		menuMap.add(pageID, menuID);
	}

	public void resetShowPage(int pageID) {
		Page page = null;
		if (pageID < pages.size())
			page = pages.get(pageID);
		if (page != null) {
			page.resetOnShow();
			showPage(pageID);
		}
	}

	public void showPage(int pageID) {
		Page page = null;
		if (pageID < pages.size() && pageID > -1)
			page = pages.get(pageID);
		if (page != null) {
			// A negative view index keeps the current child, so only the menu and the hooks
			// change.
			if (page.index >= 0)
				pageContainer.setDisplayedChild(page.index);
			menuManager.setActive(menuMap.get(pageID));

			// Showing the current page again runs onShowPage without a matching onHidePage.
			if (currentPage >= 0 && currentPage != pageID)
				pages.get(currentPage).onHidePage();
			page.onShowPage();

			currentPage = pageID;

			// Google analytics

			Tracker mTracker = ((ValleZoMain) pageContainer.getContext())
						.getTracker();

			SpringMobile spring = ((ValleZoMain) pageContainer.getContext()).getSpring();
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Page 0 is reported as the start screen, and every other page under its own getName.
			if (pageID > 0) {
				mTracker.setScreenName(page.getName());
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				map.put("cp", "Service/ProgrammeUndLokalfuehrer/Tvprogramme/vallezo.at");
				spring.commit(map);
			}
			else  {
				mTracker.setScreenName("/start/");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				map.put("cp", "Service/Homepage/Homepage/vallezo.at");
				spring.commit(map);
			}

		}
	}

	/**
	 * Requires an earlier showPage, since currentPage starts at -1.
	 */
	public void reloadCurrentPage() {
		pages.get(currentPage).onHidePage();
		pages.get(currentPage).onShowPage();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public boolean handleBack() {
		return pages.get(currentPage).handleBack();
	}
}

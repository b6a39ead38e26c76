/*
 * Keeps every registered menu item and highlights the one for the shown page. setActive walks all
 * items, activating each one whose page ID matches and deactivating the rest, so duplicate IDs all
 * light up.
 */
package at.vallezo.app;

import java.util.ArrayList;
import java.util.ListIterator;

public class MenuManager {
	private static MenuManager instance = new MenuManager();
	
	private ArrayList<MenuItem> items;
	
	private MenuManager() {
		this.items = new ArrayList<MenuItem>();
	}
	
	public static MenuManager getInstance() {
		return instance;
	}
	
	public void addItem(MenuItem m) {
		this.items.add(m);
	}
	
	public void setActive(int pageID) {
		for (ListIterator<MenuItem> it = this.items.listIterator(); it.hasNext();) {
			MenuItem mi = it.next();
			
			if(mi.getPageID() == pageID)
				mi.setActive(true);
			else
				mi.setActive(false);
		}
	}
}

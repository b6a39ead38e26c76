/*
 * Ties a menu image button to a page ID and switches its image and background between an active
 * and an inactive look. The page ID is stored in the button's tag. A click asks PageManager to
 * reset and show that page and clears ValleZoMain's history.
 */
package at.vallezo.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

public class MenuItem {
	private ImageButton imageButton;
	private int pageID;
	private Drawable active;
	private Drawable inactive;
	
	private boolean _isActive = false;
	
	public MenuItem(ImageButton b, int pageID, Drawable active) {
		this.imageButton = b;
		this.pageID = pageID;
		this.active = active;
		// The inactive image is whatever the button shows at construction, so the item has to be
		// built before any setActive call.
		this.inactive = b.getDrawable();
		
		b.setTag(pageID);
		this.imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageManager.getInstance().resetShowPage((Integer)v.getTag());
				((ValleZoMain)v.getContext()).history.clear();
			}
		});
	}
	
	public void setActive(boolean active) {
		this._isActive = active;
		
		if(active) {
			this.imageButton.setImageDrawable(this.active);
			this.imageButton.setBackgroundResource(R.drawable.menu_bg_active);
		}
		else {
			this.imageButton.setImageDrawable(this.inactive);
			this.imageButton.setBackgroundResource(R.drawable.menu_bg);
		}
	}
	
	public boolean isActive() {
		return this._isActive;
	}
	
	public int getPageID() {
		return this.pageID;
	}
}

/*
 * Base for the app's screens: PageManager calls the show and hide hooks, and resetOnShow marks the
 * next show as a reset.
 */
package at.vallezo.app;

public abstract class Page {
	protected int index;
	protected boolean reset = false;

	public Page(int index) {
		this.index = index;
	}

	public void resetOnShow() {
		reset = true;
	}

	public abstract void onShowPage();

	public abstract void onHidePage();

	public abstract String getName();

	public boolean handleBack() {
		return false;
	}
}

package at.vallezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.vallezo.app.views.ColumnSpinner;
import at.vallezo.app.views.DateDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the programme pages show, read the way a user sees it (shared by the Jetzt/Station/Suche/Genre tests). */
final class GuidePages {
	private GuidePages() {
	}

	/** The List of the page the flipper shows. */
	static ListView list(ValleZoMain main) {
		return (ListView) main.mainContainer.getCurrentView().findViewById(R.id.List);
	}

	/** The text with this id in every row the list's adapter draws. */
	static List<String> rows(ListView list, int id) {
		List<String> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(((TextView) a.getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	/** Waits until the list holds a new adapter (pages build one per load). */
	static ListView reloaded(ValleZoMain main, ListAdapter old) {
		AppHarness.waitFor("list", () -> list(main).getAdapter() != null && list(main).getAdapter() != old && !list(main).getAdapter().isEmpty());
		return list(main);
	}

	/** Taps row i of the current page's list and waits until the detail shows a title. */
	static String openDetail(ValleZoMain main, int i) {
		ListView l = list(main);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		ListView d = (ListView) main.main.findViewById(R.id.DetailScroll);
		AppHarness.waitFor("detail", () -> main.pageManager.getCurrentPage() == ValleZoMain.DETAIL && d.getAdapter() != null
				&& title(d).length() > 0 && main.main.findViewById(R.id.DetailOverlay).getVisibility() != View.VISIBLE);
		return title(d);
	}

	private static String title(ListView d) {
		View header = ((HeaderViewListAdapter) d.getAdapter()).getView(0, null, d);
		return ((TextView) header.findViewById(R.id.Title)).getText().toString();
	}

	/** Taps the page's Datum button, turns the three columns to these rows and taps OK. */
	static void pickDate(ValleZoMain main, int day, int hour, int station) {
		main.mainContainer.getCurrentView().findViewById(R.id.DatumButton).performClick();
		DateDialog d = (DateDialog) ShadowDialog.getLatestDialog();
		((ColumnSpinner) d.findViewById(R.id.colSpinner1)).setSelection(day);
		((ColumnSpinner) d.findViewById(R.id.colSpinner2)).setSelection(hour);
		((ColumnSpinner) d.findViewById(R.id.colSpinner3)).setSelection(station);
		d.findViewById(R.id.OKButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Hardware back, as the user presses it. */
	static void back(ValleZoMain main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A station's day in data.json (every day is the same): "HH:mm title" per slot. */
	static List<String> day(int station) throws Exception {
		JSONObject d = new JSONObject(new String(Files.readAllBytes(new File("stubs/service/data.json").toPath()), StandardCharsets.UTF_8));
		JSONArray slots = d.getJSONObject("days").getJSONArray(String.valueOf(station));
		List<String> out = new ArrayList<>();
		for (int i = 0; i < slots.length(); i++) {
			String[] e = slots.getString(i).split(" ");
			out.add(e[0] + " " + d.getJSONObject("programmes").getJSONObject(e[1]).getString("t"));
		}
		return out;
	}

	/** The title data.json runs on a station at minute m of the day. */
	static String titleAt(int station, int m) throws Exception {
		String title = null;
		for (String slot : day(station))
			if (Integer.parseInt(slot.substring(0, 2)) * 60 + Integer.parseInt(slot.substring(3, 5)) <= m)
				title = slot.substring(6);
		return title;
	}
}

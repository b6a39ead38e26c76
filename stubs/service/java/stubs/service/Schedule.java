// Part of the programme-service stand-in: reads stubs/service/data.json and lays each station's
// day onto the days around today (yesterday to a week ahead) in the JVM's default time zone.
package stubs.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Schedule {
	static final int DAYS_BEFORE = 1, DAYS_AFTER = 7;

	/** One laid-out broadcast; its id is epoch day * 10000 + station * 100 + slot. */
	static final class Broadcast {
		long id, start, end;
		int station;
		String key, title, sub;
		JSONObject p;
	}

	final Map<Integer, JSONObject> stations = new LinkedHashMap<>();
	final JSONObject programmes, issue;
	private final Map<Integer, JSONArray> days = new LinkedHashMap<>();

	Schedule(File data) throws Exception {
		JSONObject d = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		JSONArray s = d.getJSONArray("stations");
		for (int i = 0; i < s.length(); i++) {
			JSONObject st = s.getJSONObject(i);
			stations.put(st.getInt("id"), st);
			days.put(st.getInt("id"), d.getJSONObject("days").getJSONArray(String.valueOf(st.getInt("id"))));
		}
		programmes = d.getJSONObject("programmes");
		issue = d.getJSONObject("issue");
	}

	static ZoneId zone() {
		return ZoneId.systemDefault();
	}

	static LocalDate date(long ms) {
		return java.time.Instant.ofEpochMilli(ms).atZone(zone()).toLocalDate();
	}

	static long ms(LocalDate d, LocalTime t) {
		return d.atTime(t).atZone(zone()).toInstant().toEpochMilli();
	}

	static boolean inWindow(LocalDate d) {
		LocalDate today = LocalDate.now(zone());
		return !d.isBefore(today.minusDays(DAYS_BEFORE)) && !d.isAfter(today.plusDays(DAYS_AFTER));
	}

	/** One station's day, or an empty list outside the window. */
	List<Broadcast> day(int station, LocalDate d) throws Exception {
		List<Broadcast> out = new ArrayList<>();
		JSONArray slots = days.get(station);
		if (slots == null || !inWindow(d))
			return out;
		for (int i = 0; i < slots.length(); i++) {
			String[] e = slots.getString(i).split(" ");
			Broadcast b = new Broadcast();
			b.id = d.toEpochDay() * 10000 + station * 100 + i;
			b.station = station;
			b.key = e[1];
			b.p = programmes.getJSONObject(e[1]);
			b.title = b.p.getString("t");
			JSONArray subs = b.p.optJSONArray("sH");
			b.sub = subs == null ? b.p.getString("sH") : subs.getString((int) ((d.toEpochDay() + i) % subs.length()));
			b.start = ms(d, LocalTime.parse(e[0]));
			b.end = i + 1 < slots.length() ? ms(d, LocalTime.parse(slots.getString(i + 1).split(" ")[0])) : ms(d.plusDays(1), LocalTime.MIDNIGHT);
			out.add(b);
		}
		return out;
	}

	/** The broadcast with this id, or null. */
	Broadcast byId(long id) throws Exception {
		List<Broadcast> d = day((int) (id / 100 % 100), LocalDate.ofEpochDay(id / 10000));
		int slot = (int) (id % 100);
		return slot < d.size() ? d.get(slot) : null;
	}

	/** The broadcasts of these stations that overlap [from, to), by start, then station order. */
	List<Broadcast> between(Collection<Integer> sIDs, long from, long to) throws Exception {
		List<Broadcast> out = new ArrayList<>();
		for (int s : sIDs)
			for (LocalDate d = date(from).minusDays(1); !d.isAfter(date(to)); d = d.plusDays(1))
				for (Broadcast b : day(s, d))
					if (b.end > from && b.start < to)
						out.add(b);
		List<Integer> order = new ArrayList<>(sIDs);
		out.sort(Comparator.<Broadcast>comparingLong(b -> b.start).thenComparingInt(b -> order.indexOf(b.station)));
		return out;
	}

	/** Every broadcast of the window on all stations. */
	List<Broadcast> all() throws Exception {
		LocalDate today = LocalDate.now(zone());
		return between(stations.keySet(), ms(today.minusDays(DAYS_BEFORE), LocalTime.MIDNIGHT), ms(today.plusDays(DAYS_AFTER + 1), LocalTime.MIDNIGHT));
	}

	Broadcast at(int station, long t) throws Exception {
		for (Broadcast b : day(station, date(t)))
			if (b.start <= t && t < b.end)
				return b;
		return null;
	}
}

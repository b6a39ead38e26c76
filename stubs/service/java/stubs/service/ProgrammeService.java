// Stand-in for the app's programme service (hosts app.programmservice.example, service.example,
// api.service.example, app.tvguide.example; calls /appService.svc/<call>/), for the images its
// answers name and for the ad server's banner (adserver-live.yoc.mobi/adbanner.php). A plain HTTP
// server on a free loopback port that the app reaches as its HTTP proxy (http.proxyHost /
// http.proxyPort), so it routes on the path alone. Answers are computed from stubs/service/data.json;
// users, their stations and their MeinTV live in memory. Survey paths /qsi/ go to SurveyCalls.
package stubs.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.Schedule.Broadcast;

public final class ProgrammeService {
	private static final String IMG = "http://img.service.example/";
	private static final Pattern CALL = Pattern.compile("/appService\\.svc/([^/]+)/?");
	private static final Pattern IMAGE = Pattern.compile("/(logo/(\\d+)/(color|bw|overview)|picture/(\\w+)|cover/\\d+|news/\\d+|banner/(\\d{1,4}))\\.png");
	private static final Pattern QUERY_DATE = Pattern.compile("(\\d\\d)\\.(\\d\\d)\\.(\\d{4}) (\\d\\d):(\\d\\d):(\\d\\d)");
	/** Genre name (fN), search name (fSN); the list's order is the sort (s). */
	private static final String[][] FORMATS = {{"FILME", "FILM"}, {"BLOCKBUSTER", "BLOCKBUSTER"}, {"SERIEN", "SERIE"},
			{"NEUE FOLGEN", "NEU"}, {"DOKUS", "DOKU"}, {"SPORT", "SPORT"}, {"KIDS", "KIDS"}, {"SHOWS", "SHOW"}};

	private final HttpServer server;
	private final Schedule schedule;
	/** Stations and the issue count as changed at the start (whole second, as the app's dates). */
	private final long changed = System.currentTimeMillis() / 1000 * 1000;
	private final Map<Integer, User> users = new HashMap<>();
	private String newVersionUrl;

	/** What the service keeps of one user. */
	private static final class User {
		final Map<Integer, int[]> stations = new HashMap<>(); // sID -> {selected, sort}
		final Set<Long> saved = new HashSet<>(), dropped = new HashSet<>(), reminded = new HashSet<>();
		final Map<String, Long> series = new HashMap<>(); // title -> episodes from this start on

		boolean has(Broadcast b) {
			return saved.contains(b.id) || (series.containsKey(b.title) && b.start >= series.get(b.title) && !dropped.contains(b.id));
		}
	}

	private ProgrammeService() throws Exception {
		schedule = new Schedule(new File("stubs/service/data.json"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "programme-service");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in on a free port of 127.0.0.1. */
	public static ProgrammeService start() {
		try {
			return new ProgrammeService();
		} catch (Exception e) {
			throw new IllegalStateException("programme service stand-in did not start", e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** From now on anythingNew carries this new-version URL (nVUrlAndroid); null for none. */
	public synchronized void setNewVersionUrl(String url) {
		newVersionUrl = url;
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			Matcher call = CALL.matcher(path);
			if (call.matches())
				send(ex, 200, "application/json; charset=utf-8", answer(call.group(1), q).toString().getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/qsi/"))
				send(ex, 200, "application/json; charset=utf-8", SurveyCalls.answer(path.substring(5).replace("/", ""), q).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/adbanner.php") && q.getOrDefault("width", "").matches("\\d{1,4}")) {
				String w = q.get("width");
				send(ex, 200, "text/html; charset=utf-8", ("<a href=\"http://adserver-live.yoc.mobi/click.php?w=" + w + "\"><img src=\"" + IMG + "banner/" + w
						+ ".png\" width=\"" + w + "\" height=\"50\" alt=\"Anzeige\" /></a><br />").getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] png = image(path);
				send(ex, png == null ? 404 : 200, png == null ? "text/plain" : "image/png", png == null ? new byte[0] : png);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", new byte[0]);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// ---- the calls ----

	private synchronized JSONObject answer(String call, Map<String, String> q) {
		try {
			JSONObject a = new JSONObject().put("iE", false);
			long now = System.currentTimeMillis();
			LocalDate today = LocalDate.now(Schedule.zone());
			long weekEnd = Schedule.ms(today.plusDays(7), LocalTime.MIDNIGHT);
			switch (call) {
			case "insertUser":
				need(q, "dT");
				int id = users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1;
				users.put(id, new User());
				return a.put("uID", id);
			case "anythingNew": {
				User u = user(q);
				JSONArray s = new JSONArray();
				if (date(need(q, "lSU"), Long.MIN_VALUE) < changed)
					for (JSONObject st : schedule.stations.values()) {
						int sID = st.getInt("id");
						int[] c = choice(u, sID);
						String logo = IMG + "logo/" + sID + "/";
						s.put(new JSONObject().put("sID", sID).put("sSN", st.getString("name")).put("lU", logo + "color.png")
								.put("lBWU", logo + "bw.png").put("lOU", logo + "overview.png").put("o", c[0] == 1).put("s", c[1]));
					}
				a.put("s", s).put("n", reminders(u, now));
				List<Broadcast> top = highlights(u, today);
				top.sort(Comparator.<Broadcast>comparingInt(b -> -b.p.optInt("oS")).thenComparingLong(b -> b.start));
				a.put("t", top.isEmpty() ? "" : top.get(0).title);
				boolean issue = date(need(q, "lIU"), Long.MIN_VALUE) < changed;
				a.put("iN", issue ? schedule.issue.getInt("iN") : 0).put("pU", IMG + "cover/" + schedule.issue.getInt("iN") + ".png");
				if (newVersionUrl != null)
					a.put("nVUrlAndroid", newVersionUrl);
				return a;
			}
			case "getHighlights": {
				User u = user(q);
				return a.put("b", list(highlights(u, today), u, now));
			}
			case "getProgramForTime": {
				User u = user(q);
				long t = date(need(q, "sD"), now);
				JSONArray b = new JSONArray();
				for (int sID : stations(u)) {
					Broadcast x = schedule.at(sID, t);
					if (x != null)
						b.put(json(x, u, t));
				}
				return a.put("b", b);
			}
			case "getProgramForStation": {
				int sID = Integer.parseInt(need(q, "sID"));
				if (!schedule.stations.containsKey(sID))
					throw new IllegalArgumentException("unknown station " + sID);
				return a.put("b", list(schedule.day(sID, Schedule.date(date(need(q, "sD"), now))), null, now));
			}
			case "getOverview": {
				User u = user(q);
				long t = date(need(q, "sD"), now);
				JSONArray s = new JSONArray();
				for (int sID : stations(u))
					s.put(new JSONObject().put("sID", sID).put("b", list(schedule.between(List.of(sID), t, t + 12 * 3600000L), u, now)));
				return a.put("s", s);
			}
			case "getSearch": {
				User u = user(q);
				String text = need(q, "s").toLowerCase(Locale.GERMAN);
				List<Broadcast> found = new ArrayList<>();
				for (Broadcast b : schedule.between(stations(u), now, weekEnd))
					if (b.title.toLowerCase(Locale.GERMAN).contains(text))
						found.add(b);
				return a.put("b", list(found, u, now));
			}
			case "getDetail": {
				User u = user(q);
				Broadcast x = schedule.byId(Long.parseLong(need(q, "bID")));
				if (x == null)
					throw new IllegalArgumentException("unknown broadcast");
				List<Broadcast> other = new ArrayList<>();
				for (Broadcast b : schedule.between(stations(u), now, Schedule.ms(today.plusDays(Schedule.DAYS_AFTER + 1), LocalTime.MIDNIGHT)))
					if (b.title.equals(x.title) && b.id != x.id)
						other.add(b);
				return json(x, u, now).put("iE", false).put("b", list(other, u, now));
			}
			case "getFormatCount": {
				User u = user(q);
				List<Broadcast> coming = schedule.between(stations(u), now, weekEnd);
				JSONArray f = new JSONArray();
				for (int i = 0; i < FORMATS.length; i++)
					f.put(new JSONObject().put("fN", FORMATS[i][0]).put("fSN", FORMATS[i][1]).put("fC", of(coming, FORMATS[i][1]).size()).put("s", i + 1));
				return a.put("f", f);
			}
			case "getSearchFormat": {
				User u = user(q);
				String f = need(q, "f");
				if (!List.of("FILM", "BLOCKBUSTER", "SERIE", "NEU", "DOKU", "SPORT", "KIDS", "SHOW").contains(f))
					throw new IllegalArgumentException("unknown format " + f);
				return a.put("b", list(of(schedule.between(stations(u), now, weekEnd), f), u, now));
			}
			case "getSeries": {
				User u = user(q);
				JSONArray b = new JSONArray();
				for (Broadcast x : of(schedule.between(stations(u), now, weekEnd), "SERIE"))
					b.put(json(x, u, now).put("nE", x.p.optBoolean("new")));
				return a.put("b", b);
			}
			case "getBlockbuster": {
				User u = user(q);
				JSONArray b = new JSONArray();
				for (Broadcast x : of(schedule.between(stations(u), now, weekEnd), "BLOCKBUSTER")) {
					JSONObject bb = x.p.getJSONObject("bb");
					b.put(json(x, u, now).put("n", bb.getString("n")).put("a", bb.getString("a")).put("p", bb.getBoolean("p")));
				}
				return a.put("b", b);
			}
			case "getMyTV": {
				User u = user(q);
				List<Broadcast> mine = new ArrayList<>();
				for (Broadcast b : schedule.all())
					if (b.end > now && u.has(b))
						mine.add(b);
				return a.put("b", list(mine, u, now));
			}
			case "getMyTVTop": {
				List<Broadcast> day = new ArrayList<>();
				for (Broadcast b : schedule.between(schedule.stations.keySet(), Schedule.ms(today, LocalTime.MIDNIGHT), Schedule.ms(today.plusDays(1), LocalTime.MIDNIGHT)))
					if (b.start >= Schedule.ms(today, LocalTime.MIDNIGHT) && savers(b) > 0)
						day.add(b);
				day.sort(Comparator.<Broadcast>comparingInt(b -> -savers(b)).thenComparingLong(b -> b.start));
				return a.put("b", list(day.subList(0, Math.min(10, day.size())), null, now));
			}
			case "insertInMyTV":
			case "deleteFromMyTV": {
				User u = user(q);
				Broadcast x = schedule.byId(Long.parseLong(need(q, "bID")));
				if (x == null)
					throw new IllegalArgumentException("unknown broadcast");
				boolean all = "1".equals(need(q, "aS"));
				if (call.equals("insertInMyTV")) {
					u.saved.add(x.id);
					u.dropped.remove(x.id);
					if (all)
						u.series.merge(x.title, x.start, Math::min);
				} else {
					u.saved.remove(x.id);
					u.dropped.add(x.id);
					if (all) {
						u.series.remove(x.title);
						for (Broadcast b : schedule.all())
							if (b.title.equals(x.title))
								u.saved.remove(b.id);
					}
				}
				return a.put("n", reminders(u, now));
			}
			case "setUserStations": {
				User u = user(q);
				Map<Integer, int[]> chosen = new LinkedHashMap<>();
				for (String e : need(q, "uS").split(";")) {
					if (e.isEmpty())
						continue;
					String[] v = e.split(",");
					int sID = Integer.parseInt(v[0]);
					if (v.length != 3 || !schedule.stations.containsKey(sID))
						throw new IllegalArgumentException("bad entry " + e);
					chosen.put(sID, new int[] {Integer.parseInt(v[1]) == 1 ? 1 : 0, Integer.parseInt(v[2])});
				}
				u.stations.putAll(chosen);
				return a;
			}
			case "getNews": {
				user(q);
				JSONArray n = new JSONArray(), news = schedule.issue.getJSONArray("news");
				int iN = schedule.issue.getInt("iN");
				for (int i = 0; i < news.length(); i++) {
					JSONObject o = news.getJSONObject(i);
					n.put(new JSONObject().put("nID", iN * 100 + i + 1).put("iN", iN).put("pU", IMG + "news/" + (iN * 100 + i + 1) + ".png")
							.put("h", o.getString("h")).put("sH1", o.getString("sH1")).put("sH2", o.getString("sH2")).put("t", o.getString("t")).put("s", i + 1));
				}
				return a.put("n", n);
			}
			default:
				throw new IllegalArgumentException("unknown call " + call);
			}
		} catch (Exception e) {
			try {
				return new JSONObject().put("iE", true).put("eM", String.valueOf(e.getMessage()));
			} catch (Exception impossible) {
				throw new IllegalStateException(impossible);
			}
		}
	}

	private static String need(Map<String, String> q, String key) {
		String v = q.get(key);
		if (v == null)
			throw new IllegalArgumentException("missing " + key);
		return v;
	}

	/** The user of uID; a numeric id the service has not seen (e.g. after a restart) starts afresh. */
	private User user(Map<String, String> q) {
		return users.computeIfAbsent(Integer.parseInt(need(q, "uID")), k -> new User());
	}

	/** {selected, sort} of a station for this user: all selected in the data's order by default. */
	private int[] choice(User u, int sID) {
		int[] c = u.stations.get(sID);
		return c != null ? c : new int[] {1, new ArrayList<>(schedule.stations.keySet()).indexOf(sID)};
	}

	/** The user's selected stations in the user's order. */
	private List<Integer> stations(User u) {
		List<Integer> out = new ArrayList<>();
		for (int sID : schedule.stations.keySet())
			if (choice(u, sID)[0] == 1)
				out.add(sID);
		out.sort(Comparator.comparingInt(s -> choice(u, s)[1]));
		return out;
	}

	/** Query date dd.MM.yyyy kk:mm:ss (hour 24 = 0 of that day) in ms; NULL gives the fallback. */
	private static long date(String s, long fallback) {
		if (s.equals("NULL"))
			return fallback;
		Matcher m = QUERY_DATE.matcher(s);
		if (!m.matches())
			throw new IllegalArgumentException("bad date " + s);
		int h = Integer.parseInt(m.group(4));
		return LocalDateTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)), h == 24 ? 0 : h,
				Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6))).atZone(Schedule.zone()).toInstant().toEpochMilli();
	}

	/** Answer date /Date(ms+hhmm)/ with the zone's offset at that time. */
	private static String apiDate(long ms) {
		int off = Schedule.zone().getRules().getOffset(Instant.ofEpochMilli(ms)).getTotalSeconds() / 60;
		return String.format("/Date(%d%s%02d%02d)/", ms, off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60);
	}

	private static List<Broadcast> of(List<Broadcast> bs, String fSN) {
		List<Broadcast> out = new ArrayList<>();
		for (Broadcast b : bs) {
			String c = b.p.optString("c");
			if (fSN.equals("BLOCKBUSTER") ? b.p.has("bb") : fSN.equals("NEU") ? c.equals("SERIE") && b.p.optBoolean("new") : c.equals(fSN))
				out.add(b);
		}
		return out;
	}

	/** The day's highlights (score 8 and up) on the user's stations. */
	private List<Broadcast> highlights(User u, LocalDate day) throws Exception {
		List<Broadcast> out = new ArrayList<>();
		long from = Schedule.ms(day, LocalTime.MIDNIGHT);
		for (Broadcast b : schedule.between(stations(u), from, Schedule.ms(day.plusDays(1), LocalTime.MIDNIGHT)))
			if (b.start >= from && b.p.getInt("oS") >= 8)
				out.add(b);
		return out;
	}

	private int savers(Broadcast b) {
		int n = 0;
		for (User u : users.values())
			if (u.has(b))
				n++;
		return n;
	}

	/** Reminder changes not yet told to the user: set (a 1) for coming saved ones, drop (a 0). */
	private JSONArray reminders(User u, long now) throws Exception {
		JSONArray n = new JSONArray();
		Set<Long> want = new HashSet<>();
		for (Broadcast b : schedule.all())
			if (b.start > now && u.has(b)) {
				want.add(b.id);
				if (u.reminded.add(b.id))
					n.put(reminder(1, b));
			}
		for (Long id : new ArrayList<>(u.reminded))
			if (!want.contains(id)) {
				u.reminded.remove(id);
				Broadcast b = schedule.byId(id);
				if (b != null && b.start > now)
					n.put(reminder(0, b));
			}
		return n;
	}

	private JSONObject reminder(int a, Broadcast b) throws Exception {
		return new JSONObject().put("a", a).put("bID", b.id).put("bT", schedule.stations.get(b.station).getString("name") + " - " + b.title).put("sD", apiDate(b.start));
	}

	private JSONArray list(List<Broadcast> bs, User u, long ref) throws Exception {
		JSONArray out = new JSONArray();
		for (Broadcast b : bs)
			out.put(json(b, u, ref));
		return out;
	}

	/** Every key BroadcastItem reads; tL is the share elapsed at ref, in percent. */
	private JSONObject json(Broadcast b, User u, long ref) throws Exception {
		long now = System.currentTimeMillis();
		JSONObject p = b.p;
		int saves = savers(b);
		String note = p.optBoolean("new") ? "Neue Folge" : p.has("bb") && p.getJSONObject("bb").getBoolean("p") ? "Premiere" : p.getInt("oS") >= 8 ? "Tipp" : "";
		return new JSONObject().put("bID", b.id).put("sD", apiDate(b.start)).put("sID", b.station).put("t", b.title).put("sH", b.sub)
				.put("f", p.getString("c")).put("nT", note).put("iL", p.getString("iL"))
				.put("tL", (int) Math.max(0, Math.min(100, (ref - b.start) * 100 / (b.end - b.start)))).put("d", (int) ((b.end - b.start) / 60000))
				.put("cW", saves).put("wC", saves).put("fbIDs", "").put("rN", b.start <= now && now < b.end).put("hD", !p.getString("dT").isEmpty())
				.put("mT", u != null && u.has(b)).put("r", u != null && u.reminded.contains(b.id)).put("pU", IMG + "picture/" + b.key + ".png")
				.put("dT", p.getString("dT")).put("iT", p.getString("iT")).put("oS", p.getInt("oS"));
	}

	// ---- images: small solid PNGs ----

	private byte[] image(String path) throws Exception {
		Matcher m = IMAGE.matcher(path);
		if (!m.matches())
			return null;
		Color c;
		int w = 160, h = 90;
		if (m.group(2) != null) {
			JSONObject st = schedule.stations.get(Integer.parseInt(m.group(2)));
			if (st == null)
				return null;
			c = Color.decode(st.getString("color"));
			if (m.group(3).equals("bw")) {
				int g = (c.getRed() * 30 + c.getGreen() * 59 + c.getBlue() * 11) / 100;
				c = new Color(g, g, g);
			} else if (m.group(3).equals("overview")) {
				c = c.brighter();
				w = 80;
				h = 80;
			} else
				h = 60;
		} else if (m.group(4) != null) {
			if (!schedule.programmes.has(m.group(4)))
				return null;
			c = Color.getHSBColor((m.group(4).hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		} else if (path.startsWith("/cover/")) {
			c = Color.decode(schedule.issue.getString("color"));
			w = 150;
			h = 200;
		} else if (m.group(5) != null) {
			c = Color.LIGHT_GRAY;
			w = Math.max(1, Integer.parseInt(m.group(5)));
			h = 50;
		} else
			c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.4f, 0.9f);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}

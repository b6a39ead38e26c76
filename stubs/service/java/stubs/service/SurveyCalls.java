// Part of the programme-service stand-in: answers the survey client's calls (the QSIClient
// stand-in asks http://survey.service.example/qsi/<call>/?...). It knows the registered apps and
// their running samples, and keeps each device's next check in memory.
package stubs.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyCalls {
	/** How long (30 days, in seconds) an invited device is not asked again. */
	private static final long INTERVAL_SECONDS = 30L * 24 * 60 * 60;

	/** Registered apps by app id: app name, site, product name. */
	private static final Map<String, String[]> APPS = new HashMap<String, String[]>();
	/** Samples by app id: sample id, role, survey URL. Every device of such an app is in the sample. */
	private static final Map<String, String[]> SAMPLES = new HashMap<String, String[]>();

	static {
		APPS.put("vallezo", new String[] { "ValleZo", "vallezo", "ValleZo TV-Programm" });
		APPS.put("vallezomag", new String[] { "ValleZoMag", "vallezo", "ValleZo Magazin" });
		SAMPLES.put("vallezo", new String[] { "vz-1", "panel", "http://survey.service.example/survey/vz-1" });
	}

	/** Next check (seconds since the epoch) by app id + "/" + device id. */
	private static final Map<String, Long> NEXT_CHECKS = new ConcurrentHashMap<String, Long>();

	public static String answer(String call, Map<String, String> query) {
		try {
			String appId = query.get("app");
			String[] app = appId == null ? null : APPS.get(appId);
			if (app == null)
				return error("unknown app " + appId);

			if ("getAppInfo".equals(call)) {
				JSONObject json = new JSONObject();
				json.put("an", app[0]);
				json.put("site", app[1]);
				json.put("pn", app[2]);
				return json.toString();
			}

			String deviceId = query.get("did");
			if (deviceId == null || deviceId.length() == 0)
				return error("no device id");
			String key = appId + "/" + deviceId;
			long now = System.currentTimeMillis() / 1000;

			if ("getNextCheck".equals(call)) {
				Long nextCheck = NEXT_CHECKS.get(key);
				String[] sample = SAMPLES.get(appId);
				String payload = "";
				if (sample != null) {
					JSONObject json = new JSONObject();
					json.put("ts", String.valueOf(now));
					json.put("role", sample[1]);
					json.put("sid", sample[0]);
					json.put("nc", now + INTERVAL_SECONDS);
					json.put("url", sample[2]);
					payload = json.toString();
				}
				JSONObject json = new JSONObject();
				json.put("payload", payload);
				json.put("delta", nextCheck == null ? 0 : nextCheck - now);
				return json.toString();
			}

			if ("setNextCheck".equals(call)) {
				NEXT_CHECKS.put(key, Long.parseLong(query.get("nc")));
				return "{}";
			}

			return error("unknown call " + call);
		} catch (JSONException e) {
			return error(e.getMessage());
		} catch (NumberFormatException e) {
			return error("bad next check " + query.get("nc"));
		}
	}

	private static String error(String message) {
		return "{\"error\":" + JSONObject.quote(message) + "}";
	}
}

// Stands for the monitor part of the vendor's cloud API: monitor records, the check results posted to it, and the up/down events it derives from them.
package net.garnelia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the monitors in memory with their responses; an event is a run of responses with the same
 * success, so each posted response either extends the monitor's open event or closes it and opens
 * the next. VendorApiServer hands it the paths under /monitor and /monitorresponse with the caller's
 * account. Times are epoch milliseconds, as the app reads them.
 */
public class MonitorApi {
	/** What to answer: a status and, for 200, a JSON body; else an error message. */
	public static class Reply {
		public final int status;
		public final JsonElement body;
		public final String message;

		Reply(int status, JsonElement body, String message) {
			this.status = status;
			this.body = body;
			this.message = message;
		}
	}

	public final JsonArray monitors = new JsonArray();
	/** Responses and events of each monitor id, oldest first. */
	public final Map<String, List<JsonObject>> responses = new LinkedHashMap<>();
	public final Map<String, List<JsonObject>> events = new LinkedHashMap<>();

	public static boolean handles(String path) {
		return path.equals("/monitor") || path.equals("/monitor2") || path.startsWith("/monitor/") || path.equals("/monitorresponse");
	}

	public synchronized Reply handle(String method, String path, Map<String, String> query, String body, JsonObject account) {
		int loginId = account.get("loginId").getAsInt();
		boolean admin = account.get("role").getAsInt() == 1;
		switch (method + " " + path) {
			case "GET /monitor2": {
				JsonArray visible = new JsonArray();
				for (JsonElement e : monitors)
					if (visible(e.getAsJsonObject(), loginId)) visible.add(e);
				return ok(visible);
			}
			case "POST /monitor": {
				JsonElement sent = JsonParser.parseString(body);
				List<JsonElement> list = new ArrayList<>();
				if (sent.isJsonArray()) sent.getAsJsonArray().forEach(list::add);
				else list.add(sent);
				JsonArray saved = new JsonArray();
				for (JsonElement e : list) {
					JsonObject existing = find(str(e.getAsJsonObject(), "monitorId"));
					if (existing != null && !mayChange(existing, loginId, admin))
						return new Reply(403, null, "Only the owner or an administrator may change this monitor.");
				}
				for (JsonElement e : list) saved.add(save(e.getAsJsonObject(), loginId));
				return ok(sent.isJsonArray() ? saved : saved.get(0));
			}
			case "DELETE /monitor": {
				JsonObject monitor = find(query.get("monitorid"));
				String login = query.get("login");
				if (monitor == null || !visible(monitor, loginId) || (login != null && !login.equals(str(monitor, "loginId"))))
					return new Reply(404, null, "No monitor " + query.get("monitorid"));
				if (!mayChange(monitor, loginId, admin))
					return new Reply(403, null, "Only the owner or an administrator may delete this monitor.");
				monitors.remove(monitor);
				responses.remove(str(monitor, "monitorId"));
				events.remove(str(monitor, "monitorId"));
				return ok(new JsonObject());
			}
			case "POST /monitorresponse": {
				JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
				JsonObject monitor = find(str(sent.getAsJsonObject("monitor"), "monitorId"));
				if (monitor == null || !visible(monitor, loginId))
					return new Reply(404, null, "No such monitor");
				record(monitor, sent.getAsJsonObject("monitorResponse"), System.currentTimeMillis());
				return ok(new JsonObject());
			}
			case "GET /monitor/response":
			case "GET /monitor/event": {
				JsonObject monitor = find(query.get("monitorid"));
				if (monitor == null || !visible(monitor, loginId))
					return new Reply(404, null, "No monitor " + query.get("monitorid"));
				String id = str(monitor, "monitorId");
				return ok(path.endsWith("response") ? responses(id, query) : events(id, query));
			}
		}
		return new Reply(404, null, "No HTTP resource was found that matches the request URI " + path);
	}

	/** Adds a check result taken at the given time and moves the monitor's events on. */
	public synchronized void record(JsonObject monitor, JsonObject result, long date) {
		String id = str(monitor, "monitorId");
		JsonObject response = result.deepCopy();
		response.addProperty("date", date);
		if (!response.has("success")) response.addProperty("success", false);
		responses.computeIfAbsent(id, k -> new ArrayList<>()).add(response);

		boolean success = response.get("success").getAsBoolean();
		List<JsonObject> list = events.computeIfAbsent(id, k -> new ArrayList<>());
		JsonObject open = list.isEmpty() ? null : list.get(list.size() - 1);
		if (open == null || open.get("success").getAsBoolean() != success) {
			if (open != null) open.addProperty("endDate", date);
			open = new JsonObject();
			open.addProperty("startDate", date);
			open.addProperty("success", success);
			list.add(open);
		}
		monitor.add("lastEvent", open.deepCopy());
	}

	public synchronized JsonObject find(String monitorId) {
		if (monitorId == null) return null;
		for (JsonElement e : monitors)
			if (monitorId.equals(str(e.getAsJsonObject(), "monitorId"))) return e.getAsJsonObject();
		return null;
	}

	//----------------------------------------------------------------------------------------------

	private JsonObject save(JsonObject sent, int loginId) {
		JsonObject monitor = sent.deepCopy();
		JsonObject existing = find(str(monitor, "monitorId"));
		long now = System.currentTimeMillis();
		if (str(monitor, "monitorId") == null) monitor.addProperty("monitorId", UUID.randomUUID().toString());
		monitor.remove("lastEvent");
		if (existing != null) {
			monitor.add("loginId", existing.get("loginId"));
			monitor.add("createdDate", existing.get("createdDate"));
			if (existing.has("lastEvent")) monitor.add("lastEvent", existing.get("lastEvent"));
			monitors.set(monitors.asList().indexOf(existing), monitor);
		} else {
			monitor.addProperty("loginId", loginId);
			monitor.addProperty("createdDate", now);
			monitors.add(monitor);
		}
		monitor.addProperty("modifiedDate", now);
		return monitor;
	}

	private static boolean visible(JsonObject monitor, int loginId) {
		return owner(monitor) == loginId || (monitor.has("shared") && !monitor.get("shared").isJsonNull() && monitor.get("shared").getAsBoolean());
	}

	private static boolean mayChange(JsonObject monitor, int loginId, boolean admin) {
		return admin || owner(monitor) == loginId;
	}

	private static int owner(JsonObject monitor) {
		return monitor.has("loginId") ? monitor.get("loginId").getAsInt() : -1;
	}

	/**
	 * Responses from startDate to endDate (both optional). With period (minutes) they are summed
	 * into one row per period: date, min, max, sum, items, success (all of them succeeded). With
	 * forward=false the newest come first; limit keeps the first ones.
	 */
	private static JsonArray responses(List<JsonObject> all, Map<String, String> query) {
		long start = number(query, "startDate", Long.MIN_VALUE), end = number(query, "endDate", Long.MAX_VALUE);
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject r : all) {
			long date = r.get("date").getAsLong();
			if (date >= start && date <= end) rows.add(r);
		}
		long period = number(query, "period", 0) * 60000;
		if (period > 0) {
			Map<Long, JsonObject> buckets = new LinkedHashMap<>();
			for (JsonObject r : rows) {
				long bucket = r.get("date").getAsLong() / period * period;
				JsonObject sum = buckets.get(bucket);
				if (sum == null) {
					sum = new JsonObject();
					sum.addProperty("date", bucket);
					sum.addProperty("items", 0);
					sum.addProperty("success", true);
					buckets.put(bucket, sum);
				}
				if (!r.get("success").getAsBoolean()) sum.addProperty("success", false);
				if (!r.has("responseTime") || r.get("responseTime").isJsonNull()) continue;
				double value = r.get("responseTime").getAsDouble();
				sum.addProperty("min", sum.has("min") ? Math.min(sum.get("min").getAsDouble(), value) : value);
				sum.addProperty("max", sum.has("max") ? Math.max(sum.get("max").getAsDouble(), value) : value);
				sum.addProperty("sum", (sum.has("sum") ? sum.get("sum").getAsDouble() : 0) + value);
				sum.addProperty("items", sum.get("items").getAsInt() + 1);
			}
			rows = new ArrayList<>(buckets.values());
		}
		return page(rows, query);
	}

	private JsonArray responses(String id, Map<String, String> query) {
		return responses(responses.getOrDefault(id, new ArrayList<>()), query);
	}

	/**
	 * Events that overlap rangeStart..rangeEnd, or the one starting at eventStartDate, newest first;
	 * limit keeps the newest ones.
	 */
	private JsonArray events(String id, Map<String, String> query) {
		long start = number(query, "rangeStart", Long.MIN_VALUE), end = number(query, "rangeEnd", Long.MAX_VALUE);
		String exact = query.get("eventStartDate");
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject e : events.getOrDefault(id, new ArrayList<>())) {
			long from = e.get("startDate").getAsLong();
			long to = e.has("endDate") ? e.get("endDate").getAsLong() : Long.MAX_VALUE;
			if (exact != null ? from == Long.parseLong(exact) : (from <= end && to >= start)) rows.add(e);
		}
		Map<String, String> newestFirst = new LinkedHashMap<>(query);
		newestFirst.put("forward", "false");
		return page(rows, newestFirst);
	}

	private static JsonArray page(List<JsonObject> rows, Map<String, String> query) {
		List<JsonObject> ordered = new ArrayList<>(rows);
		if ("false".equals(query.get("forward"))) java.util.Collections.reverse(ordered);
		int limit = (int) number(query, "limit", Integer.MAX_VALUE);
		JsonArray result = new JsonArray();
		for (int i = 0; i < ordered.size() && i < limit; i++) result.add(ordered.get(i).deepCopy());
		return result;
	}

	private static long number(Map<String, String> query, String key, long fallback) {
		String value = query.get(key);
		return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
	}

	private static String str(JsonObject object, String key) {
		return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
	}

	private static Reply ok(JsonElement body) {
		return new Reply(200, body, null);
	}
}

/*
 * Turns server JSON into validated nudge records and writes them back out. parse checks kind, path
 * prefix and token shape and rejects anything malformed by returning null. The two plan methods
 * gather nudges, daily questions and an optional stock-count reminder. In plan, a single bad entry
 * fails the whole plan. json writes the same keys parse reads, so a stored nudge can be parsed
 * back.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Times (at, startedAt, usedAt) are epoch milliseconds; startedAt, usedAt, pack and day are null
 * when the JSON held null or omitted them.
 */
record HealthNudge(String id, String kind, long at, String path, String token, String name, int amount, int goal,
		int bottle, Long startedAt, String remedy, Long usedAt, String episode, List<Remedy> remedies, double stock,
		Double pack, int color, List<Container> containers, Integer day, String question) {
	/**
	 * Only these kinds pass parse; any other kind makes it return null.
	 */
	private static final java.util.Set<String> KINDS = java.util.Set.of("water", "coffee", "episode", "remedy", "stock",
			"episode_daily", "stock_count");

	record Remedy(String uuid, String name) {
	}

	record Container(String name, int sizeMl, String icon) {
	}

	/**
	 * Returns null for null input, an unknown kind, or a path outside the four allowed prefixes.
	 * It also returns null for a token that is not exactly 64 lowercase hex characters (an
	 * uppercase digit fails). Any missing or ill-typed required field is caught and becomes null
	 * too.
	 */
	static HealthNudge parse(JSONObject o) {
		if (o == null)
			return null;
		try {
			var kind = o.getString("kind");
			var path = o.getString("path");
			var token = o.getString("token");
			if (!KINDS.contains(kind) || !(path.startsWith("/health/") || path.startsWith("/symptoms/")
							|| path.startsWith("/medicine/") || path.startsWith("/water/"))
					|| !token.matches("[a-f0-9]{64}"))
				return null;
			var remedies = new java.util.ArrayList<Remedy>();
			var r = o.optJSONArray("remedies");
			if (r != null)
				for (var i = 0; i < Math.min(3, r.length()); i++) {
					var entry = r.getJSONObject(i);
					remedies.add(new Remedy(entry.getString("uuid"), entry.getString("name")));
				}
			var containers = new java.util.ArrayList<Container>();
			var rawContainers = o.optJSONArray("containers");
			if (rawContainers != null)
				for (var i = 0; i < Math.min(4, rawContainers.length()); i++) {
					var entry = rawContainers.getJSONObject(i);
					containers.add(new Container(entry.getString("name"), entry.getInt("size_ml"),
							entry.getString("icon")));
				}
			// id, at, name, amount, goal and bottle are required. remedy_name and episode_uuid
			// default to "", stock and color to 0, and question to "How bad today?".
			return new HealthNudge(o.getString("id"), kind, Instant.parse(o.getString("at")).toEpochMilli(), path, token,
					o.getString("name"), o.getInt("amount"), o.getInt("goal"), o.getInt("bottle"), instant(o, "started_at"),
					o.optString("remedy_name", ""), instant(o, "used_at"), o.optString("episode_uuid", ""),
					List.copyOf(remedies), o.optDouble("stock", 0), o.isNull("pack_size") ? null : o.getDouble("pack_size"),
					o.optInt("color", 0), List.copyOf(containers), o.isNull("day") ? null : o.getInt("day"),
					o.optString("question", "How bad today?"));
		} catch (Exception e) {
			return null;
		}
	}

	private static Long instant(JSONObject o, String key) throws Exception {
		// isNull is true both for JSON null and for an absent key, so either gives null rather
		// than throwing.
		return o.isNull(key) ? null : Instant.parse(o.getString(key)).toEpochMilli();
	}

	/**
	 * All-or-nothing: a null array or any unparsable entry throws, so callers never get a partial
	 * plan.
	 */
	static List<HealthNudge> plan(JSONArray a) {
		if (a == null)
			throw new IllegalArgumentException("Missing nudge plan");
		var out = new java.util.ArrayList<HealthNudge>();
		for (var i = 0; i < a.length(); i++) {
			var n = parse(a.optJSONObject(i));
			if (n == null)
				throw new IllegalArgumentException("Invalid nudge plan");
			out.add(n);
		}
		return out;
	}

	static List<HealthNudge> plan(JSONObject o) {
		// "nudges" must be present, since a null array throws. "daily_questions" may be absent,
		// and "stock_count" may be null or absent, but a present invalid stock_count throws.
		var all = new java.util.ArrayList<HealthNudge>(plan(o.optJSONArray("nudges")));
		all.addAll(plan(o.optJSONArray("daily_questions") == null ? new JSONArray() : o.optJSONArray("daily_questions")));
		if (!o.isNull("stock_count")) {
			var stock = parse(o.optJSONObject("stock_count"));
			if (stock == null)
				throw new IllegalArgumentException("Invalid stock-count reminder");
			all.add(stock);
		}
		// Returned list is unmodifiable.
		return List.copyOf(all);
	}

	/**
	 * Null fields are written as JSON null so parse restores them as null. Any JSON error, such as
	 * a non-finite stock value, surfaces as IllegalArgumentException.
	 */
	JSONObject json() {
		try {
			var remedies = new JSONArray();
			for (var r : this.remedies)
				remedies.put(new JSONObject().put("uuid", r.uuid()).put("name", r.name()));
			var containers = new JSONArray();
			for (var container : this.containers)
				containers.put(new JSONObject().put("name", container.name()).put("size_ml", container.sizeMl()).put("icon", container.icon()));
			return new JSONObject().put("id", id).put("kind", kind)
					.put("at", Instant.ofEpochMilli(at).toString())
					.put("path", path).put("token", token).put("name", name)
					.put("amount", amount).put("goal", goal).put("bottle", bottle)
					.put("started_at", startedAt == null ? JSONObject.NULL
							: Instant.ofEpochMilli(startedAt).toString())
					.put("remedy_name", remedy)
					.put("used_at", usedAt == null ? JSONObject.NULL
							: Instant.ofEpochMilli(usedAt).toString())
					.put("episode_uuid", episode).put("remedies", remedies).put("stock", stock)
					.put("pack_size", pack == null ? JSONObject.NULL : pack)
					.put("color", color).put("containers", containers)
					.put("day", day == null ? JSONObject.NULL : day)
					.put("question", question);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}

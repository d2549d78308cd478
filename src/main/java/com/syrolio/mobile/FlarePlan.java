/*
 * Turns a JSON payload of treatment reminders and flare checks into immutable alert records,
 * builds each alert's notification title, body and done label, and moves delivery times out of
 * quiet hours. parse sends every entry through alert, which rejects a malformed one with
 * IllegalArgumentException; a malformed flare widget rejects the whole payload. The root and each
 * alert's raw JSON object are kept beside the parsed fields. allowed takes a parsed alert, a
 * candidate time and a zone, and returns the time to use or null.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * widgets stays raw JSON once every entry has passed validation.
 */
record FlarePlan(JSONObject source, List<Alert> alerts, JSONArray widgets) {
    record Item(String uuid, String name, String time, String why, boolean done) {}

    /**
     * at holds epoch milliseconds; quietFrom and quietTo are strings already known to parse as
     * LocalTime.
     */
    record Alert(
            JSONObject source,
            String id,
            String kind,
            String symptom,
            String name,
            long at,
            String token,
            String path,
            String level,
            boolean vibrate,
            boolean again,
            String quietFrom,
            String quietTo,
            List<Item> items,
            List<String> places,
            String why) {
        boolean check() {
            return kind.equals("flare_check");
        }

        String title(ZoneId zone) {
            if (check()) {
                // For places ["Hands", "Feet"] this gives "Still flaring on your hands and feet?".
                return places.isEmpty() ? "Still flaring?" : "Still flaring on your " + String.join(" and ", places).toLowerCase(Locale.ROOT) + "?";
            }
            if (items.size() == 1) return items.get(0).name();
            // A treatment at 14:30 local time with three items is titled "Afternoon: 3
            // treatments".
            var hour = Instant.ofEpochMilli(at).atZone(zone).getHour();
            var part = hour < 12 ? "Morning" : hour < 18 ? "Afternoon" : "Evening";
            return part + ": " + items.size() + " treatments";
        }

        String doneLabel() {
            // Zero or one item falls through to "Done".
            return items.size() == 2 ? "Both done" : items.size() > 2 ? "All done" : "Done";
        }

        String text() {
            if (check()) return why;
            var place = String.join(" and ", places);
            if (items.size() == 1) {
                // A single item shows the alert's why, not the item's own.
                return (place.isEmpty() ? "" : place + " · ") + why;
            }
            return (place.isEmpty() ? "" : place + "\n") + String.join("\n", items.stream().map(item -> item.name() + " · " + item.why()).toList());
        }
    }

    static FlarePlan parse(JSONObject root) {
        var alerts = new ArrayList<Alert>();
        // Treatments come before flare checks in the list, and an absent array is skipped.
        for (var name : List.of("treatments", "flare_checks")) {
            var array = root.optJSONArray(name);
            if (array == null) continue;
            for (var i = 0; i < array.length(); i++) {
                alerts.add(alert(array.optJSONObject(i)));
            }
        }
        var widgets = root.optJSONArray("flare_widgets");
        // An absent widgets array becomes empty, so the plan never holds null widgets.
        if (widgets == null) widgets = new JSONArray();
        for (var i = 0; i < widgets.length(); i++) {
            var widget = widgets.optJSONObject(i);
            if (widget == null || widget.optString("symptom_uuid").isEmpty()
                    || widget.optString("name").isEmpty()
                    || widget.optJSONArray("flares") == null
                    || widget.optJSONArray("treatments") == null) {
                throw new IllegalArgumentException("Invalid flare widget");
            }
            var treatments = widget.optJSONArray("treatments");
            // Parsed only to validate the widget's treatments.
            for (var j = 0; j < treatments.length(); j++) {
                alert(treatments.optJSONObject(j));
            }
        }
        return new FlarePlan(root, List.copyOf(alerts), widgets);
    }

    static Alert alert(JSONObject raw) {
        try {
            var kind = raw.getString("kind");
            var level = raw.getString("level");
            var path = raw.getString("path");
            var token = raw.getString("token");
            // token must be exactly 64 lowercase hex characters.
            if (!Set.of("treatment", "flare_check").contains(kind)
                    || !Set.of("silent", "gentle", "ring").contains(level)
                    || !path.startsWith("/symptoms/") || !token.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException();
            }
            var settings = raw.getJSONObject("settings");
            var quietFrom = settings.getString("quiet_from");
            var quietTo = settings.getString("quiet_to");
            // The results are discarded; these calls only make a bad time fail here, so allowed
            // can parse the same strings later.
            LocalTime.parse(quietFrom);
            LocalTime.parse(quietTo);
            var items = new ArrayList<Item>();
            var array = raw.getJSONArray("items");
            for (var i = 0; i < array.length(); i++) {
                var item = array.getJSONObject(i);
                items.add(new Item(item.getString("remedy_uuid"), item.getString("name"), item.getString("time"),
                            item.getString("why"), item.optBoolean("done", false)));
            }
            // Flare checks may have no items, but a treatment needs at least one.
            if (kind.equals("treatment") && items.isEmpty()) throw new IllegalArgumentException();
            var places = new ArrayList<String>();
            var locations = raw.getJSONArray("places");
            for (var i = 0; i < locations.length(); i++) {
                places.add(locations.getString(i));
            }
            return new Alert(raw, raw.getString("id"), kind, raw.getString("symptom_uuid"), raw.getString("name"),
                    Instant.parse(raw.getString("at")).toEpochMilli(), token, path, level, settings.getBoolean("vibrate"),
                    settings.getBoolean("ask_again"), quietFrom, quietTo, List.copyOf(items), List.copyOf(places), raw.getString("why"));
        } catch (Exception failure) {
            // A missing key, wrong type, null entry or unparsable instant all end here as one
            // exception type, with the cause kept.
            throw new IllegalArgumentException("Invalid flare alert", failure);
        }
    }

    // Moves a time that falls inside the quiet hours to their next end.
    static Long allowed(Alert alert, long at, ZoneId zone) {
        var when = Instant.ofEpochMilli(at).atZone(zone);
        var start = LocalTime.parse(alert.quietFrom());
        var end = LocalTime.parse(alert.quietTo());
        var time = when.toLocalTime();
        // The start is inclusive and the end exclusive; a start after the end wraps past midnight,
        // and equal bounds mean no quiet hours. With 22:00 to 07:00, both 23:30 and 05:00 are
        // inside.
        if (!start.equals(end) && (start.isBefore(end) ? !time.isBefore(start) && time.isBefore(end) : !time.isBefore(start) || time.isBefore(end))) {
            var quietEnd = when.with(end);
            // At 23:30, with(end) gives 07:00 the same day, which is earlier, so the next day's
            // 07:00 is used; at 05:00 the same day's 07:00 is used.
            when = quietEnd.isAfter(when) ? quietEnd : quietEnd.plusDays(1);
        }
        // A treatment whose time lands on another local date than its own at is dropped as null;
        // flare checks keep any shifted time.
        if (!alert.check() && !when.toLocalDate().equals(Instant.ofEpochMilli(alert.at()).atZone(zone).toLocalDate())) return null;
        return when.toInstant().toEpochMilli();
    }
}

/*
 * Persists an in-progress run in SharedPreferences as one JSON string under KEY. save writes the
 * given flags, numbers and route; read parses the string back; points rebuilds the route list from
 * it; clear deletes it.
 */
package com.fennenor.chengdu;

import android.content.SharedPreferences;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RunSessionStore {
    static final String KEY = "active_run_v1";

    static void save(SharedPreferences prefs, boolean paused, float meters, long started,
                     long pause, double area, List<LatLng> points) {
        try {
            JSONArray route = new JSONArray();
            // Each point is stored as a [latitude, longitude] pair. A non-finite number makes the
            // JSON put throw, and then nothing is written, so any earlier save stays.
            for (LatLng point : points)
                route.put(new JSONArray().put(point.latitude).put(point.longitude));
            prefs.edit().putString(KEY, new JSONObject()
                    .put("paused", paused).put("meters", meters).put("started", started)
                    .put("pause", pause).put("area", area).put("route", route).toString())
                    .apply();
        } catch (Exception ignored) {
        }
    }

    static JSONObject read(SharedPreferences prefs) {
        // A missing key yields an empty string, which fails to parse, so null means no saved run
        // or an unreadable one.
        try { return new JSONObject(prefs.getString(KEY, "")); }
        catch (Exception ignored) { return null; }
    }

    static void clear(SharedPreferences prefs) { prefs.edit().remove(KEY).apply(); }

    static ArrayList<LatLng> points(JSONObject saved) {
        ArrayList<LatLng> points = new ArrayList<>();
        JSONArray route = saved == null ? null : saved.optJSONArray("route");
        if (route != null) for (int i = 0; i < route.length(); i++) {
            JSONArray point = route.optJSONArray(i);
            // Entries that are not arrays are skipped, and a missing coordinate becomes NaN.
            if (point != null) points.add(new LatLng(point.optDouble(0), point.optDouble(1)));
        }
        return points;
    }
}

/*
 * Robolectric tests of a run: sliding to start, GPS fixes turning into distance, pausing,
 * restoring a saved session, the RunSessionStore format and the slider threshold. drag, fix and
 * grant act in place of a finger, a GPS receiver and the permission dialog. drag and fix idle the
 * main looper, so the app's callbacks have run before the asserts. Tests read the saved session
 * through prefs() to see what survives, and read the backend's /echoes list to check a published
 * run.
 */
package com.fennenor.chengdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RunTest extends AppTest {
    /**
     * Sends a down at x 0, one move to the target x and an up there, all at y 10 with one
     * timestamp. It then lets the main looper run 300 ms so that posted work and animations
     * settle.
     */
    static void drag(View view, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void fix(MainActivity activity, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Fixes a second apart, as the app asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setLatitude(lat); location.setLongitude(lng);
        location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the preferences file the tests read the session
     * from.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("paojing", 0); }

    static void grant() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); }

    @Test public void slideTrackFinishAndPublishEcho() throws Exception {
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        drag(find(root, "向右滑动，开始"), 1000);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant();
        // Reports the grant to the activity with request code 1 and result 0, which is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        fix(activity, 30.650, 104.060); fix(activity, 30.660, 104.060); fix(activity, 30.660, 104.070);
        // North 0.01° is about 1112 m, and east 0.01° at latitude 30.66 is about 1112 × cos 30.66°
        // ≈ 957 m, so the route sums to about 2.07 km.
        assertNotNull(find(root, "2.07 km"));
        assertEquals(3, RunSessionStore.points(RunSessionStore.read(prefs())).size());
        click(root, "结束");
        // Finishing clears the saved session and returns to the home screen, where the publish
        // dialog then opens.
        assertNull(RunSessionStore.read(prefs()));
        assertNotNull(find(root, "我的动态"));
        AlertDialog composer = dialog();
        EditText input = find(content(composer), "说说");
        composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty text is refused: the field gets an error and the dialog stays open.
        assertNotNull(input.getError());
        assertTrue(composer.isShowing());
        input.setText("绕公园一圈");
        composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(!composer.isShowing());
        JSONArray[] echoes = new JSONArray[1];
        // Polls the backend and treats a failed read as "not yet"; the new run must be the second
        // item.
        await(() -> { try { return (echoes[0] = get("/echoes").getJSONArray("items")).length() == 2; } catch (Exception e) { return false; } });
        JSONObject echo = echoes[0].getJSONObject(1);
        assertEquals("绕公园一圈", echo.getString("text"));
        assertEquals("[\"跑步\",\"圈地\"]", echo.getJSONArray("tags").toString());
        assertEquals(3, echo.getJSONArray("route").length());
        // The three fixes span a right triangle with legs of about 1112 m and 957 m, so half their
        // product is ≈ 532,000 m², above the 500,000 floor.
        assertTrue(echo.getDouble("area") > 500000 && echo.getDouble("meters") > 2000);
    }

    @Test public void pauseIgnoresFixesAndHoldsTime() throws Exception {
        grant();
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        drag(find(root, "向右滑动，开始"), 1000);
        fix(activity, 30.650, 104.060);
        long started = RunSessionStore.read(prefs()).getLong("started");
        TextView toggle = (TextView) click(root, "暂停");
        assertEquals("继续", toggle.getText().toString());
        // This fix arrives while paused and must be dropped.
        fix(activity, 30.660, 104.060);
        Thread.sleep(300);
        toggle.performClick();
        // Resuming moves the start forward by at least the 300 ms spent paused, so elapsed time
        // leaves out the pause.
        assertTrue(RunSessionStore.read(prefs()).getLong("started") >= started + 300);
        fix(activity, 30.650, 104.070);
        // Only the 0.01° east step from the first fix counts, about 957 m.
        assertNotNull(find(root, "0.96 km"));
    }

    @Test public void savedRunIsRestoredAndGoesOn() {
        grant();
        // An unpaused run of 1500 m, begun 600,000 ms (10:00) ago, with one point at the first
        // fix's position.
        RunSessionStore.save(prefs(), false, 1500f, System.currentTimeMillis() - 600_000, 0, 0, List.of(new LatLng(30.65, 104.06)));
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "1.50 km · 10:00"));
        assertNotNull(find(root, "结束"));
        fix(activity, 30.66, 104.06);
        // The saved 1500 m plus about 1112 m north gives 2.61 km.
        assertNotNull(find(root, "2.61 km"));
        assertEquals(2, RunSessionStore.points(RunSessionStore.read(prefs())).size());
    }

    @Test public void sessionStoreRoundTripsAndRejectsBadJson() throws Exception {
        assertNull(RunSessionStore.read(prefs()));
        RunSessionStore.save(prefs(), true, 12.5f, 100, 200, 3.5, List.of(new LatLng(30.1, 104.2)));
        JSONObject saved = RunSessionStore.read(prefs());
        assertEquals("true 12.5 100 200 3.5", saved.get("paused") + " " + saved.get("meters") + " " + saved.get("started")
                + " " + saved.get("pause") + " " + saved.get("area"));
        assertEquals(104.2, RunSessionStore.points(saved).get(0).longitude, 0);
        prefs().edit().putString(RunSessionStore.KEY, "{broken").commit();
        assertNull(RunSessionStore.read(prefs()));
        // A route entry with no longitude must yield NaN instead of throwing.
        assertTrue(Double.isNaN(RunSessionStore.points(new JSONObject("{\"route\":[[30.1]]}")).get(0).longitude));
    }

    @Test public void slideCompletesPastEightyEightPercentOnce() {
        SlideToRunView slide = new SlideToRunView(start());
        int[] runs = {0};
        slide.setOnComplete(() -> runs[0]++);
        // At density 1 the track is 280 - 52 - 4 = 224 px; 88% of it is 197 px.
        slide.layout(0, 0, 280, 56);
        View thumb = slide.getChildAt(1);
        drag(slide, 196);
        // 196 px falls short of 197, so the thumb springs back to 0 and nothing fires.
        assertEquals(0, thumb.getTranslationX(), 0);
        drag(slide, 198);
        drag(slide, 224);
        // Crossing 197 px fires once; the later drag to the end does not fire again, and the thumb
        // stays at the 224 px end of the track.
        assertEquals(1, runs[0]);
        assertEquals(224, thumb.getTranslationX(), 0);
    }
}

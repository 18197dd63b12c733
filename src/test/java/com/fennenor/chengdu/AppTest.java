/*
 * Gives each Robolectric test a live stub server and helpers for reaching the UI. Server replies
 * arrive on background threads, so tests idle the main looper through `await`, `click` or `press`
 * until the effect appears. `find` locates views by the start of their visible text, hint or
 * content description, and `dialog()` and `content()` reach the most recent alert.
 */
package com.fennenor.chengdu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts stubs/api.py with stubs/seed.json for each test and points the app's "api" setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Process api;
    String base;

    @Before public void startApi() throws Exception {
        // Port 0 is passed. The first line of the process's output is read as the port the server
        // actually took.
        api = new ProcessBuilder("python3", "stubs/api.py", "0", "stubs/seed.json").start();
        base = "http://localhost:" + new BufferedReader(new InputStreamReader(api.getInputStream())).readLine();
        // `commit` writes at once. Activities created in subclass field initializers, before this
        // runs, still pick it up because `api()` reads the setting on each request.
        RuntimeEnvironment.getApplication().getSharedPreferences("paojing", 0).edit().putString("api", base).commit();
    }

    @After public void stopApi() { api.destroy(); }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Idles the main looper until done holds, so replies from background threads are handled. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, before the test fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    JSONObject get(String path) throws Exception {
        try (var in = new URL(base + path).openStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    /** The first view under root whose text (a field's hint when empty) or content description starts with prefix. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String prefix) {
        // `EditText` is a `TextView`, so an empty field matches on its hint. Other views match on
        // their content description.
        CharSequence text = !(root instanceof TextView) ? root.getContentDescription()
                : ((TextView) root).length() > 0 ? ((TextView) root).getText() : ((TextView) root).getHint();
        if (text != null && text.toString().startsWith(prefix)) return (T) root;
        // Depth-first in child order. The first match wins, and null means nothing under root
        // matched.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    static View click(View root, String prefix) {
        View view = find(root, prefix);
        assertNotNull(prefix, view);
        view.performClick();
        // Idling runs the work that the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static View content(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }
}

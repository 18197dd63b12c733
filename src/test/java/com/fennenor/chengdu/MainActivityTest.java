/*
 * Robolectric tests of the home screen and of MainActivity.requestJson. They use AppTest's start,
 * find, await, get and api helpers to launch the activity and reach a test backend. The first test
 * checks the home entries, the slider and the zero distance, then prints every text on screen. The
 * others check that a GET and a POST reach the backend, and that a stopped backend gives an error
 * toast instead of a callback.
 */
package com.fennenor.chengdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    @Test public void startsOnHomeWithEntriesAndSlide() {
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        // Each home entry must be a RunMotion.Label, not just any view that carries the text.
        for (String entry : new String[]{"我的动态", "认领消息", "共同领主", "公开资料"})
            assertTrue(entry, find(root, entry) instanceof RunMotion.Label);
        assertNotNull(find(root, "向右滑动"));
        assertNotNull(find(root, "0.00 km"));
        print(root);
    }

    /** Prints the screen's texts, so that README's start command shows what a user sees. */
    static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        // Walks the tree depth first, so the texts print in layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    @Test public void requestJsonGetsAndPosts() throws Exception {
        MainActivity activity = start();
        // One-element slots are used because lambdas can only capture effectively final locals;
        // both requests run at once, and await polls until each callback has filled its slot.
        JSONObject[] got = new JSONObject[2];
        activity.requestJson("/profile", "GET", null, r -> got[0] = r);
        activity.requestJson("/coowners", "POST", new JSONObject().put("nickname", "阿杰"), r -> got[1] = r);
        await(() -> got[0] != null && got[1] != null);
        assertEquals("小雨", got[0].getString("name"));
        assertEquals(1, got[1].getInt("count"));
        assertEquals("阿杰", get("/coowners").getJSONArray("items").getJSONObject(0).getString("nickname"));
    }

    @Test public void failedCallShowsError() throws Exception {
        MainActivity activity = start();
        // Stops the backend so that the next request cannot connect.
        api.destroy(); api.waitFor();
        boolean[] called = {false};
        activity.requestJson("/profile", "GET", null, r -> called[0] = true);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误"));
        // On failure only the toast shows; the success callback must not run.
        assertTrue(!called[0]);
    }
}

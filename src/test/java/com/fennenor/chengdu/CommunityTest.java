/*
 * Drives the home entries and their dialogs against the seeded server. Each test then checks what
 * the server stored by GETting it back through `get` or `item`. Values such as "10.02 km", "阿杰",
 * post 5 and group 7 come from the seed data. The tests cover posting, liking and expanding
 * comments, saving the profile, deciding claims, and adding co-owners by pick and by mail. One
 * case calls `RunMotion.revealPost` directly with a small cache.
 */
package com.fennenor.chengdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CommunityTest extends AppTest {
    /**
     * Created in a field initializer, before `startApi`. This works because the API address is
     * read on each request.
     */
    final MainActivity activity = start();
    final View root = activity.getWindow().getDecorView();

    /** Taps a home entry and waits until its dialog shows a text starting with shown. */
    AlertDialog open(String entry, String shown) throws Exception {
        click(root, entry);
        await(() -> dialog() != null && find(content(dialog()), shown) != null);
        return dialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject item(String path, int index) throws Exception { return get(path).getJSONArray("items").getJSONObject(index); }

    /**
     * The post's card holds the text at index 0, the meta at 1 and the image at 2. Clicking the
     * card opens its comments.
     */
    AlertDialog openComments() throws Exception {
        AlertDialog posts = open("我的动态", "10.02 km");
        TextView meta = find(content(posts), "10.02 km");
        ImageView image = (ImageView) ((ViewGroup) meta.getParent()).getChildAt(2);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        ((View) meta.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    @Test public void myPostsShowTheEchoWithItsImageAndOpenItsComments() throws Exception {
        AlertDialog comments = openComments();
        assertTrue(comments.isShowing());
        assertTrue(find(content(comments), "还没有评论").isShown());
    }

    @Test public void commentsArePostedLikedAndExpanded() throws Exception {
        AlertDialog comments = openComments();
        EditText input = find(content(comments), "写评论");
        // With the input empty, the error shows and nothing is sent.
        press(comments, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(input.getError());
        for (String text : new String[]{"第一条", "第二条"}) {
            input.setText(text);
            press(comments, AlertDialog.BUTTON_POSITIVE);
            // Waits for both the cleared input and the reloaded list, so that the second post does
            // not race the first.
            await(() -> input.length() == 0 && find(content(comments), text) != null);
        }
        assertEquals(2, get("/echoes/5/comments").getJSONArray("items").length());
        assertFalse(find(content(comments), "还没有评论").isShown());
        TextView line = find(content(comments), "第一条");
        // Child 1 of a comment row is its like count.
        TextView count = (TextView) ((ViewGroup) line.getParent()).getChildAt(1);
        count.performClick();
        await(() -> count.getText().toString().equals("♥ 1"));
        assertEquals(1, item("/echoes/5/comments", 0).getInt("likes"));
        // Two taps check that the replaced toggle listener alternates between unlimited lines and
        // two lines.
        line.performClick();
        assertEquals(Integer.MAX_VALUE, line.getMaxLines());
        line.performClick();
        assertEquals(2, line.getMaxLines());
    }

    @Test public void missingImageIsHiddenAndInfoShows() throws Exception {
        ImageView image = new ImageView(activity);
        TextView info = new TextView(activity);
        // The seed has no such file, so no bitmap is decoded.
        activity.loadStorageImage(image, "missing.png", "无图", info, "1.00 km");
        await(() -> info.length() > 0);
        assertEquals(View.GONE, image.getVisibility());
        assertEquals("1.00 km", info.getText().toString());
    }

    @Test public void revealPostAnimatesAKeyOnceAndAnEmptyKeyNever() {
        LruCache<String, Boolean> shown = new LruCache<>(8);
        LinearLayout list = new LinearLayout(activity);
        class Card extends View {
            /**
             * Records the lowest alpha the view was ever given, so the test can see whether a
             * change happened at all.
             */
            float lowest = 1;
            Card() { super(activity); }
            @Override public void setAlpha(float alpha) { lowest = Math.min(lowest, alpha); super.setAlpha(alpha); }
        }
        Card[] cards = {new Card(), new Card(), new Card()};
        String[] keys = {"echoes/5", "echoes/5", ""};
        for (int i = 0; i < 3; i++) {
            RunMotion.revealPost(cards[i], keys[i], shown);
            list.addView(cards[i], 100, 100);
        }
        // The cards are attached and the looper is idled before the alpha values are read.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cards[0].lowest < 1);
        // The product is 1 only when both the repeated key and the empty key left the alpha
        // untouched.
        assertEquals(1, cards[1].lowest * cards[2].lowest, 0);
        assertEquals(1, shown.size());
    }

    @Test public void profileIsSavedWithItsFieldsAndEmptyNameRefused() throws Exception {
        // Waiting for the city label shows that the on-show listener has added the extra fields.
        // The name and city fields are found by their loaded text.
        AlertDialog form = open("公开资料", "城市");
        EditText name = find(content(form), "小雨"), city = find(content(form), "成都");
        name.setText("");
        press(form, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(name.getError());
        name.setText("阿雨"); city.setText("重庆");
        press(form, AlertDialog.BUTTON_POSITIVE);
        await(() -> !form.isShowing());
        JSONObject profile = get("/profile");
        assertEquals("阿雨 每周三次夜跑 重庆 5'40\"", profile.get("name") + " " + profile.get("bio") + " " + profile.get("city") + " " + profile.get("pace"));
    }

    @Test public void claimsAreAcceptedOrRejectedOnce() throws Exception {
        AlertDialog inbox = open("认领消息", "阿杰");
        String[][] answers = {{"阿杰", "已同意"}, {"小林", "已拒绝"}};
        for (String[] answer : answers) {
            click(content(inbox), answer[0]);
            press(dialog(), answer[1].equals("已同意") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            await(() -> find(content(inbox), answer[1]) != null);
            // Once a claim is decided, its title must no longer be tappable.
            assertFalse(find(content(inbox), answer[0]).hasOnClickListeners());
        }
        assertEquals("accepted rejected", item("/claims", 0).get("status") + " " + item("/claims", 1).get("status"));
    }

    @Test public void friendIsPickedAsCoOwner() throws Exception {
        AlertDialog friends = open("共同领主", "阿杰");
        click(content(friends), "阿杰");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> !friends.isShowing());
        assertEquals("阿杰 已成为共同领主", ShadowToast.getTextOfLatestToast());
        JSONObject coOwner = item("/coowners", 0);
        assertEquals("1 阿杰 avatars/ajie.png", coOwner.get("friend") + " " + coOwner.get("nickname") + " " + coOwner.get("avatar"));
    }

    @Test public void inviteIsSentAndMalformedEmailRefused() throws Exception {
        // The neutral button opens the invite form on top of the friends dialog, so `dialog()`
        // returns that form.
        press(open("共同领主", "阿杰"), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog form = dialog();
        EditText email = find(content(form), "好友邮箱");
        email.setText("ajie@");
        press(form, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(email.getError());
        email.setText("ajie@example.com");
        press(form, AlertDialog.BUTTON_POSITIVE);
        await(() -> !form.isShowing());
        JSONObject invite = item("/groups/7/invites", 0);
        assertEquals("ajie@example.com 小雨", invite.get("email") + " " + invite.get("nickname"));
        // The token is random, so the test checks only that the message ends with the token that
        // was sent.
        assertTrue(invite.getString("message").startsWith("小雨 邀请") && invite.getString("message").endsWith(invite.getString("token")));
    }
}

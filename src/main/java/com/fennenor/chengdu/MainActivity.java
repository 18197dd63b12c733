/*
 * Runs a single screen built in code: a route map on top and a sheet below it that holds either
 * the home entries or the controls for a run in progress. GPS fixes add to `points`, `meters` and
 * `area`, and every change is written through `RunSessionStore`, so `onCreate` can reopen a run
 * that was left unfinished. The community entries open dialogs that fetch from a JSON HTTP API
 * through `requestJson`. That method works on a worker thread and hands each reply back on the UI
 * thread. Each dialog's on-show listener or task calls the overload of the same name, which wires
 * the buttons once the dialog exists.
 */
package com.fennenor.chengdu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: a route map over a sheet with the run controls and the community entries. The
 * extracted listeners and tasks call back into the members of the same name here.
 */
public class MainActivity extends Activity {
    /**
     * Gets the parsed reply on the UI thread, and only when the reply has no "error" key.
     */
    interface JsonCallback { void done(JSONObject response); }

    /**
     * Fixes in the order they came. Both the distance and the area are derived from this list, and
     * it is refilled from the saved session on start.
     */
    private final ArrayList<LatLng> points = new ArrayList<>();
    /**
     * Holds at most 64 keys, which are handed to `RunMotion.revealPost`. The tests expect a key to
     * be stored once and an empty key never to be stored.
     */
    private final LruCache<String, Boolean> shownPosts = new LruCache<>(64);
    /**
     * Kept in a field so that `onDestroy` and `endRun` remove the same listener object that
     * `listen` registered.
     */
    private final LocationListener fixes = this::fix;
    private SharedPreferences prefs;
    private LocationManager locations;
    private FrameLayout map;
    private RunRouteView routeView;
    private LinearLayout sheet;
    private TextView stats;
    /**
     * `running` says which page is showing, and `onRequestPermissionsResult` reads it. `started`
     * and `pause` are epoch milliseconds, and `started == 0` means no run has begun yet.
     */
    private boolean running, paused;
    private float meters;
    private long started, pause;
    private double area;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("paojing", MODE_PRIVATE);
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        map = new FrameLayout(this);
        sheet = column();
        sheet.setPadding(dp(20), dp(16), dp(20), dp(20));
        sheet.setBackgroundColor(Color.WHITE);
        LinearLayout root = column(map, sheet);
        // A height of 0 with weight 1 lets the map fill whatever height the sheet's content leaves
        // free.
        map.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // With a saved session, the fields are restored before `runPage` so that its `showStats`
        // and `showRoute` draw the resumed run. Then location updates start again.
        JSONObject saved = RunSessionStore.read(prefs);
        if (saved != null) {
            paused = saved.optBoolean("paused"); meters = (float) saved.optDouble("meters", 0);
            started = saved.optLong("started"); pause = saved.optLong("pause"); area = saved.optDouble("area", 0);
            points.addAll(RunSessionStore.points(saved));
            runPage(); listen();
        } else homePage();
        RunMotion.enter(sheet, 12);
    }

    /**
     * Stops fixes so that no callback touches views after the activity is gone.
     */
    @Override protected void onDestroy() { locations.removeUpdates(fixes); super.onDestroy(); }

    private void homePage() {
        // Clearing `running` keeps a late permission grant from starting location updates again.
        running = false;
        sheet.removeAllViews();
        // `stats` is reassigned on every rebuild because `showStats` writes into whichever label
        // is current.
        sheet.addView(stats = label(""));
        SlideToRunView slide = new SlideToRunView(this);
        slide.setOnComplete(this::startRun);
        sheet.addView(slide, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
        entry("我的动态", v -> myPosts());
        entry("认领消息", v -> loadClaimInbox());
        entry("共同领主", v -> pickCoOwnerFriend());
        entry("公开资料", v -> editPublicProfile());
        showStats(); showRoute();
    }

    private void runPage() {
        running = true;
        sheet.removeAllViews();
        sheet.addView(stats = label(""));
        // The label follows the restored `paused` flag, so a run that was saved while paused
        // offers to resume.
        entry(paused ? "继续" : "暂停", this::togglePause);
        entry("结束", v -> endRun());
        showStats(); showRoute();
    }

    private void entry(String text, View.OnClickListener listener) {
        TextView entry = label(text);
        entry.setTextSize(18);
        entry.setOnClickListener(listener);
        sheet.addView(entry);
    }

    private void startRun() {
        // Every run field is reset before the page is drawn. The first save then replaces any
        // older session.
        points.clear(); meters = 0; area = 0; paused = false; pause = 0;
        started = System.currentTimeMillis();
        runPage(); RunMotion.page(sheet, map);
        save(); listen();
    }

    private void listen() {
        // Without the permission, updates are requested only after a grant arrives in
        // `onRequestPermissionsResult`. With it, fixes come from GPS at most every 1000 ms, with
        // no minimum distance.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        else locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, fixes);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the first result is checked, and a grant that arrives after the run has ended is
        // ignored.
        if (running && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) listen();
    }

    private void togglePause(View toggle) {
        // For example, with `started` at 1,000,000 and a pause at 1,600,000 (600 s run), resuming
        // at 1,900,000 moves `started` to 1,300,000. `seconds()` then still gives 600.
        long now = System.currentTimeMillis();
        // The pause keeps its start time; resuming moves started on by the time spent paused.
        if (paused) started += now - pause; else pause = now;
        paused = !paused;
        ((TextView) toggle).setText(paused ? "继续" : "暂停");
        RunMotion.select(toggle);
        showStats(); save();
    }

    private void fix(Location location) {
        // Fixes that arrive while paused are dropped, so neither distance nor area grows during a
        // pause.
        if (paused) return;
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        // Distance is the straight line between consecutive fixes, and the first fix adds nothing.
        if (!points.isEmpty()) {
            LatLng last = points.get(points.size() - 1);
            float[] distance = new float[1];
            Location.distanceBetween(last.latitude, last.longitude, point.latitude, point.longitude, distance);
            meters += distance[0];
        }
        points.add(point);
        // The area is recomputed over the whole list on each fix. The state is saved after each
        // fix, so a restart loses no more than the current fix.
        area = area();
        showStats(); showRoute(); save();
    }

    /** The route's enclosed area in square metres, by the shoelace formula on local metres. */
    private double area() {
        // Fewer than three points enclose nothing.
        if (points.size() < 3) return 0;
        LatLng o = points.get(0);
        // Longitude offsets are scaled by the cosine of the first point's latitude, so both axes
        // are in degrees of latitude. The modulo closes the ring from the last point back to the
        // first.
        double perLng = Math.cos(Math.toRadians(o.latitude)), twice = 0;
        for (int i = 0; i < points.size(); i++) {
            LatLng a = points.get(i), b = points.get((i + 1) % points.size());
            // Worked case: a right triangle at the equator with legs of 0.001° gives twice = 1e-6.
            // The area is then 0.5e-6 × 111320², about 6196 m².
            twice += (a.longitude - o.longitude) * perLng * (b.latitude - o.latitude)
                    - (b.longitude - o.longitude) * perLng * (a.latitude - o.latitude);
        }
        // One degree of latitude is about 111.32 km.
        return Math.abs(twice) / 2 * 111320 * 111320;
    }

    /**
     * While paused, the clock stops at `pause`. Integer division drops the part-second.
     */
    private long seconds() { return ((paused ? pause : System.currentTimeMillis()) - started) / 1000; }

    private void showStats() {
        // Before any run, `started` is 0, so the display shows 00:00. Minutes are not folded into
        // hours, so 3725 s shows as 62:05.
        long s = started == 0 ? 0 : seconds();
        stats.setText(String.format("%.2f km · %02d:%02d · %.0f ㎡", meters / 1000, s / 60, s % 60, area));
    }

    private void showRoute() {
        // A new `RunRouteView` replaces the old one on every update. `routeView` always points at
        // the newest one, for `endRun`'s replay.
        map.removeAllViews();
        map.addView(routeView = new RunRouteView(this, route()));
    }

    private JSONArray route() {
        JSONArray route = new JSONArray();
        for (LatLng p : points) route.put(json(new JSONObject(), "lat", p.latitude, "lng", p.longitude));
        return route;
    }

    private void save() { RunSessionStore.save(prefs, paused, meters, started, pause, area, points); }

    private void endRun() {
        // Clearing the stored session means the next `onCreate` opens the home page rather than
        // resuming.
        locations.removeUpdates(fixes);
        RunSessionStore.clear(prefs);
        // The summary is taken before `homePage`. `seconds()` is read at this moment and is frozen
        // at the pause time if the run was paused.
        JSONObject run = json(new JSONObject(), "meters", meters, "seconds", seconds(), "area", area, "route", route());
        homePage(); RunMotion.page(sheet, map);
        // `homePage` has already replaced the map view, so the replay runs on the new view, which
        // still holds the finished route's points.
        routeView.replay();
        showRunEchoComposer(run);
    }

    void showRunEchoComposer(JSONObject run) {
        String[] options = {"跑步", "圈地", "打卡"};
        // Shared with the multi-choice listener, so it always holds the ticked tags. The confirm
        // step reads it.
        boolean[] selected = new boolean[options.length];
        EditText input = field("说说这次跑步");
        // The positive button gets a null listener here and is rewired in the on-show overload, so
        // an empty text can keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("发布回声")
                .setMultiChoiceItems(options, selected, (d, which, checked) -> selected[which] = checked)
                .setView(input).setPositiveButton("发布", null).setNegativeButton("取消", null).create();
        // The territory tag is suggested once the route encloses an area.
        int[] indexes = run.optDouble("area") > 0 ? new int[]{0, 1} : new int[]{0};
        Runnable onConfirm = () -> {
            JSONArray tags = new JSONArray();
            for (int i = 0; i < options.length; i++) if (selected[i]) tags.put(options[i]);
            // `json(run, …)` adds the text and tags to the run summary itself, and that combined
            // object is posted to /echoes.
            requestJson("/echoes", "POST", json(run, "text", text(input), "tags", tags), r -> toast("已发布"));
        };
        dialog.setOnShowListener(new RunEchoComposerOnShowListener(this, dialog, selected, onConfirm, input, indexes, options));
        dialog.show();
    }

    void showRunEchoComposer(AlertDialog dialog, boolean[] selected, Runnable onConfirm, EditText input, int[] indexes, String[] options, DialogInterface ignored) {
        // Ticks the suggested tags in both the backing array and the list view, so that what is
        // shown and what is sent agree.
        for (int i : indexes) { selected[i] = true; dialog.getListView().setItemChecked(i, true); }
        // Buttons exist only after the dialog is shown, which is why this is done here. Replacing
        // the click listener drops the default auto-dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (text(input).isEmpty()) { input.setError("写点什么再发布"); return; }
            onConfirm.run();
            dialog.dismiss();
        });
    }

    private void myPosts() {
        LinearLayout list = column();
        // The dialog opens empty, and cards are added when the GET returns. An empty list gets the
        // placeholder instead.
        AlertDialog dialog = dialog("我的动态", list).setNegativeButton("关闭", null).show();
        items("/echoes", posts -> {
            for (JSONObject post : posts) myPostCard(post, list, dialog);
            if (posts.isEmpty()) list.addView(label("还没有动态"));
        });
    }

    void myPostCard(JSONObject post, LinearLayout container, AlertDialog dialog) {
        String id = post.optString("id"), image = post.optString("image");
        LinearLayout card = column(label(post.optString("text")));
        card.setPadding(0, dp(8), 0, dp(8));
        // A post with no id gets an empty reveal key.
        RunMotion.revealPost(card, id.isEmpty() ? "" : "echoes/" + id, shownPosts);
        TextView meta = label("");
        meta.setTextColor(0xFF6B6478);
        // Meters become km with two decimals: 10020 gives "10.02 km", as the tests expect.
        String info = String.format("%.2f km · %d 条评论 · ♥ %d", post.optDouble("meters", 0) / 1000, post.optInt("comments"), post.optInt("likes"));
        card.addView(meta);
        // With an image, the meta line stays blank until the image attempt finishes, because
        // `loadStorageImage` fills it in.
        if (image.isEmpty()) meta.setText(info);
        else {
            ImageView picture = new ImageView(this);
            card.addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, dp(160)));
            loadStorageImage(picture, image, post.optString("text"), meta, info);
        }
        card.setOnClickListener(new MyPostCardClickListener(this, id, "echoes", container, dialog));
        container.addView(card);
    }

    void myPostCard(String postId, String postType, LinearLayout container, AlertDialog dialog, View clicked) {
        // The post type becomes the path segment for comments. An id that is not numeric throws
        // `NumberFormatException` here.
        showComments(postType, Long.parseLong(postId));
    }

    void loadStorageImage(ImageView view, String path, String name, TextView countView, String info) {
        String url = api() + "/storage/" + path;
        // Any failure, such as a bad URL, a network error or a missing file, leaves `bitmap` null.
        // `BitmapFactory.decodeStream` also returns null for data it cannot decode.
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) { bitmap = BitmapFactory.decodeStream(in); }
            catch (Exception ignored) { }
            runOnUiThread(new LoadStorageImageTask(this, view, bitmap, path, name, countView, info));
        }).start();
    }

    void loadStorageImage(ImageView view, Bitmap bitmap, String path, String name, TextView countView, String info) {
        // Runs on the UI thread. A null bitmap hides the view, and the info text is set in both
        // cases.
        if (bitmap == null) view.setVisibility(View.GONE);
        else { view.setImageBitmap(bitmap); view.setContentDescription(name); view.setVisibility(View.VISIBLE); }
        countView.setText(info);
    }

    void showComments(String lineKey, long postId) {
        LinearLayout hint = column(label("还没有评论")), list = column();
        EditText input = field("写评论");
        AlertDialog dialog = dialog("评论", column(hint, list, input))
                .setPositiveButton("发送", null).setNegativeButton("关闭", null).create();
        // Like the echo dialog, the send button is wired only after the dialog is shown.
        dialog.setOnShowListener(new CommentsOnShowListener(this, dialog, input, lineKey, postId, list, hint));
        dialog.show();
    }

    void showComments(AlertDialog dialog, EditText input, String lineKey, long postId, LinearLayout commentList, LinearLayout commentHint, DialogInterface ignored) {
        // For example "/echoes/5/comments". The same path is used both to list comments and to
        // post them.
        String path = "/" + lineKey + "/" + postId + "/comments";
        // Each load rebuilds the whole list, and it runs again after every successful post.
        Runnable load = () -> items(path, comments -> {
            commentList.removeAllViews();
            for (JSONObject comment : comments) commentLine(comment, commentList);
            commentHint.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
            RunMotion.refresh(commentList);
        });
        load.run();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String content = text(input);
            if (content.isEmpty()) { input.setError("评论不能为空"); return; }
            // The input is cleared only on success. On an error reply the toast shows and the text
            // stays.
            requestJson(path, "POST", json(new JSONObject(), "content", content), r -> { input.setText(""); load.run(); });
        });
    }

    void commentLine(JSONObject comment, LinearLayout list) {
        long id = comment.optLong("id");
        String content = comment.optString("content");
        LinearLayout line = new LinearLayout(this);
        TextView text = label(content), count = label("♥ " + comment.optInt("likes"));
        // Comments start collapsed to two lines. The toggle listener is created with `expanded =
        // false` to match.
        text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END);
        text.setOnClickListener(new CommentLineToggleClickListener(this, false, id, content, line));
        count.setOnClickListener(new CommentLineClickListener(this, content, line, id, count));
        line.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        line.addView(count);
        list.addView(line);
    }

    void commentLine(String content, LinearLayout container, long commentId, TextView countView, View clicked) {
        // Each tap POSTs again, and the shown count comes from the server's "count" field rather
        // than from a local increment.
        requestJson("/comments/" + commentId + "/likes", "POST", new JSONObject(), r -> countView.setText("♥ " + r.optInt("count")));
    }

    void commentLine(boolean expanded, long commentId, String content, LinearLayout container, View clicked) {
        // The listener's flag is fixed, so each click hands on a new one holding the new state.
        TextView text = (TextView) clicked;
        // An expanded comment collapses back to two lines, and a collapsed one opens to an
        // unlimited number of lines.
        text.setMaxLines(expanded ? 2 : Integer.MAX_VALUE);
        text.setOnClickListener(new CommentLineToggleClickListener(this, !expanded, commentId, content, container));
    }

    void editPublicProfile() {
        // The form is built only after the profile has loaded. On an error reply, only a toast
        // appears.
        requestJson("/profile", "GET", null, profile -> {
            EditText name = field("昵称"), bio = field("简介");
            name.setText(profile.optString("name")); bio.setText(profile.optString("bio"));
            String[] keys = {"city", "pace"};
            String[] defaults = {profile.optString("city"), profile.optString("pace")};
            AlertDialog dialog = dialog("公开资料", column(name, bio))
                    .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
            dialog.setOnShowListener(new EditPublicProfileOnShowListener(this, dialog, name, keys,
                    new String[]{"城市", "配速"}, new String[]{"例如 成都", "例如 5'30\""}, defaults, bio));
            dialog.show();
        });
    }

    void editPublicProfile(AlertDialog dialog, EditText nameField, String[] keys, String[] labels, String[] hints, String[] defaults, EditText bioField, DialogInterface ignored) {
        // The name field's parent is the column given to `dialog()`, so the city and pace fields
        // are appended below bio.
        LinearLayout form = (LinearLayout) nameField.getParent();
        EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            form.addView(label(labels[i]));
            form.addView(fields[i] = field(hints[i]));
            fields[i].setText(defaults[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (text(nameField).isEmpty()) { nameField.setError("昵称不能为空"); return; }
            JSONObject body = json(new JSONObject(), "name", text(nameField), "bio", text(bioField));
            // `keys` and `fields` share indexes, so each extra field is sent under its own key.
            for (int i = 0; i < keys.length; i++) json(body, keys[i], text(fields[i]));
            requestJson("/profile", "PUT", body, r -> { toast("资料已保存"); dialog.dismiss(); });
        });
    }

    void loadClaimInbox() {
        LinearLayout list = column();
        AlertDialog dialog = dialog("认领消息", list).setNegativeButton("关闭", null).show();
        items("/claims", claims -> {
            for (JSONObject claim : claims) {
                long id = claim.optLong("id");
                String title = claim.optString("title"), status = claim.optString("status");
                // Index 0 is the tappable title and index 1 is the status. The
                // `LoadClaimInboxTask` overload updates both.
                TextView[] views = {label(title), label(status(status))};
                views[1].setTextColor(0xFF6B6478);
                // Only pending claims can be tapped. The other claims show their status with no
                // action.
                if ("pending".equals(status)) views[0].setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(title)
                        .setPositiveButton("同意", (d, w) -> new LoadClaimInboxTask(this, dialog, views, id, "accepted", title).run())
                        .setNegativeButton("拒绝", (d, w) -> new LoadClaimInboxTask(this, dialog, views, id, "rejected", title).run()).show());
                list.addView(column(views));
            }
            if (claims.isEmpty()) list.addView(label("没有认领消息"));
        });
    }

    void loadClaimInbox(AlertDialog dialog, TextView[] views, long claimId, String status, String title) {
        requestJson("/claims/" + claimId, "PUT", json(new JSONObject(), "status", status), r -> {
            // The label shows the status the server returned, not the one that was requested.
            // Removing the listener means a claim can be decided only once.
            String shown = status(r.optString("status"));
            views[1].setText(shown);
            views[0].setOnClickListener(null);
            toast(title + " " + shown);
        });
    }

    private static String status(String status) {
        // Any other value, including an empty one, shows as pending.
        return "accepted".equals(status) ? "已同意" : "rejected".equals(status) ? "已拒绝" : "待处理";
    }

    void pickCoOwnerFriend() {
        // The profile is fetched first because the invite button needs its group id and name.
        requestJson("/profile", "GET", null, profile -> {
            LinearLayout list = column();
            AlertDialog dialog = dialog("共同领主", list).setNegativeButton("关闭", null)
                    .setNeutralButton("邮件邀请", (d, w) -> showCoOwnerInviteForm(profile.optLong("group"), profile.optString("name"))).show();
            items("/friends", friends -> {
                for (JSONObject friend : friends) {
                    long id = friend.optLong("id");
                    String nickname = friend.optString("nickname"), avatar = friend.optString("avatar");
                    ImageView picture = new ImageView(this);
                    TextView name = label(nickname);
                    // The name label serves as the count view, so it is set to the nickname again
                    // once the avatar attempt finishes.
                    loadStorageImage(picture, avatar, "头像 " + nickname, name, nickname);
                    name.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("邀请 " + nickname + " 成为共同领主？")
                            .setPositiveButton("确定", (d, w) -> new PickCoOwnerFriendTask(this, dialog, id, nickname, avatar).run())
                            .setNegativeButton("取消", null).show());
                    LinearLayout row = new LinearLayout(this);
                    row.addView(picture, new LayoutParams(dp(40), dp(40)));
                    row.addView(name);
                    list.addView(row);
                }
            });
        });
    }

    void pickCoOwnerFriend(AlertDialog dialog, long friendId, String nickname, String avatar) {
        requestJson("/coowners", "POST", json(new JSONObject(), "friend", friendId, "nickname", nickname, "avatar", avatar), r -> {
            toast(nickname + " 已成为共同领主");
            dialog.dismiss();
        });
    }

    void showCoOwnerInviteForm(long groupId, String nickname) {
        EditText email = field("好友邮箱"), message = field("邀请留言");
        AlertDialog dialog = dialog("邮件邀请", column(email, message))
                .setPositiveButton("发送", null).setNegativeButton("取消", null).create();
        // The first 8 characters of a random UUID string are hex digits. The token is made once
        // per form, so a resend after a validation error keeps the same code.
        String token = UUID.randomUUID().toString().substring(0, 8);
        dialog.setOnShowListener(new CoOwnerInviteOnShowListener(this, dialog, email, message, groupId, nickname, token));
        dialog.show();
    }

    void showCoOwnerInviteForm(AlertDialog dialog, EditText emailField, EditText messageField, long groupId, String nickname, String token, DialogInterface ignored) {
        messageField.setText(nickname + " 邀请你一起守护领地，邀请码 " + token);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String email = text(emailField);
            // A plain pattern check: "ajie@" is refused and the dialog stays open.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { emailField.setError("邮箱格式不正确"); return; }
            requestJson("/groups/" + groupId + "/invites", "POST", json(new JSONObject(), "email", email,
                    "message", text(messageField), "nickname", nickname, "token", token), r -> { toast("邀请已发送"); dialog.dismiss(); });
        });
    }

    void requestJson(String url, String method, JSONObject body, JsonCallback callback) {
        // Each request gets its own thread. An empty object is passed in to collect the reply.
        new Thread(new RequestJsonTask(this, api() + url, method, body, callback, new JSONObject())).start();
    }

    /**
     * Runs on the worker thread. Any exception, such as a network error, a body that is not JSON
     * or a missing error stream, becomes an "error" entry.
     */
    void requestJsonInternal(String url, String method, JSONObject body, JsonCallback callback, JSONObject response) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            // An HTTP error's body is read too, so its "error" field reaches the caller.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Codes of 400 and above are read from the error stream, so the server's message is
            // kept.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) { in.transferTo(bytes); }
            JSONObject reply = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            // Keys are copied into `response` rather than replacing it, because the lambda below
            // captures that same object.
            for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) { String key = keys.next(); response.put(key, reply.get(key)); }
        } catch (Exception e) {
            json(response, "error", "网络错误：" + e.getMessage());
        }
        // Both outcomes run on the UI thread. A successful reply that carries an "error" key is
        // also shown only as a toast.
        runOnUiThread(() -> {
            if (response.has("error")) toast(response.optString("error"));
            else callback.done(response);
        });
    }

    /** GETs the list at path and hands its items to callback. */
    private void items(String path, Consumer<List<JSONObject>> callback) {
        // A missing "items" array gives an empty list. Elements that are not objects become null
        // entries.
        requestJson(path, "GET", null, r -> {
            List<JSONObject> items = new ArrayList<>();
            JSONArray array = r.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) items.add(array.optJSONObject(i));
            callback.accept(items);
        });
    }

    /**
     * Read on every request, so a value written to the "api" setting after the activity was
     * created still takes effect.
     */
    private String api() { return prefs.getString("api", "http://localhost:8080"); }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Wraps the content in a `ScrollView` and returns the builder so that callers can add their
     * own buttons.
     */
    private AlertDialog.Builder dialog(String title, View content) {
        ScrollView scroll = new ScrollView(this);
        content.setPadding(dp(20), dp(8), dp(20), 0);
        scroll.addView(content);
        return new AlertDialog.Builder(this).setTitle(title).setView(scroll);
    }

    private LinearLayout column(View... children) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        for (View child : children) column.addView(child);
        return column;
    }

    private TextView label(String text) {
        TextView label = new RunMotion.Label(this);
        label.setText(text);
        label.setTextSize(15);
        label.setTextColor(0xFF241D30);
        label.setPadding(0, dp(6), dp(8), dp(6));
        return label;
    }

    private EditText field(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        return field;
    }

    /**
     * The text is trimmed, so a field holding only spaces counts as empty.
     */
    private static String text(EditText field) { return field.getText().toString().trim(); }

    private static JSONObject json(JSONObject into, Object... pairs) {
        // Pairs alternate key and value. A non-String key throws `ClassCastException`, and an odd
        // count runs past the end of the array. A `JSONException` (for example a NaN number) is
        // rethrown unchecked.
        try { for (int i = 0; i < pairs.length; i += 2) into.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return into;
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5, which is 53.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
}

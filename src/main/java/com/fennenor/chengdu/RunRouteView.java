/*
 * Draws a route as an orange stroke on a dark background, fitting the points' latitude/longitude
 * bounding box into the view inset by 24 dp. replay animates progress from 0 to 1, and onDraw
 * draws only that fraction of the path's length. Otherwise progress stays at 1 and the full route
 * is drawn.
 */
package com.fennenor.chengdu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Route preview drawn from a list of lat/lng points. */
public final class RunRouteView extends View {
    private final JSONArray points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress = 1f;
    private ValueAnimator animator;

    public RunRouteView(Context c, JSONArray points) {
        super(c);
        // A null list becomes an empty one, so onDraw paints only the background.
        this.points = points == null ? new JSONArray() : points;
        setContentDescription("本次跑步轨迹示意图");
    }

    public void replay() {
        // Cancelling the previous animator stops two animators from writing progress at once; with
        // animations disabled, the full route is shown at once.
        if (animator != null) animator.cancel();
        if (!ValueAnimator.areAnimatorsEnabled()) { progress = 1f; invalidate(); return; }
        progress = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(900);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(value -> { progress = (Float) value.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    @Override protected void onDetachedFromWindow() {
        if (animator != null) { animator.cancel(); animator = null; }
        // Resetting progress to 1 means a reattached view shows the whole route rather than a
        // partly drawn one.
        progress = 1f; super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); canvas.drawColor(0xFF241D30);
        // This first pass finds the bounding box. Entries that are not objects, lack lat or lng,
        // or are not finite are skipped here and in the drawing pass alike.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.optJSONObject(i); if (p == null || !p.has("lat") || !p.has("lng")) continue;
            double lat = p.optDouble("lat", Double.NaN);
            double lng = p.optDouble("lng", Double.NaN);
            if (!Double.isFinite(lat) || !Double.isFinite(lng)) continue;
            minLat = Math.min(minLat, lat); maxLat = Math.max(maxLat, lat);
            minLng = Math.min(minLng, lng); maxLng = Math.max(maxLng, lng);
        }
        // If no point is usable, minLat keeps its start value and only the background is drawn.
        if (minLat == Double.MAX_VALUE) return;
        // Each span has a floor of 0.000001 degrees, so one point or a straight east-west or
        // north-south line does not divide by zero; such points land on the top or left padding
        // edge.
        double latSpan = Math.max(.000001, maxLat - minLat), lngSpan = Math.max(.000001, maxLng - minLng);
        float pad = 24 * getResources().getDisplayMetrics().density;
        float w = Math.max(1, getWidth() - pad * 2), h = Math.max(1, getHeight() - pad * 2);
        Path path = new Path(); boolean first = true;
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.optJSONObject(i); if (p == null || !p.has("lat") || !p.has("lng")) continue;
            double lat = p.optDouble("lat", Double.NaN);
            double lng = p.optDouble("lng", Double.NaN);
            if (!Double.isFinite(lat) || !Double.isFinite(lng)) continue;
            // Longitude and latitude scale independently to fill the width and height, and y uses
            // maxLat minus lat so north is up. Example: with a longitude range of 0.02 and w of
            // 600 px, a point 0.01 east of the minimum sits at pad + 300.
            float x = pad + (float) ((lng - minLng) / lngSpan) * w;
            float y = pad + (float) ((maxLat - lat) / latSpan) * h;
            if (first) { path.moveTo(x, y); first = false; } else path.lineTo(x, y);
        }
        paint.setColor(0xFFFF9D32); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
        if (progress >= 1f) canvas.drawPath(path, paint);
        else {
            PathMeasure measure = new PathMeasure(path, false);
            Path partial = new Path();
            // getSegment copies the first progress fraction of the path: at 0.5, a 1000 px path
            // yields its first 500 px.
            measure.getSegment(0f, measure.getLength() * progress, partial, true);
            canvas.drawPath(partial, paint);
        }
    }
}

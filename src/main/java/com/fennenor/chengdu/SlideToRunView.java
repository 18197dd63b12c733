/*
 * A slide-to-confirm control made of a rounded track with a centered hint and a round thumb that
 * the user drags to the right. Touch events move the thumb by translationX, clamped to the track.
 * Once the thumb passes 88% of its travel, it animates to the end, the view latches as completed,
 * and the callback from setOnComplete runs after that animation. Releasing the thumb earlier
 * animates it back to the start.
 */
package com.fennenor.chengdu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

final class SlideToRunView extends FrameLayout {
    private final TextView thumb;
    /**
     * Thumb width and height in pixels, also subtracted from the track width to get how far the
     * thumb can travel.
     */
    private final int side = dp(52);
    /**
     * Once set, drag consumes every event and does nothing, and no code here clears it again.
     */
    private boolean completed;
    private float downX;
    /**
     * Thumb translation at touch down, so a new drag continues from wherever the thumb sits, even
     * mid return animation.
     */
    private float origin;
    private Runnable onComplete;

    SlideToRunView(Context context) {
        super(context);
        setClickable(true);
        setContentDescription("向右滑动，开始跑步");
        setBackground(shape(0xFF6E2CE0, 28));

        TextView hint = text("向右滑动，立即开跑", 15, Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56), Gravity.CENTER));

        thumb = text("›", 36, 0xFF3B176F);
        thumb.setGravity(Gravity.CENTER);
        thumb.setBackground(shape(0xFFFFA15B, 26));
        thumb.setElevation(dp(3));
        LayoutParams params = new LayoutParams(side, side, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        params.leftMargin = dp(2);
        addView(thumb, params);
        setOnTouchListener(this::drag);
    }

    void setOnComplete(Runnable callback) { onComplete = callback; }

    private boolean drag(View ignored, MotionEvent event) {
        if (completed) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                origin = thumb.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Travel leaves out the thumb and 4dp, the 2dp left margin plus 2dp on the right;
                // e.g. width 600px, side 104 and dp(4)=8 at density 2 give max 488.
                float max = Math.max(0, getWidth() - side - dp(4));
                float value = Math.max(0f, Math.min(max, origin + event.getX() - downX));
                thumb.setTranslationX(value);
                // Dragging past 88% of the track counts as a completed slide
                if (max > 0 && value / max >= .88f) complete(max);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!completed) {
                    thumb.animate().translationX(0).setDuration(140)
                            .setInterpolator(new DecelerateInterpolator(1.5f)).start();
                }
                // Each lift or cancel counts as a click, which also runs any click listener set on
                // the view.
                performClick();
                return true;
        }
        return true;
    }

    private void complete(float max) {
        // Set before animating so that moves arriving during the animation are ignored and
        // completion happens only once.
        completed = true;
        // onComplete is read when the animation ends, so a callback set while it runs is still
        // used.
        thumb.animate().translationX(max).setDuration(120)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .withEndAction(() -> { if (onComplete != null) onComplete.run(); })
                .start();
    }

    @Override public boolean performClick() { super.performClick(); return true; }
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * Rounds to the nearest pixel, e.g. 52dp at density 2 is 104 + .5, truncated to 104.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
}

/*
 * Static helpers for short view animations and haptic feedback, all sharing one decelerate
 * interpolator. press installs a pressed-state scale animator and tick plays a haptic tick. enter,
 * page, refresh and select move a view to an offset, shrunken or faded start pose and animate it
 * back to rest. revealPost animates a card in once per key, recording keys in an LruCache. Label
 * is a TextView that applies press and tick to itself once it has a click listener.
 */
package com.fennenor.chengdu;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.LruCache;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

final class RunMotion {
    /**
     * A factor of 1.8 slows the end of each animation more than the default decelerate curve does.
     */
    private static final DecelerateInterpolator EASE = new DecelerateInterpolator(1.8f);

    /** Pressed-state scale: 120 ms down, 140 ms back. */
    static void press(View v) {
        // StateListAnimator uses the first entry whose states match. The enabled-and-pressed entry
        // must therefore come before the empty state set, which matches every other state and
        // scales the view back to full size.
        StateListAnimator a = new StateListAnimator();
        a.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, scale(v, .964f, 120));
        a.addState(new int[0], scale(v, 1f, 140));
        v.setStateListAnimator(a);
    }
    /**
     * With only an end value, each property animates from its current scale. A release mid-press
     * therefore grows back from wherever the press had reached.
     */
    private static Animator scale(View v, float s, long d) {
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, s), PropertyValuesHolder.ofFloat(View.SCALE_Y, s));
        a.setDuration(d); a.setInterpolator(EASE); return a;
    }
    static void tick(View v) {
        // CLOCK_TICK needs API 27 (O_MR1); older devices fall back to the VIRTUAL_KEY pattern.
        v.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? HapticFeedbackConstants.CLOCK_TICK : HapticFeedbackConstants.VIRTUAL_KEY);
    }

    static void enter(View v, int offset) {
        // When animators are disabled, the view is left untouched, so it is never stuck in the
        // start pose.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        // offset is in dp. With offset 12 and density 3, the view starts 36 px lower, at 97.5%
        // size and 78% opacity, then settles over 240 ms.
        float d = v.getResources().getDisplayMetrics().density;
        v.setTranslationY(offset * d); v.setScaleX(.975f); v.setScaleY(.975f); v.setAlpha(.78f);
        v.animate().translationY(0).scaleX(1).scaleY(1).alpha(1).setDuration(240).setInterpolator(EASE).start();
    }
    static void page(View sheet, View map) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        sheet.animate().cancel(); map.animate().cancel();
        float d = sheet.getResources().getDisplayMetrics().density;
        sheet.setAlpha(.64f); sheet.setTranslationY(18 * d); sheet.setScaleX(.978f); sheet.setScaleY(.978f);
        map.setAlpha(.9f); map.setScaleX(.97f); map.setScaleY(.97f);
        sheet.animate().alpha(1).translationY(0).scaleX(1).scaleY(1).setDuration(320).setInterpolator(EASE).start();
        map.animate().alpha(1).scaleX(1).scaleY(1).setDuration(350).setInterpolator(EASE).start();
    }
    static void refresh(View v) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        v.animate().cancel(); v.setAlpha(.72f); v.setTranslationY(8 * v.getResources()
                .getDisplayMetrics().density);
        v.animate().alpha(1).translationY(0).setDuration(200).setInterpolator(EASE).start();
    }
    static void select(View v) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        v.animate().cancel(); v.setScaleX(.92f); v.setScaleY(.92f);
        v.animate().scaleX(1).scaleY(1).setDuration(200).setInterpolator(EASE).start();
    }

    /** Animates a post card in once per key, when enough of it is visible. */
    static void revealPost(View card, String key, LruCache<String, Boolean> shown) {
        // A card with an empty key is never animated, and a card whose key is already cached is
        // skipped. A key evicted from the LruCache can animate again.
        if (key.isEmpty() || shown.get(key) != null || !ValueAnimator.areAnimatorsEnabled()) return;
        class Reveal implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
            private final Rect r = new Rect();
            @Override public void onViewAttachedToWindow(View v) { v.getViewTreeObserver().addOnPreDrawListener(this); }
            @Override public void onViewDetachedFromWindow(View v) { if (v.getViewTreeObserver().isAlive()) v.getViewTreeObserver().removeOnPreDrawListener(this); }
            @Override public boolean onPreDraw() {
                // The threshold is 24 dp, capped by the card's own height. At density 2.5 that is
                // 60 px, so a card 40 px tall must be fully visible.
                int min = Math.round(24 * card.getResources().getDisplayMetrics().density);
                // Returning true lets the frame draw while the listener stays registered and
                // checks again on the next frame.
                if (!card.getLocalVisibleRect(r) || r.height() < Math.min(card.getHeight(), min)) return true;
                if (card.getViewTreeObserver().isAlive()) card.getViewTreeObserver().removeOnPreDrawListener(this);
                card.removeOnAttachStateChangeListener(this);
                // put returns the earlier value, so a non-null result means another card with the
                // same key already claimed the reveal and this card stays still.
                if (shown.put(key, true) != null || !ValueAnimator.areAnimatorsEnabled()) return true;
                card.setTranslationY(14 * card.getResources().getDisplayMetrics().density); card.setAlpha(.72f);
                card.animate().translationY(0).alpha(1).setDuration(220).setInterpolator(EASE).start();
                return true;
            }
        }
        card.addOnAttachStateChangeListener(new Reveal());
    }

    static class Label extends TextView {
        Label(Context c) { super(c); }
        @Override public void setOnClickListener(View.OnClickListener l) {
            // An existing StateListAnimator is not replaced, so repeated calls install press only
            // once and a null listener adds nothing.
            super.setOnClickListener(l); if (l != null && getStateListAnimator() == null) press(this);
        }
        @Override public boolean performClick() {
            if (isEnabled() && hasOnClickListeners()) tick(this);
            return super.performClick();
        }
    }
}

/*
 * Linear layout that hides or shows itself, with an optional slide along its own height.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * The caption panel of a photo page. It slides down out of view when hidden and back up when
 * shown.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Length of each slide in milliseconds.
     */
    private static final long DURATION_MS = 250;

    public SlidingPanel(Context context) {
        super(context);
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanelShown(boolean shown, boolean animate) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        // No change in visibility means no animation either, so repeated calls do not restart the
        // slide.
        if (getVisibility() == visibility) {
            return;
        }
        // The visibility changes at once; the slide only plays it out on screen.
        setVisibility(visibility);
        if (animate) {
            // Y values are fractions of the panel's own height: showing moves from 1, one full
            // height below, to 0, its place; hiding moves from 0 to 1.
            Animation slide = shown
                    ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0)
                    : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            slide.setDuration(DURATION_MS);
            startAnimation(slide);
        }
    }
}

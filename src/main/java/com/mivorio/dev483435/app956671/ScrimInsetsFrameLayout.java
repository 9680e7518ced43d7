/*
 * A FrameLayout that stores the system window insets it receives and paints a scrim drawable over
 * the four inset edges, on top of its children. readStyle takes the drawable from the
 * insetForeground attribute and starts with drawing off. fitSystemWindows saves the insets, turns
 * drawing on only if a scrim exists, and asks for a redraw. draw then paints the bands. The
 * drawable's callback is set on attach and cleared on detach.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import android.support.v4.view.ViewCompat;

public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Null when the insetForeground attribute is absent; in that case draw paints nothing extra.
     */
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        readStyle(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyle(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyle(context, attrs, defStyleAttr);
    }

    private void readStyle(Context context, AttributeSet attrs, int defStyle) {
        // attrs is null for the constructor that takes only a Context, so only the default style
        // values apply.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();
        // Drawing stays off until fitSystemWindows has insets, and then it is turned on only if a
        // scrim exists.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the rect so that later changes to the passed-in object do not change the stored
        // insets. Returning true consumes the insets, so child views do not receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first so that the scrim bands lie on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The translate cancels the scroll offset, so the bands stay at the view's visible
            // edges while the content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // For example, width 1080, height 1920, top 63 and bottom 126 give a top band of
            // (0,0,1080,63) and a bottom band of (0,1794,1080,1920). The left and right bands span
            // only 63 to 1794, so the corners are painted once.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height
                    - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            // With the callback set, invalidation of the drawable redraws this view; it is cleared
            // on detach so the drawable stops referring to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}

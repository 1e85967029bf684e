/*
 * Linear layout that copies the system window insets it is given and, after its normal drawing,
 * covers those edge bands with a drawable read from its attributes. Self-drawing is switched on in
 * fitSystemWindows only when that drawable exists. The drawable's redraw callback points at this
 * view only while it is attached.
 */
package com.mivorio.dev483435.app1047550;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    /**
     * Stays null until fitSystemWindows first runs; until then draw adds nothing.
     */
    private Rect systemInsets;
    /**
     * One Rect reused for all four strips on every frame.
     */
    private Rect scrimBounds = new Rect();
    private ScrimInsetsLinearLayoutCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public static interface ScrimInsetsLinearLayoutCallback {
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so both layouts accept the same attribute;
        // index 0 is its first entry.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored insets do not follow later changes to the argument; returning true
        // consumes them.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            int topSize = canvas.save();
            // Shifting by the scroll position pins the strips to the visible edges rather than to
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            // Draw top and bottom insets
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Example: width 720, height 1280, top 48 and bottom 96 give (0,0,720,48) and
            // (0,1184,720,1280); side strips run from 48 to 1184, so corners are painted once.
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Draw left and right insets
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Undoes the translation by returning to the saved canvas state.
            canvas.restoreToCount(topSize);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable can request redraws of this view only while attached; the reference is
            // cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsLinearLayoutCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}

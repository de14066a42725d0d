/*
 * Shows one outlined dot per PIN digit, filled up to the entered length; size and color are fixed
 * here, unlike the library, which reads them from XML attributes.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for com.andrognito:pinlockview's IndicatorDots (see PinLockView): one dot per PIN digit,
 * filled for each digit entered.
 */
public class IndicatorDots extends LinearLayout {
    private static final int COLOR = Color.DKGRAY;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    void setPinLength(int pinLength) {
        removeAllViews();
        int size = (int) (14 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pinLength; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        updateDot(0);
    }

    /** Fills the first length dots and empties the rest. */
    void updateDot(int length) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i < length ? COLOR : Color.TRANSPARENT);
            dot.setStroke(2, COLOR);
            getChildAt(i).setBackground(dot);
            getChildAt(i).setSelected(i < length);
        }
    }
}

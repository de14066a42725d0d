/*
 * Builds a 3-by-4 button keypad whose clicks edit the PIN string, refresh the attached dots and
 * then tell the listener.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for com.andrognito:pinlockview's PinLockView (not served by any Maven repository): a
 * small keypad (1-9, 0, delete) that reports the entered PIN to its PinLockListener and fills
 * the attached IndicatorDots.
 */
public class PinLockView extends LinearLayout {
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B"};
    /**
     * The length is fixed at four here, whereas the library's PinLockView lets it be set by XML
     * attribute or setPinLength.
     */
    private final int pinLength = 4;
    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                addView(row);
            }
            final String key = KEYS[i];
            Button button = new Button(context);
            button.setText(key);
            button.setEnabled(!key.isEmpty());
            button.setOnClickListener(v -> onKey(key));
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void onKey(String key) {
        if (key.equals(KEYS[11])) {
            if (pin.isEmpty()) {
                return;
            }
            pin = pin.substring(0, pin.length() - 1);
        } else if (pin.length() < pinLength) {
            pin += key;
        } else {
            return;
        }
        updateDots();
        if (listener == null) {
            return;
        }
        if (pin.length() == pinLength) {
            listener.onComplete(pin);
        } else if (pin.isEmpty()) {
            listener.onEmpty();
        } else {
            listener.onPinChange(pin.length(), pin);
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        indicatorDots.setPinLength(pinLength);
        updateDots();
    }

    /** Clears the entered PIN and empties the dots. */
    public void resetPinLockView() {
        pin = "";
        updateDots();
    }
}

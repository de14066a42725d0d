package com.andrognito.pinlockview;

/**
 * Stand-in for PinLockView's listener (com.andrognito.pinlockview.PinLockListener): the library is
 * not served, see PinLockView.
 */
public interface PinLockListener {
    /** The PIN changed (a digit added or deleted): its new length and the digits so far. */
    void onPinChange(int pinLength, String intermediatePin);

    /** All digits are entered: the whole PIN. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();
}

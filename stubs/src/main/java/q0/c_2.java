package q0;

/**
 * Stand-in for PinLockView's listener (com.andrognito.pinlockview.PinLockListener, which the app
 * calls under the name q0.c_2): the library is not served, see PinLockView.
 */
public interface c_2 {
    /** The PIN changed (a digit added or deleted): its new length and the digits so far. */
    void a(int pinLength, String intermediatePin);

    /** All digits are entered: the whole PIN. */
    void b(String pin);

    /** The last digit was deleted. */
    void c();
}

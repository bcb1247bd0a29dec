/*
 * Holds one global, mutable completion callback that any code may set or invoke.
 */
package app.mirabex.payment;

public class CallbackHolder {
    public static Callback callback;

    public interface Callback {
        void onComplete();
    }
}

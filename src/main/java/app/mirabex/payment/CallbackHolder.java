package app.mirabex.payment;

public class CallbackHolder {
    /**
     * Single shared slot; assigning replaces any earlier callback.
     */
    public static Callback2 callback;

    public interface Callback2 {
        void onComplete();
    }
}

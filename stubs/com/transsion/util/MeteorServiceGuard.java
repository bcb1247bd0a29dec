/*
 * Stand-in for the OS font service's client guard (com.transsion.util): only the callback type
 * that TypefaceManager answers through.
 */
package com.transsion.util;

public final class MeteorServiceGuard {
    private MeteorServiceGuard() {
    }

    public interface PostCallListener<T> {
        void onSuccess(T result);

        void onFailure(Throwable throwable);
    }
}

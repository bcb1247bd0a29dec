/*
 * Stand-in for the OS font service's client (com.transsion.typeface, part of the phone's system
 * image, not rebuilt): setSystemTypeface hands the font to the FontManagerService stand-in and
 * answers on the builder's looper, 0 on success.
 */
package com.transsion.typeface;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.transsion.os.typeface.FontManagerService;
import com.transsion.util.MeteorServiceGuard;

public class TypefaceManager {
    private final Handler handler;
    private boolean closed;

    public TypefaceManager(ServiceGuardBuilder builder) {
        handler = new Handler(builder.looper != null ? builder.looper : Looper.getMainLooper());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setSystemTypeface(final String path, final String hash,
            final MeteorServiceGuard.PostCallListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    listener.onFailure(new IllegalStateException("closed"));
                    return;
                }
                try {
                    FontManagerService.get().setDefaultTypeface(path, hash);
                    listener.onSuccess(0);
                } catch (RuntimeException e) {
                    listener.onFailure(e);
                }
            }
        });
    }

    public void close() {
        closed = true;
    }

    public static class ServiceGuardBuilder {
        private Looper looper;

        public ServiceGuardBuilder(Context context) {
        }

        public ServiceGuardBuilder setInitialBackoffMillis(long millis) {
            return this;
        }

        public ServiceGuardBuilder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public ServiceGuardBuilder setMinConnectedTime(long millis) {
            return this;
        }

        public ServiceGuardBuilder setStableConnectedTime(long millis) {
            return this;
        }
    }
}

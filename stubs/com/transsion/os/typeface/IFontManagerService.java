/*
 * Stand-in for the OS font service's binder interface (com.transsion.os.typeface, part of the
 * phone's system image, not rebuilt). Stub.asInterface hands back the service object itself, as a
 * binder in the same process does; FontManagerService is the plain service behind it.
 */
package com.transsion.os.typeface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFontManagerService extends IInterface {
    String DESCRIPTOR = "com.transsion.os.typeface.IFontManagerService";

    void setDefaultTypeface(String path, String hash) throws RemoteException;

    String getCurrentDefaultTypefaceHashCode() throws RemoteException;

    abstract class Stub extends Binder implements IFontManagerService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFontManagerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IFontManagerService) {
                return (IFontManagerService) local;
            }
            throw new UnsupportedOperationException("the font service stand-in runs in this process only");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

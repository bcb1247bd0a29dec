/*
 * Defines the binder contract a host uses to drive the font store's lifecycle, with a Stub that
 * the service side extends and a Proxy that the client side receives. asInterface returns the
 * local Stub when caller and service share a process, and otherwise wraps the binder in a Proxy.
 * Each Proxy method writes the interface token, adds the nullable layout params and package name
 * for window attach only, then makes a blocking transact and rethrows any remote exception.
 * Stub.onTransact checks the token, reads the same fields in the same order and dispatches to the
 * abstract method for the code.
 */
package com.transsion.fantasyfont;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.WindowManager;

/**
 * The binder ThemeFontService offers to a host app that shows the store in its own window. Calls
 * 1 to 11 follow the order of the methods below; onWindowAttach carries the host window's layout
 * params and the host's package.
 */
public interface IFontThemeService extends IInterface {
    void onStart() throws RemoteException;

    void onCreate() throws RemoteException;

    void onWindowAttach(WindowManager.LayoutParams layoutParams, String packageName) throws RemoteException;

    void onVisibleToUser() throws RemoteException;

    void onInvisibleToUser() throws RemoteException;

    void onResume() throws RemoteException;

    void onPause() throws RemoteException;

    void onStop() throws RemoteException;

    void onDestroy() throws RemoteException;

    void onRestart() throws RemoteException;

    void onClickOtherAreas() throws RemoteException;

    public static abstract class Stub extends Binder implements IFontThemeService {
        /**
         * Proxy writes this string as the interface token and Stub checks it, so both sides must
         * use the same value or enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.transsion.fantasyfont.IFontThemeService";
        /**
         * Only code 3 carries arguments; every other code sends nothing beyond the token.
         */
        static final int TRANSACTION_onWindowAttach = 3;

        public Stub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IFontThemeService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process returns null from queryLocalInterface, so it gets
            // wrapped in a Proxy that marshals each call.
            if (local == null || !(local instanceof IFontThemeService)) {
                return new Proxy(iBinder);
            }
            return (IFontThemeService) local;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query, answered before the token
            // check because the caller sends no token for it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 11 go to Binder's default handling, so the default branch of the
            // switch below is reached only by code 11.
            if (code < 1 || code > 11) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1: onStart(); break;
                case 2: onCreate(); break;
                case TRANSACTION_onWindowAttach:
                    // The leading int is the null marker Proxy writes: 0 means no params, anything
                    // else means a LayoutParams follows. The package name is read after it,
                    // matching the write order.
                    WindowManager.LayoutParams layoutParams = data.readInt() != 0
                            ? WindowManager.LayoutParams.CREATOR.createFromParcel(data) : null;
                    onWindowAttach(layoutParams, data.readString());
                    break;
                case 4: onVisibleToUser(); break;
                case 5: onInvisibleToUser(); break;
                case 6: onResume(); break;
                case 7: onPause(); break;
                case 8: onStop(); break;
                case 9: onDestroy(); break;
                case 10: onRestart(); break;
                default: onClickOtherAreas(); break;
            }
            // Writing no exception lets the Proxy's readException return normally.
            reply.writeNoException();
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IFontThemeService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Shared by every Proxy method; layoutParams and packageName are written only for code
             * 3, so the other callers pass null.
             */
            private void call(int code, WindowManager.LayoutParams layoutParams, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_onWindowAttach) {
                        if (layoutParams != null) {
                            data.writeInt(1);
                            layoutParams.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        data.writeString(packageName);
                    }
                    // Flags 0 make the call synchronous: the client waits until the Stub has run
                    // the method and written its reply.
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from the pool and go back here, also when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onStart() throws RemoteException { call(1, null, null); }
            @Override public void onCreate() throws RemoteException { call(2, null, null); }
            @Override public void onWindowAttach(WindowManager.LayoutParams layoutParams, String packageName) throws RemoteException {
                call(TRANSACTION_onWindowAttach, layoutParams, packageName);
            }
            @Override public void onVisibleToUser() throws RemoteException { call(4, null, null); }
            @Override public void onInvisibleToUser() throws RemoteException { call(5, null, null); }
            @Override public void onResume() throws RemoteException { call(6, null, null); }
            @Override public void onPause() throws RemoteException { call(7, null, null); }
            @Override public void onStop() throws RemoteException { call(8, null, null); }
            @Override public void onDestroy() throws RemoteException { call(9, null, null); }
            @Override public void onRestart() throws RemoteException { call(10, null, null); }
            @Override public void onClickOtherAreas() throws RemoteException { call(11, null, null); }
        }
    }
}

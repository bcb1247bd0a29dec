/*
 * Binder interface for a callback that receives one int action code. Stub is the receiving side,
 * unpacking transaction 1 in onTransact. Proxy is the calling side, packing the code into a Parcel
 * and sending it through transact. asInterface picks between them: it returns the local Stub in
 * the same process and wraps a remote binder in a Proxy.
 */
package com.transsion.tudcui.ext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskCallback extends IInterface {
    void actionPerformed(int action) throws RemoteException;

    public static abstract class Stub extends Binder implements ITaskCallback {
        private static final String DESCRIPTOR = "com.transsion.tudcui.ext.ITaskCallback";
        /**
         * Both sides must use the same code. 1 is IBinder.FIRST_CALL_TRANSACTION, the first code
         * for user calls.
         */
        static final int TRANSACTION_actionPerformed = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. In-process binders are returned directly, so calls skip parcelling.
         */
        public static ITaskCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof ITaskCallback)) {
                return new Proxy(iBinder);
            }
            return (ITaskCallback) local;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_actionPerformed) {
                // Checks the token that Proxy wrote with writeInterfaceToken; a mismatch throws
                // SecurityException.
                data.enforceInterface(DESCRIPTOR);
                actionPerformed(data.readInt());
                reply.writeNoException();
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITaskCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void actionPerformed(int action) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(action);
                    // Flags 0 make this a synchronous call: the caller waits until the remote
                    // actionPerformed returns. readException then rethrows any exception sent
                    // back.
                    this.mRemote.transact(TRANSACTION_actionPerformed, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they are released whether transact
                    // succeeds or fails.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

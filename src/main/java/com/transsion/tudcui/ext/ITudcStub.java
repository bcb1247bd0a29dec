/*
 * Binder interface for the account service, with ten calls covering login state, login and logout,
 * callback registration, the profile and the token. A service extends Stub and implements the
 * methods; onTransact unpacks each transaction code, calls the method and writes the result.
 * Clients pass the service's binder to Stub.asInterface and get either the service object itself,
 * within the same process, or a Proxy that packs each call into a Parcel. Proxy writes and
 * onTransact reads arguments and results in the same order, so both sides must change together.
 */
package com.transsion.tudcui.ext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The account service's interface for bound clients, as AIDL would make it.
 */
public interface ITudcStub extends IInterface {
    boolean isLogin() throws RemoteException;

    void login(boolean showUi) throws RemoteException;

    void logout() throws RemoteException;

    void registerCallback(ITaskCallback callback) throws RemoteException;

    void unregisterCallback(ITaskCallback callback) throws RemoteException;

    void enterProfile() throws RemoteException;

    void syncProfile() throws RemoteException;

    InternalProfile getProfile() throws RemoteException;

    long getOpenId() throws RemoteException;

    String getToken() throws RemoteException;

    /**
     * Server side: the constructor registers this object under DESCRIPTOR, so queryLocalInterface
     * finds it in the same process.
     */
    public static abstract class Stub extends Binder implements ITudcStub {
        private static final String DESCRIPTOR = "com.transsion.tudcui.ext.ITudcStub";
        /**
         * Transaction codes 1 to 10, one per method; the range check in onTransact relies on
         * isLogin being the lowest and getToken the highest.
         */
        static final int TRANSACTION_isLogin = 1;
        static final int TRANSACTION_login = 2;
        static final int TRANSACTION_logout = 3;
        static final int TRANSACTION_registerCallback = 4;
        static final int TRANSACTION_unregisterCallback = 5;
        static final int TRANSACTION_enterProfile = 6;
        static final int TRANSACTION_syncProfile = 7;
        static final int TRANSACTION_getProfile = 8;
        static final int TRANSACTION_getOpenId = 9;
        static final int TRANSACTION_getToken = 10;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A local object is returned as is and skips parceling; any other
         * binder is wrapped in a Proxy.
         */
        public static ITudcStub asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITudcStub) {
                return (ITudcStub) local;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's interface query with DESCRIPTOR.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 10 go to Binder's own handling.
            if (code < TRANSACTION_isLogin || code > TRANSACTION_getToken) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the interface token that Proxy.call writes first.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // Methods with results write the no-exception header, then the value, and return;
                // booleans travel as int 1 or 0.
                case TRANSACTION_isLogin:
                    boolean login = isLogin();
                    reply.writeNoException();
                    reply.writeInt(login ? 1 : 0);
                    return true;
                case TRANSACTION_login:
                    // Reads the one int that Proxy.login writes; any nonzero value means true.
                    login(data.readInt() != 0);
                    break;
                case TRANSACTION_logout:
                    logout();
                    break;
                case TRANSACTION_registerCallback:
                    // Rebuilds the client's callback from the binder the proxy wrote.
                    registerCallback(ITaskCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(ITaskCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_enterProfile:
                    enterProfile();
                    break;
                case TRANSACTION_syncProfile:
                    syncProfile();
                    break;
                case TRANSACTION_getProfile:
                    InternalProfile profile = getProfile();
                    reply.writeNoException();
                    // An int flag comes before the profile: 0 for null, or 1 followed by its
                    // fields, matching Proxy.getProfile.
                    if (profile == null) {
                        reply.writeInt(0);
                    } else {
                        reply.writeInt(1);
                        profile.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    return true;
                case TRANSACTION_getOpenId:
                    long openId = getOpenId();
                    reply.writeNoException();
                    reply.writeLong(openId);
                    return true;
                // Only getToken (code 10) reaches default, since the range check admits only 1 to
                // 10.
                default:
                    String token = getToken();
                    reply.writeNoException();
                    reply.writeString(token);
                    return true;
            }
            // The void calls break out to here and reply with just the no-exception header.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side: each method makes one call and reads the reply in the order onTransact
         * wrote it.
         */
        private static class Proxy implements ITudcStub {
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call; the reply is the caller's to read and recycle. */
            private Parcel call(int code, Integer intArg, IInterface binderArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null intArg means no int is written; when both are given, the int goes
                    // before the binder.
                    if (intArg != null) {
                        data.writeInt(intArg);
                    }
                    if (binderArg != null) {
                        data.writeStrongBinder(binderArg.asBinder());
                    }
                    // Flags 0 makes a two-way call that blocks until the service replies.
                    mRemote.transact(code, data, reply, 0);
                    // Throws here if the reply carries an exception instead of the no-exception
                    // header.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isLogin() throws RemoteException {
                Parcel reply = call(TRANSACTION_isLogin, null, null);
                boolean login = reply.readInt() != 0;
                reply.recycle();
                return login;
            }

            @Override
            public void login(boolean showUi) throws RemoteException {
                call(TRANSACTION_login, showUi ? 1 : 0, null).recycle();
            }

            @Override
            public void logout() throws RemoteException {
                call(TRANSACTION_logout, null, null).recycle();
            }

            @Override
            public void registerCallback(ITaskCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, null, callback).recycle();
            }

            @Override
            public void unregisterCallback(ITaskCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, null, callback).recycle();
            }

            @Override
            public void enterProfile() throws RemoteException {
                call(TRANSACTION_enterProfile, null, null).recycle();
            }

            @Override
            public void syncProfile() throws RemoteException {
                call(TRANSACTION_syncProfile, null, null).recycle();
            }

            @Override
            public InternalProfile getProfile() throws RemoteException {
                Parcel reply = call(TRANSACTION_getProfile, null, null);
                // Reads the null flag first; the fields follow only when it is nonzero.
                InternalProfile profile = reply.readInt() != 0 ? InternalProfile.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return profile;
            }

            @Override
            public long getOpenId() throws RemoteException {
                Parcel reply = call(TRANSACTION_getOpenId, null, null);
                long openId = reply.readLong();
                reply.recycle();
                return openId;
            }

            @Override
            public String getToken() throws RemoteException {
                Parcel reply = call(TRANSACTION_getToken, null, null);
                String token = reply.readString();
                reply.recycle();
                return token;
            }
        }
    }
}

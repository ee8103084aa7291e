/*
 * Binder interface for creating a button view across processes, with two newPlusOneButton
 * overloads that differ only in their last argument, an int requestCode or a String accountName.
 * Stub receives transactions 1 and 2, reads the arguments in a fixed order, calls the local
 * implementation and writes back the result binder. Proxy does the reverse for a remote caller.
 * Both sides must write and read the interface token and the arguments in the same order.
 */
package com.google.android.gms.plus.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlusOneButtonCreator extends IInterface {

    public abstract com.google.android.gms.a.a_2 newPlusOneButton(com.google.android.gms.a.a_2 wrapper, int size, int annotation, String url, int requestCode)
            throws RemoteException;

    public abstract com.google.android.gms.a.a_2 newPlusOneButton(com.google.android.gms.a.a_2 wrapper, int size, int annotation, String url, String accountName)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IPlusOneButtonCreator {

        /**
         * A null binder yields null rather than a proxy.
         */
        public static IPlusOneButtonCreator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // When the implementation lives in the same process, it is returned directly and no
            // parceling happens.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
            if (localInterface instanceof IPlusOneButtonCreator) {
                return (IPlusOneButtonCreator) localInterface;
            }
            // Otherwise, each call wraps the binder in a new Proxy.
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            com.google.android.gms.a.a_2 result;
            switch (code) {
                default:
                    // Codes other than those listed go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                // This code only writes the descriptor string and does not check an interface
                // token.
                case 1598968902:
                    reply.writeString("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    return true;
                case 1:
                    // Checks the token written by Proxy's writeInterfaceToken and throws if it
                    // does not match.
                    data.enforceInterface("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    // Java evaluates arguments left to right, so the reads follow Proxy's write
                    // order: binder, size, annotation, url, requestCode.
                    result = newPlusOneButton(com.google.android.gms.a.a_2.a_3.a(data.readStrongBinder()), data.readInt(), data.readInt(), data.readString(), data.readInt());
                    // The no-exception marker comes before the result, so Proxy's readException
                    // passes and it then reads the binder.
                    reply.writeNoException();
                    // A null result is sent as a null binder.
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                case 2:
                    data.enforceInterface("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    // The same as transaction 1, except that the last argument is read as a
                    // String.
                    result = newPlusOneButton(com.google.android.gms.a.a_2.a_3.a(data.readStrongBinder()), data.readInt(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
            }
        }

        private static class Proxy
                implements IPlusOneButtonCreator {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public com.google.android.gms.a.a_2 newPlusOneButton(com.google.android.gms.a.a_2 wrapper, int size, int annotation, String url, int requestCode)
                    throws RemoteException {
                // Pooled parcels are recycled in the finally block, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    // A null wrapper is sent as a null binder, which the Stub side reads back.
                    data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    data.writeInt(size);
                    data.writeInt(annotation);
                    data.writeString(url);
                    data.writeInt(requestCode);
                    // Flags 0 make this a blocking call that waits for the reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception that the remote side wrote into the reply.
                    reply.readException();
                    return com.google.android.gms.a.a_2.a_3.a(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public com.google.android.gms.a.a_2 newPlusOneButton(com.google.android.gms.a.a_2 wrapper, int size, int annotation, String url, String accountName)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    data.writeInt(size);
                    data.writeInt(annotation);
                    data.writeString(url);
                    data.writeString(accountName);
                    // Transaction 2 matches the Stub case that reads accountName as a String.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    return com.google.android.gms.a.a_2.a_3.a(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

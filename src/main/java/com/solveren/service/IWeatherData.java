/*
 * The Java that AIDL generates from:
 *   interface IWeatherData {
 *       twcCurrentConditions getCurrentConditions(String loc);
 *       twcForecast getForecast(String loc);
 *       void monitorLoc(String loc, int id, boolean showNotification, String units, String ringtone, boolean vibrate);
 *       void unMonitorLoc(String loc);
 *       void getWeatherUpdate();
 *       void registerWeatherChangedCallback(String locid, IWeatherServiceWeatherChangedCallback cb);
 *       void unRegisterWeatherChangedCallback(IWeatherServiceWeatherChangedCallback cb);
 *   }
 */
package com.solveren.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.data.twcForecast;

/** The weather service's binder: the weather of places, and callbacks when it changes. */
public interface IWeatherData extends IInterface {

    twcCurrentConditions getCurrentConditions(String loc) throws RemoteException;

    twcForecast getForecast(String loc) throws RemoteException;

    void monitorLoc(String loc, int id, boolean showNotification, String units, String ringtone, boolean vibrate) throws RemoteException;

    void unMonitorLoc(String loc) throws RemoteException;

    void getWeatherUpdate() throws RemoteException;

    void registerWeatherChangedCallback(String locid, IWeatherServiceWeatherChangedCallback cb) throws RemoteException;

    void unRegisterWeatherChangedCallback(IWeatherServiceWeatherChangedCallback cb) throws RemoteException;

    /** The service's side. */
    abstract class Stub extends Binder implements IWeatherData {
        private static final String DESCRIPTOR = "com.solveren.service.IWeatherData";
        /**
         * The codes are consecutive and shared by the Stub and the Proxy, so both ends must agree
         * on their order.
         */
        static final int TRANSACTION_getCurrentConditions = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getForecast = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_monitorLoc = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unMonitorLoc = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getWeatherUpdate = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerWeatherChangedCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_unRegisterWeatherChangedCallback = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the service's own process this returns the Stub itself, and calls skip marshalling.
         * Otherwise it returns a Proxy that sends them over the binder. A null binder gives null.
         */
        public static IWeatherData asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWeatherData ? (IWeatherData) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reply layout for both getters: the no-exception header, then 1 followed by the
         * parcelable, or 0 alone for null. The Proxy reads that flag before creating the object.
         */
        private static void writeResult(Parcel reply, Parcelable result) {
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before any token check, since that query carries no
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the seven defined ones are left to Binder's default handling.
            if (code < TRANSACTION_getCurrentConditions || code > TRANSACTION_unRegisterWeatherChangedCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the interface token that the Proxy's start() writes first.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
            case TRANSACTION_getCurrentConditions:
                // Getters return here, after writeResult has already written the no-exception
                // header.
                writeResult(reply, getCurrentConditions(data.readString()));
                return true;
            case TRANSACTION_getForecast:
                writeResult(reply, getForecast(data.readString()));
                return true;
            case TRANSACTION_monitorLoc:
                // Arguments are read in the order the Proxy writes them, with booleans sent as
                // ints and any nonzero value read as true.
                monitorLoc(data.readString(), data.readInt(), data.readInt() != 0, data.readString(), data.readString(), data.readInt() != 0);
                break;
            case TRANSACTION_unMonitorLoc:
                unMonitorLoc(data.readString());
                break;
            case TRANSACTION_getWeatherUpdate:
                getWeatherUpdate();
                break;
            case TRANSACTION_registerWeatherChangedCallback:
                // The callback binder becomes the local callback object or a proxy to it, and a
                // null binder becomes null.
                registerWeatherChangedCallback(data.readString(), IWeatherServiceWeatherChangedCallback.Stub.asInterface(data.readStrongBinder()));
                break;
            // The range check above leaves unRegisterWeatherChangedCallback as the only code that
            // can reach this branch.
            default:
                unRegisterWeatherChangedCallback(IWeatherServiceWeatherChangedCallback.Stub.asInterface(data.readStrongBinder()));
                break;
            }
            // The void calls share this no-exception header, which the Proxy's readException
            // expects.
            reply.writeNoException();
            return true;
        }

        /** The calling side, in another process. */
        private static class Proxy implements IWeatherData {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends the call; the reply is read by the caller, then recycled. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows here any exception that the service wrote into the reply.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every request begins with the interface token that onTransact enforces.
             */
            private Parcel start() {
                final Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public twcCurrentConditions getCurrentConditions(String loc) throws RemoteException {
                final Parcel data = start();
                data.writeString(loc);
                final Parcel reply = call(TRANSACTION_getCurrentConditions, data);
                try {
                    // A 0 flag means the service returned null.
                    return reply.readInt() != 0 ? twcCurrentConditions.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public twcForecast getForecast(String loc) throws RemoteException {
                final Parcel data = start();
                data.writeString(loc);
                final Parcel reply = call(TRANSACTION_getForecast, data);
                try {
                    return reply.readInt() != 0 ? twcForecast.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void monitorLoc(String loc, int id, boolean showNotification, String units, String ringtone, boolean vibrate) throws RemoteException {
                final Parcel data = start();
                data.writeString(loc);
                data.writeInt(id);
                data.writeInt(showNotification ? 1 : 0);
                data.writeString(units);
                data.writeString(ringtone);
                data.writeInt(vibrate ? 1 : 0);
                // Void calls still wait for the reply, so a remote exception surfaces, then they
                // recycle it.
                call(TRANSACTION_monitorLoc, data).recycle();
            }

            @Override
            public void unMonitorLoc(String loc) throws RemoteException {
                final Parcel data = start();
                data.writeString(loc);
                call(TRANSACTION_unMonitorLoc, data).recycle();
            }

            @Override
            public void getWeatherUpdate() throws RemoteException {
                call(TRANSACTION_getWeatherUpdate, start()).recycle();
            }

            @Override
            public void registerWeatherChangedCallback(String locid, IWeatherServiceWeatherChangedCallback cb) throws RemoteException {
                final Parcel data = start();
                data.writeString(locid);
                // A null callback is sent as a null binder, and the service's side sees null.
                data.writeStrongBinder(cb == null ? null : cb.asBinder());
                call(TRANSACTION_registerWeatherChangedCallback, data).recycle();
            }

            @Override
            public void unRegisterWeatherChangedCallback(IWeatherServiceWeatherChangedCallback cb) throws RemoteException {
                final Parcel data = start();
                data.writeStrongBinder(cb == null ? null : cb.asBinder());
                call(TRANSACTION_unRegisterWeatherChangedCallback, data).recycle();
            }
        }
    }
}

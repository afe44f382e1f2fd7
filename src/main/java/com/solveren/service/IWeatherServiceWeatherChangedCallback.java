/*
 * The Java that AIDL generates from:
 *   interface IWeatherServiceWeatherChangedCallback {
 *       void currentConditionsChanged(in twcCurrentConditions cc);
 *       void forecastChanged(in twcForecast fc);
 *   }
 */
package com.solveren.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.data.twcForecast;

/** Told by the weather service when a place's conditions or forecast change. */
public interface IWeatherServiceWeatherChangedCallback extends IInterface {

    void currentConditionsChanged(twcCurrentConditions cc) throws RemoteException;

    void forecastChanged(twcForecast fc) throws RemoteException;

    /** The receiving side. */
    abstract class Stub extends Binder implements IWeatherServiceWeatherChangedCallback {
        private static final String DESCRIPTOR = "com.solveren.service.IWeatherServiceWeatherChangedCallback";
        static final int TRANSACTION_currentConditionsChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_forecastChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWeatherServiceWeatherChangedCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWeatherServiceWeatherChangedCallback ? (IWeatherServiceWeatherChangedCallback) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each call code checks the token, then reads a flag and the parcelable, mirroring how
            // the Proxy's call writes them.
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_currentConditionsChanged:
                data.enforceInterface(DESCRIPTOR);
                // A 0 flag delivers null to the callback.
                currentConditionsChanged(data.readInt() != 0 ? twcCurrentConditions.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            case TRANSACTION_forecastChanged:
                data.enforceInterface(DESCRIPTOR);
                forecastChanged(data.readInt() != 0 ? twcForecast.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        /** The calling side, in another process. */
        private static class Proxy implements IWeatherServiceWeatherChangedCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void currentConditionsChanged(twcCurrentConditions cc) throws RemoteException {
                call(TRANSACTION_currentConditionsChanged, cc);
            }

            @Override
            public void forecastChanged(twcForecast fc) throws RemoteException {
                call(TRANSACTION_forecastChanged, fc);
            }

            /**
             * Both notifications share this path, which writes the token, then a 1 and the value,
             * or a 0 for null. Flags 0 make the transaction wait for the reply, and readException
             * rethrows a failure raised in the receiver. Both parcels are recycled in the finally
             * block.
             */
            private void call(int code, android.os.Parcelable value) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (value != null) {
                        data.writeInt(1);
                        // Written with flags 0, since this is an argument rather than a return
                        // value.
                        value.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Defines nine one-way callbacks and the Binder plumbing to deliver them within or across
 * processes. They report BLE support, adapter errors, found devices, connection changes, dialog
 * requests and light scan results. A sender obtains an implementation through Stub.asInterface: in
 * the same process it gets the local Stub itself, otherwise a Proxy that packs each call into a
 * Parcel and transacts it. On the receiving side, Stub.onTransact unpacks the Parcel by
 * transaction code and invokes the matching method. Every Proxy call uses FLAG_ONEWAY, so no reply
 * is written and the caller does not wait.
 */
package com.yy.bluetooth.le.wakeuplight.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBleServiceCallback extends IInterface {
    public abstract class Stub extends Binder implements IBleServiceCallback {
        /**
         * Token written by every Proxy call and checked by every onTransact case; if the two ends
         * disagree, enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.yy.bluetooth.le.wakeuplight.service.IBleServiceCallback";

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION, for example deviceFound is
         * FIRST_CALL_TRANSACTION + 2. Sender and receiver must use identical numbering, so
         * inserting or renumbering one shifts which method the other side dispatches to.
         */
        static final int TRANSACTION_isBleSupported = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isBleAdapterError = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_deviceFound = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_deviceConnected = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_deviceDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_deviceConnectFail = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_displayRebootBleDialog = (IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_displayOpenLightDialog = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_hasScanLight = (IBinder.FIRST_CALL_TRANSACTION + 8);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface can
            // find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBleServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IBleServiceCallback asInterface(IBinder obj) {
            // A null binder gives a null callback rather than a Proxy wrapping nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process case: the Stub is returned directly, so calls run as ordinary
            // synchronous method calls without Parcel copying or the one-way flag.
            if (((iin != null) && (iin instanceof IBleServiceCallback))) {
                return ((IBleServiceCallback) iin);
            }
            // Otherwise the binder is wrapped so that each call is marshalled and sent through
            // transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query; this is the only case that writes to
                // reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isBleSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0_isBleSupported;
                    // Booleans travel as ints, and any non-zero value reads as true, matching the
                    // Proxy's 1/0 encoding.
                    _arg0_isBleSupported = 0 != data.readInt();
                    this.isBleSupported(_arg0_isBleSupported);
                    return true;
                }
                case TRANSACTION_isBleAdapterError: {
                    data.enforceInterface(DESCRIPTOR);
                    this.isBleAdapterError();
                    return true;
                }
                case TRANSACTION_deviceFound: {
                    data.enforceInterface(DESCRIPTOR);
                    BDevice _arg0_device;
                    // A leading int says whether a BDevice follows: 0 means the sender passed
                    // null, and BDevice.CREATOR reads the device fields only when the flag is
                    // non-zero.
                    if (0 != data.readInt()) {
                        _arg0_device = BDevice.CREATOR.createFromParcel(data);
                    } else {
                        _arg0_device = null;
                    }
                    this.deviceFound(_arg0_device);
                    return true;
                }
                case TRANSACTION_deviceConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_address;
                    // readString returns exactly what the Proxy's writeString wrote, including
                    // null.
                    _arg0_address = data.readString();
                    this.deviceConnected(_arg0_address);
                    return true;
                }
                case TRANSACTION_deviceDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_address;
                    _arg0_address = data.readString();
                    this.deviceDisconnected(_arg0_address);
                    return true;
                }
                case TRANSACTION_deviceConnectFail: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_address;
                    _arg0_address = data.readString();
                    this.deviceConnectFail(_arg0_address);
                    return true;
                }
                case TRANSACTION_displayRebootBleDialog:{
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_message;
                    _arg0_message = data.readString();
                    this.displayRebootBleDialog(_arg0_message);
                    return true;
                }
                case TRANSACTION_displayOpenLightDialog:{
                    data.enforceInterface(DESCRIPTOR);
                    this.displayOpenLightDialog();
                    return true;
                }
                case TRANSACTION_hasScanLight:{
                    data.enforceInterface(DESCRIPTOR);
                    boolean _isHasLight = false;
                    _isHasLight = 0 != data.readInt();

                    this.hasScanLight(_isHasLight);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy接口类，主要的方法全部在这里
         */
        private static class Proxy implements IBleServiceCallback {
            /**
             * Binder every call is sent through; asBinder hands back this same object rather than
             * the Proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; returns the same token each call writes first.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void isBleSupported(boolean isSupported) throws RemoteException {
                // Each call takes a pooled Parcel and recycles it in finally, so it returns to the
                // pool even when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt((!isSupported) ? 0 : 1);
                    // With a null reply and FLAG_ONEWAY, transact returns without waiting for the
                    // receiver, and exceptions thrown inside the receiver's method do not come
                    // back to this caller.
                    mRemote.transact(TRANSACTION_isBleSupported, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void isBleAdapterError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isBleAdapterError, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void deviceFound(BDevice device) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the device's fields, or only 0 for null; this order
                    // must mirror what the deviceFound case in onTransact reads.
                    if ((device != null)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_deviceFound, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void deviceConnected(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A single string follows the token, read back in the same position by
                    // readString.
                    _data.writeString(address);
                    mRemote.transact(TRANSACTION_deviceConnected, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void deviceDisconnected(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    mRemote.transact(TRANSACTION_deviceDisconnected, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void deviceConnectFail(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    mRemote.transact(TRANSACTION_deviceConnectFail, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void displayRebootBleDialog(String message)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The message may be null; it is passed through as written.
                    _data.writeString(message);
                    mRemote.transact(TRANSACTION_displayRebootBleDialog, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void displayOpenLightDialog() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments: only the token is written before the transaction.
                    mRemote.transact(TRANSACTION_displayOpenLightDialog, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void hasScanLight(boolean ishasLight) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0 and decoded as non-zero in onTransact.
                    _data.writeInt((!ishasLight) ? 0 : 1);
                    mRemote.transact(TRANSACTION_hasScanLight, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

    public void isBleSupported(boolean isSupported) throws RemoteException;

    public void isBleAdapterError() throws RemoteException;

    /**
     * device may be null; through a Proxy that is sent as a 0 flag and arrives as null.
     */
    public void deviceFound(BDevice device) throws RemoteException;

    public void deviceConnected(String address) throws RemoteException;

    public void deviceDisconnected(String address) throws RemoteException;

    public void deviceConnectFail(String address) throws RemoteException;

    public void displayRebootBleDialog(String message) throws RemoteException;

    public void displayOpenLightDialog() throws RemoteException;

    public void hasScanLight(boolean isMatch) throws RemoteException;
}

/*
 * Declares the Bluetooth lamp controls as a Binder interface between pages and the service:
 * scanning, connecting, colour writes, timed and flowing colour changes, shake mode, automatic
 * reconnection and status queries. Proxy packs each call's arguments into a Parcel and sends them
 * with the call's transaction code. Stub.onTransact reads them back in the same order, calls the
 * service's implementation, then writes a no-exception header and any result. asInterface returns
 * the local Stub within the same process and a Proxy across processes. registerCallback is the one
 * call that carries a binder, which lets the service call back into a page through
 * IBleServiceCallback.
 */
package com.yy.bluetooth.le.wakeuplight.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IBleService extends IInterface {
    public abstract class Stub extends Binder implements IBleService {
        /**
         * Token written first in every Proxy call and checked by enforceInterface in each
         * onTransact case. It is also the key that lets queryLocalInterface find a local Stub.
         */
        private static final String DESCRIPTOR = "com.yy.bluetooth.le.wakeuplight.service.IBleService";

        /**
         * Codes +0 to +20 follow the method declarations in order, so writeColor is
         * FIRST_CALL_TRANSACTION + 6 and getCurrentBleState is + 20. Both ends must share this
         * table, or a call runs the wrong method with misread arguments.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_startBleScan = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_stopBleScan = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_connectDevice = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_stopConnectDevice = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_writeColor = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_turnDelay = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_colorFlow = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_clear = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_stopColorFlow = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getConnectedDevice = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_setGradual = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_openShake = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_startAutoBle = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_stopAutoBle = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_isWifiConnecting = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_resumeAutoBle = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_rebootBle = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_setMode = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_getCurrentBleState = (IBinder.FIRST_CALL_TRANSACTION + 20);

        public Stub() {
            // Registers under DESCRIPTOR, so a same-process asInterface returns this object and
            // calls skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBleService asInterface(IBinder obj) {
            // A null binder gives null.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the caller uses the service object directly, so arguments such
            // as arrays are passed by reference and not copied through a Parcel.
            if (((iin != null) && (iin instanceof IBleService))) {
                return ((IBleService) iin);
            }
            // Otherwise every call goes through a Proxy and is marshalled.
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
                // Answers the framework's interface-name query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Each case checks the token first, so a Parcel written for another interface
                    // fails with SecurityException before its arguments are read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Rebuilds the callback from the received binder through
                    // IBleServiceCallback.Stub.asInterface, giving the service an object whose
                    // calls reach the page that registered it.
                    IBleServiceCallback _arg1 = IBleServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // The key is read first and passed along with the callback; unregisterCallback
                    // later sends the key alone.
                    this.registerCallback(_arg0, _arg1);
                    // Header that the Proxy's readException checks before the call returns to the
                    // caller.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Only the key is read, and the callback is not sent again.
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startBleScan: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startBleScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopBleScan: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopBleScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // The address string is the only argument.
                    String _arg0 = data.readString();
                    this.connectDevice(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopConnectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.stopConnectDevice(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_writeColor: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads address, then red, green, blue and bright, in the order
                    // Proxy.writeColor writes them. All four are plain ints, so swapping two reads
                    // would swap channels without any error.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    this.writeColor(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_turnDelay: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // time is read before state, both as ints.
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.turnDelay(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_colorFlow: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Each createIntArray reads one length-prefixed array, in the order red,
                    // green, blue, bright, time. An array sent as null (length -1) arrives as
                    // null.
                    int[] _arg1 = data.createIntArray();
                    int[] _arg2 = data.createIntArray();
                    int[] _arg3 = data.createIntArray();
                    int[] _arg4 = data.createIntArray();
                    int[] _arg5 = data.createIntArray();
                    this.colorFlow(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clear: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clear();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopColorFlow: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.stopColorFlow(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getConnectedDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // writeTypedList writes the count and then each BDevice through its
                    // writeToParcel, and the Proxy rebuilds them with BDevice.CREATOR. A null list
                    // travels as -1 and comes back null.
                    List<BDevice> _result = this.getConnectedDevice();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_setGradual: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // mode follows the address as a single int.
                    this.setGradual(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openShake: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean comes first as an int, nonzero meaning true, ahead of the four
                    // colour ints.
                    boolean _arg0 = 0 != data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    this.openShake(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startAutoBle: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.startAutoBle(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopAutoBle: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopAutoBle();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isWifiConnecting: {
                    data.enforceInterface(DESCRIPTOR);
                    // isWifiConnecting receives a boolean argument and returns nothing; a nonzero
                    // int reads as true.
                    boolean _arg0 = 0 != data.readInt();
                    this.isWifiConnecting(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeAutoBle: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeAutoBle();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_rebootBle: {
                    data.enforceInterface(DESCRIPTOR);
                    this.rebootBle();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // mode is read before strategy.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.setMode(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentBleState: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCurrentBleState();
                    reply.writeNoException();
                    // The string follows the no-exception header, and a null result is written so
                    // that readString returns null.
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not listed fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side holding the service's binder. Every method follows the same steps: obtain
         * data and reply Parcels, write DESCRIPTOR and the arguments, transact with flags 0, call
         * readException, read any result, then recycle both Parcels in finally.
         */
        private static class Proxy implements IBleService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so handing this Proxy on passes the service itself.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(String key, IBleServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // A null callback is sent as a null binder. Otherwise the callback's own
                    // binder goes across, which is how the service can later call into this
                    // process.
                    _data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
                    // Flags 0 makes this a two-way call: the thread blocks until the service's
                    // onTransact returns and the reply is filled.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows an exception the service recorded in the reply. Transport failures,
                    // such as a dead service, surface from transact as RemoteException instead.
                    _reply.readException();
                } finally {
                    // Recycled in finally, so both pooled Parcels return even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startBleScan() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startBleScan, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopBleScan() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopBleScan, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connectDevice(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The address string is the only argument, and the Stub reads it back with
                    // readString.
                    _data.writeString(address);
                    mRemote.transact(Stub.TRANSACTION_connectDevice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopConnectDevice(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    mRemote.transact(Stub.TRANSACTION_stopConnectDevice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void writeColor(String address, int red, int green, int blue, int bright) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order is address, red, green, blue, bright, matching the five reads in
                    // the Stub's writeColor case.
                    _data.writeString(address);
                    _data.writeInt(red);
                    _data.writeInt(green);
                    _data.writeInt(blue);
                    _data.writeInt(bright);
                    mRemote.transact(Stub.TRANSACTION_writeColor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void turnDelay(String address, int time, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    // time goes before state, both as plain ints, in the order turnDelay's case
                    // reads them.
                    _data.writeInt(time);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_turnDelay, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void colorFlow(String address, int[] red, int[] green, int[] blue, int[] bright, int[] time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    // writeIntArray writes each array's length and then its elements, or -1 for
                    // null, so each array keeps its own length on the wire.
                    _data.writeIntArray(red);
                    _data.writeIntArray(green);
                    _data.writeIntArray(blue);
                    _data.writeIntArray(bright);
                    _data.writeIntArray(time);
                    mRemote.transact(Stub.TRANSACTION_colorFlow, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clear() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, because clear takes no address.
                    mRemote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopColorFlow(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    mRemote.transact(Stub.TRANSACTION_stopColorFlow, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<BDevice> getConnectedDevice() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<BDevice> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConnectedDevice, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds each device with BDevice.CREATOR after the header, and returns null
                    // when the service wrote a null list.
                    _result = _reply.createTypedArrayList(BDevice.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Across processes these BDevice objects are new copies, so changing them does not
                // touch the service's state.
                return _result;
            }

            @Override
            public void setGradual(String address, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_setGradual, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openShake(boolean open, int red, int green, int blue, int bright) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // open goes first as 1 or 0, before red, green, blue and bright.
                    _data.writeInt((!open) ? 0 : 1);
                    _data.writeInt(red);
                    _data.writeInt(green);
                    _data.writeInt(blue);
                    _data.writeInt(bright);
                    mRemote.transact(Stub.TRANSACTION_openShake, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startAutoBle(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    mRemote.transact(Stub.TRANSACTION_startAutoBle, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopAutoBle() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopAutoBle, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void isWifiConnecting(boolean wifiConnecting) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0, like the other boolean arguments.
                    _data.writeInt((!wifiConnecting) ? 0 : 1);
                    mRemote.transact(Stub.TRANSACTION_isWifiConnecting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resumeAutoBle() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resumeAutoBle, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void rebootBle() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_rebootBle, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setMode(int mode, int strategy) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // mode is written before strategy, the order setMode's case reads them.
                    _data.writeInt(mode);
                    _data.writeInt(strategy);
                    mRemote.transact(Stub.TRANSACTION_setMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCurrentBleState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentBleState, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, since the Stub wrote it after the header. A null
                    // string comes back as null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * The methods are in the same order as the TRANSACTION_ codes. A new one needs a code, an
     * onTransact case and a Proxy method that agree on argument order and types.
     */
    public void registerCallback(String key, IBleServiceCallback cb) throws RemoteException;

    public void unregisterCallback(String key) throws RemoteException;

    public void startBleScan() throws RemoteException;

    public void stopBleScan() throws RemoteException;

    public void connectDevice(String address) throws RemoteException;

    public void stopConnectDevice(String address) throws RemoteException;

    /**
     * Sends address, red, green, blue, bright in this order, and the Stub reads them back in the
     * same order.
     */
    public void writeColor(String address, int red, int green, int blue, int bright) throws RemoteException;

    public void turnDelay(String address, int time, int state) throws RemoteException;

    /**
     * Across processes the arrays are copied through the Parcel. In the same process the service
     * receives the caller's own arrays, so a later change by either side is visible to the other.
     */
    public void colorFlow(String address, int[] red, int[] green, int[] blue, int[] bright, int[] time) throws RemoteException;

    public void clear() throws RemoteException;

    public void stopColorFlow(String address) throws RemoteException;

    /**
     * In the same process the caller gets the service's own list object; across processes it gets
     * copies rebuilt with BDevice.CREATOR.
     */
    public List<BDevice> getConnectedDevice() throws RemoteException;

    public void setGradual(String address, int mode) throws RemoteException;

    /**
     * Unlike writeColor, this takes no address: the flag is followed by the four colour values
     * only.
     */
    public void openShake(boolean open, int red, int green, int blue, int bright) throws RemoteException;

    /**
     * startAutoBle takes an address, while stopAutoBle and resumeAutoBle below send only the
     * token.
     */
    public void startAutoBle(String address) throws RemoteException;

    public void stopAutoBle() throws RemoteException;

    /**
     * Takes the flag as input and returns void, so the caller learns nothing back from this call.
     */
    public void isWifiConnecting(boolean wifiConnecting) throws RemoteException;

    public void resumeAutoBle() throws RemoteException;

    public void rebootBle() throws RemoteException;

    public void setMode(int mode, int strategy) throws RemoteException;

    /**
     * The result is the String that the Proxy reads with readString from the reply.
     */
    public String getCurrentBleState() throws RemoteException;
}

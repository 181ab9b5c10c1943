/*
 * Declares the music, alarm and story calls the alarm service offers, carried over Binder. Stub is
 * the service side: onTransact checks the interface token, reads the arguments for each
 * transaction code and calls the method. Proxy is the client side: each method writes the token
 * and arguments into a Parcel, calls transact and reads the reply. asInterface picks between them,
 * returning the service object itself in the same process and a Proxy otherwise. Both sides must
 * use the same codes and the same argument order and types, and every call waits for the reply
 * because flags is 0.
 */
package com.yy.bluetooth.le.wakeuplight.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IAlarmService extends IInterface {
    public abstract class Stub extends Binder implements IAlarmService {
        /**
         * Every Proxy call writes this token first, and enforceInterface checks it, so a Parcel
         * from another interface is rejected with a SecurityException before any argument is read.
         * It is also the key for the local-object lookup.
         */
        private static final String DESCRIPTOR = "com.yy.bluetooth.le.wakeuplight.service.IAlarmService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in method order, so playMusic is
         * FIRST_CALL_TRANSACTION + 4. Inserting a method in the middle renumbers every later code
         * on both sides.
         */
        static final int TRANSACTION_restartMusic = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_pauseMusic = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stopPlay = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setVolume = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_playMusic = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_updateAlarm = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getWaitingDownload = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_playStory = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_storySeekTo = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_stopStoryProgress = (IBinder.FIRST_CALL_TRANSACTION + 9);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // object and asInterface skips the Proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAlarmService asInterface(IBinder obj) {
            // A null binder gives null.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAlarmService))) {
                return ((IAlarmService) iin);
            }
            // The binder belongs to another process or has no local implementation of this
            // interface, so calls are marshalled through Parcels.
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
                // Answers the framework's interface-name query with DESCRIPTOR, without a token
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_restartMusic: {
                    data.enforceInterface(DESCRIPTOR);
                    this.restartMusic();
                    // The no-exception header written here is what the Proxy's readException
                    // checks before it reads any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseMusic: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pauseMusic();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopPlay: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints, and any nonzero value reads as true, matching the
                    // Proxy writing 1 or 0.
                    boolean _arg0 = 0 != data.readInt();
                    this.stopPlay(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // volume is read as a plain int, and no range is checked here.
                    int _arg0 = data.readInt();
                    this.setVolume(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playMusic: {
                    data.enforceInterface(DESCRIPTOR);
                    // uri is read before volume, the order in which playMusic writes them.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.playMusic(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateAlarm: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = 0 != data.readInt();
                    this.updateAlarm(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getWaitingDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = this.getWaitingDownload();
                    reply.writeNoException();
                    // The result follows the header. A null list is written as length -1 and comes
                    // back as null from createStringArrayList.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_playStory: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read as code, uri and rule, then position as an int.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    this.playStory(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_storySeekTo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.storySeekTo(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopStoryProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopStoryProgress();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side that holds the remote binder. Each method obtains a data Parcel and a reply
         * Parcel from the pool, writes the token and arguments, sends them, checks the reply
         * header and recycles both Parcels.
         */
        private static class Proxy implements IAlarmService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this Proxy on sends the service's
                // binder rather than a new one.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void restartMusic() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_restartMusic, _data, _reply, 0);
                    // Rethrows an exception that the service side recorded in the reply header. A
                    // dead or unreachable service surfaces from transact itself as
                    // RemoteException.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pauseMusic() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pauseMusic, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopPlay(boolean mustRelease) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true goes out as 1 and false as 0, which the Stub reads back with 0 !=
                    // readInt.
                    _data.writeInt((!mustRelease) ? 0 : 1);
                    mRemote.transact(Stub.TRANSACTION_stopPlay, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVolume(int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(volume);
                    mRemote.transact(Stub.TRANSACTION_setVolume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void playMusic(String uri, int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uri);
                    // volume follows uri, matching the read order in onTransact.
                    _data.writeInt(volume);
                    mRemote.transact(Stub.TRANSACTION_playMusic, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateAlarm(boolean directMax) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt((!directMax) ? 0 : 1);
                    mRemote.transact(Stub.TRANSACTION_updateAlarm, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getWaitingDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getWaitingDownload, _data, _reply, 0);
                    _reply.readException();
                    // The list is read only after readException, so an error header is never taken
                    // for list data.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Reached only when the try block finishes. If transact or readException throws,
                // the exception leaves the method after both Parcels are recycled.
                return _result;
            }

            @Override
            public void playStory(String code, String uri, String rule, int position) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(code);
                    _data.writeString(uri);
                    _data.writeString(rule);
                    // position goes last, after the three strings, as the Stub expects.
                    _data.writeInt(position);
                    mRemote.transact(Stub.TRANSACTION_playStory, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void storySeekTo(int position) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(position);
                    mRemote.transact(Stub.TRANSACTION_storySeekTo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopStoryProgress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopStoryProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * The methods below map one-to-one to the TRANSACTION_ codes above. A new method needs its own
     * code, an onTransact case and a Proxy method that agree on argument order and types.
     */
    public void restartMusic() throws RemoteException;

    public void pauseMusic() throws RemoteException;

    public void stopPlay(boolean mustRelease) throws RemoteException;

    public void setVolume(int volume) throws RemoteException;

    public void playMusic(String uri, int volume) throws RemoteException;

    public void updateAlarm(boolean directMax) throws RemoteException;

    /**
     * Across processes the caller receives a new list rebuilt from the reply. In the same process
     * asInterface hands back the service object, so the caller gets the list the service returns
     * directly.
     */
    public List<String> getWaitingDownload() throws RemoteException;

    public void playStory(String code, String uri, String rule, int position) throws RemoteException;

    public void storySeekTo(int position) throws RemoteException;

    public void stopStoryProgress() throws RemoteException;
}

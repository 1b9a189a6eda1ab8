package cz.peltetix.android.T650;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the T650: a classic RFCOMM (serial port) connection, opened by a connect
 * thread and read by a connected thread. State changes, the device name, failures and the received
 * replies go to the Handler given to the constructor, using the message codes of MainAct.
 * States: 0 none, 2 connecting, 3 connected.
 *
 * Incoming bytes are cut into messages by the command of the last frame written: every command
 * gets a 12-byte reply (MESSAGE_READ, arg1 12); after read-all (0x21) a 52-byte block follows
 * (MESSAGE_READ, arg1 52), after read-128 (0x22) a 120-byte block (MESSAGE_READ_EXTRA, arg1 120).
 * Each message carries its own new byte array in obj.
 */
public class BluetoothT650 {
    private static final String TAG = "BluetoothT650";

    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final int CM_READ_ALL = 0x21;
    private static final int CM_READ_128 = 0x22;
    public static final int REPLY_LEN = 12;
    public static final int READ_ALL_LEN = 52;    // RadioT650.READ_ALL_CRC + 1
    private static final int READ_128_LEN = 120;   // Fix12.extraBytesInResponseAndCrc

    private final Handler mHandler;
    private String mAddress = null;
    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private int mState = STATE_NONE;

    // Received bytes not yet delivered, and the length of the next message; guarded by mLock.
    private final Object mLock = new Object();
    private byte[] mPending = new byte[256];
    private int mPendingLen = 0;
    private int mCommand = -1;
    private int mExpected = REPLY_LEN;

    public BluetoothT650(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        if (mState == state) return;
        mState = state;
        mHandler.obtainMessage(MainAct.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Connects to the device with this address and remembers it for go().
     */
    public void go(String address) {
        mAddress = address;
        go();
    }

    /**
     * Connects again to the remembered address.
     */
    public void go() {
        if (mAddress == null) return;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
        connect(device);
    }

    /**
     * A link that is up or being made is kept as it is; otherwise the remembered device is
     * connected again.
     */
    public synchronized void start() {
        if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) return;
        go();
    }

    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "connect to: " + device);
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected");
        mConnectThread = null;
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        resetBufferBle();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(MainAct.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MainAct.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        Log.d(TAG, "stop");
        cancelThreads();
        setState(STATE_NONE);
    }

    public void disconnect() {
        stop();
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Sends the first len bytes of buffer (a copy, the caller may reuse its buffer). A 12-byte
     * frame starting with 0xA5 sets the command whose replies are expected next.
     */
    public void write(byte[] buffer, int len) {
        byte[] data = Arrays.copyOf(buffer, len);
        ConnectedThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            thread = mConnectedThread;
        }
        if (len == REPLY_LEN && (data[0] & 0xff) == 0xA5) {
            synchronized (mLock) {
                mCommand = data[3] & 0xff;
                mExpected = REPLY_LEN;
            }
        }
        thread.write(data);
    }

    /**
     * Drops the received bytes that were not delivered yet.
     */
    public void flushBufferBle() {
        synchronized (mLock) {
            mPendingLen = 0;
        }
    }

    /**
     * Drops the received bytes that were not delivered yet and waits for a 12-byte reply again.
     */
    public void resetBufferBle() {
        synchronized (mLock) {
            mPendingLen = 0;
            mExpected = REPLY_LEN;
        }
    }

    private void received(byte[] buffer, int bytes) {
        synchronized (mLock) {
            if (mPendingLen + bytes > mPending.length) {
                mPending = Arrays.copyOf(mPending, Math.max(mPending.length * 2, mPendingLen + bytes));
            }
            System.arraycopy(buffer, 0, mPending, mPendingLen, bytes);
            mPendingLen += bytes;

            while (mPendingLen >= mExpected) {
                int len = mExpected;
                byte[] data = Arrays.copyOf(mPending, len);
                mPendingLen -= len;
                System.arraycopy(mPending, len, mPending, 0, mPendingLen);

                int what = MainAct.MESSAGE_READ;
                if (len == REPLY_LEN) {
                    if (mCommand == CM_READ_ALL) mExpected = READ_ALL_LEN;
                    else if (mCommand == CM_READ_128) mExpected = READ_128_LEN;
                } else {
                    if (len == READ_128_LEN) what = MainAct.MESSAGE_READ_EXTRA;
                    mExpected = REPLY_LEN;
                }
                mHandler.obtainMessage(what, len, -1, data).sendToTarget();
            }
        }
    }

    private void toast(String text) {
        Message msg = mHandler.obtainMessage(MainAct.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(MainAct.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        if (mConnectThread != thread) return;
        mConnectThread = null;
        toast("Unable to connect device");
        setState(STATE_NONE);
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        if (mConnectedThread != thread) return;
        mConnectedThread = null;
        toast("Device connection was lost");
        setState(STATE_NONE);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket = null;
        private volatile boolean mmCanceled = false;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            setName("ConnectThread");
            BluetoothSocket socket = null;
            try {
                socket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket = socket;
                if (mmCanceled) throw new IOException("canceled");
                socket.connect();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "connect failed", e);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e2) {
                        Log.e(TAG, "close failed", e2);
                    }
                }
                connectionFailed(this);
                return;
            }
            synchronized (BluetoothT650.this) {
                if (mConnectThread != this) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close failed", e);
                    }
                    return;
                }
                connected(socket, mmDevice);
            }
        }

        void cancel() {
            mmCanceled = true;
            BluetoothSocket socket = mmSocket;
            if (socket == null) return;
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        private volatile boolean mmCanceled = false;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "streams not available", e);
            }
        }

        public void run() {
            setName("ConnectedThread");
            byte[] buffer = new byte[1024];
            try {
                while (!mmCanceled) {
                    int bytes = mmInStream.read(buffer);
                    if (bytes < 0) throw new IOException("end of stream");
                    if (!mmCanceled) received(buffer, bytes);
                }
            } catch (IOException e) {
                if (!mmCanceled) {
                    Log.e(TAG, "disconnected", e);
                    connectionLost(this);
                }
            }
        }

        void write(byte[] data) {
            try {
                mmOutStream.write(data);
                mmOutStream.flush();
                mHandler.obtainMessage(MainAct.MESSAGE_WRITE, data.length, -1, data).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            mmCanceled = true;
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
            // Unblocks a read that closing the socket does not end.
            interrupt();
        }
    }
}

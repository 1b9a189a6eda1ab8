/*
 * Stand-in of the T650 instrument (the Bluetooth differential-pressure meter) for the tests and the
 * start harness. It is not part of the app: the device is not rebuilt, this class only answers the
 * frames the app sends, over the RFCOMM socket Robolectric gives the app, from its own state.
 *
 * Robolectric hands out one shared BluetoothSocket for every createRfcommSocketToServiceRecord; the
 * stand-in takes that socket, reads what the app wrote from its output stream sink and feeds its
 * replies into the app's input stream. Every reply byte and CRC is computed here from the state.
 *
 * Frames (see Fix12.command): 0xa5, sender, net address, command, par1..par3, data0..data3, CRC,
 * the CRC being the high byte of the Fix12 CRC over bytes 1..10. Each command is answered with a
 * 12-byte frame echoing the request (byte 3 is the command), with its own CRC; read-all (0x21)
 * follows it with the 52-byte block RadioT650.decodeBuffer reads.
 */
package cz.peltetix.android.T650;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowBluetoothDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class T650StandIn
{
    public static final int FRAME_LEN = 12;
    public static final int READ_ALL_LEN = 52;

    static final int CM_ZERO = 0x14;
    static final int CM_READ_ALL = 0x21;

    private static final int CRC_POLYNOM = 0xa300;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // state of the instrument
    private String mac = "00:06:66:06:50:01";
    private String name = "T650";
    private int address = 1234;             // net address (serial number), 0..65535
    private int softwareVersion = 23;       // shown as "2.3"
    private double pressurePa = 0;          // differential pressure at the sensor
    private double zeroPa = 0;              // sensor value taken by the last zero setting
    private double batteryVolts = 1.30;
    private int calibrationYear = 2025, calibrationMonth = 1, calibrationDay = 15;

    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream fromApp;
    private OutputStream toApp;
    private Thread thread;
    private volatile boolean running;
    private final List<byte[]> received = new ArrayList<>();

    public synchronized T650StandIn setMac(String mac) { this.mac = mac; return this; }
    public synchronized T650StandIn setName(String name) { this.name = name; return this; }
    public synchronized T650StandIn setAddress(int address) { this.address = address; return this; }
    public synchronized T650StandIn setSoftwareVersion(int version) { softwareVersion = version; return this; }
    public synchronized T650StandIn setPressure(double pa) { pressurePa = pa; return this; }
    public synchronized T650StandIn setBatteryVoltage(double volts) { batteryVolts = volts; return this; }
    public synchronized T650StandIn setCalibrationDate(int year, int month, int day)
    {
        calibrationYear = year;
        calibrationMonth = month;
        calibrationDay = day;
        return this;
    }
    public String getMac() { return mac; }
    public synchronized String getName() { return name; }

    /** The pressure the instrument reports: the sensor value relative to the last zero setting. */
    public synchronized double readPressure()
    {
        return pressurePa - zeroPa;
    }

    /**
     * Pairs the instrument with the phone: switches the Bluetooth adapter on and makes this device
     * (its name and MAC address) the bonded device, so the app's device list shows it.
     */
    public synchronized BluetoothDevice pair()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * Takes the shared RFCOMM socket (the one the app gets too) and starts the daemon thread that
     * answers the app's frames. Pairs first when not paired yet.
     */
    public synchronized T650StandIn attach() throws IOException
    {
        if (device == null) pair();
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        running = true;
        thread = new Thread(this::run, "T650StandIn");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Pairs and attaches: the one call a test or the harness needs. */
    public T650StandIn start() throws IOException
    {
        pair();
        return attach();
    }

    public void stop()
    {
        running = false;
        if (thread != null) thread.interrupt();
    }

    /** Copies of the 12-byte frames received from the app so far, in order. */
    public List<byte[]> receivedFrames()
    {
        synchronized (received) {
            List<byte[]> copy = new ArrayList<>();
            for (byte[] frame : received) copy.add(frame.clone());
            return copy;
        }
    }

    /** Waits until at least count frames have been received; false on timeout. */
    public boolean awaitFrames(int count, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < count) {
                long rest = end - System.currentTimeMillis();
                if (rest <= 0) return false;
                received.wait(rest);
            }
        }
        return true;
    }

    private void run()
    {
        byte[] frame = new byte[FRAME_LEN];
        boolean wasConnected = false;
        while (running) {
            try {
                // Robolectric's shared socket stays closed once the app closed it: like a device
                // that can be connected again, take the fresh socket the next connect gets
                if (wasConnected && !socket.isConnected()) {
                    wasConnected = false;
                    ShadowBluetoothDevice.reset();
                    synchronized (this) {
                        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                        fromApp = shadowOf(socket).getOutputStreamSink();
                        toApp = shadowOf(socket).getInputStreamFeeder();
                    }
                }
                wasConnected |= socket.isConnected();
                if (fromApp.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                if (!readFrame(frame)) return;  // the app closed its stream
                synchronized (received) {
                    received.add(frame.clone());
                    received.notifyAll();
                }
                // a frame with a bad CRC is ignored, as the instrument does
                if (crc(frame, 1, 11) != frame[11]) continue;
                answer(frame);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                // the pipe ends are bound to threads: a writer or reader thread of the app that
                // ended breaks it until the app's next thread uses it, so wait and go on
                if (!running || Thread.currentThread().isInterrupted()) return;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** Reads up to the 0xa5 start byte, then the other 11 bytes; false at end of stream. */
    private boolean readFrame(byte[] frame) throws IOException
    {
        int b;
        do {
            b = fromApp.read();
            if (b < 0) return false;
        } while (b != 0xa5);
        frame[0] = (byte) b;
        for (int i = 1; i < FRAME_LEN; i++) {
            b = fromApp.read();
            if (b < 0) return false;
            frame[i] = (byte) b;
        }
        return true;
    }

    /**
     * Answers one frame. The reply keeps the request's header, parameters and data (byte 2 must
     * stay the net address the app sent, byte 3 the command, see Fix12.response) and gets its own
     * CRC; a command may change the reply and send a block after it.
     */
    private void answer(byte[] request) throws IOException
    {
        byte[] reply = request.clone();
        byte[] extra = null;
        synchronized (this) {
            switch (request[3] & 0xff) {
                case CM_READ_ALL:
                    extra = readAllBlock();
                    break;
                case CM_ZERO:
                    zeroPa = pressurePa;
                    break;
                default:
                    break;
            }
        }
        reply[11] = crc(reply, 1, 11);
        toApp.write(reply);
        if (extra != null) toApp.write(extra);
        toApp.flush();
    }

    /** The 52-byte state block read by RadioT650.decodeBuffer (indices RadioT650.READ_ALL_*). */
    private byte[] readAllBlock()
    {
        byte[] b = new byte[READ_ALL_LEN];
        b[RadioT650.READ_ALL_STATUS] = 0;
        putDeviceFloat(b, RadioT650.READ_ALL_PRESSURE, (float) readPressure());
        // bytes 5..8 (READ_ALL_TEMPERATURE) are not decoded by the app and stay 0
        putWord(b, RadioT650.READ_ALL_BATTERY_VOLTAGE, (int) Math.round(batteryVolts * 10000));
        b[RadioT650.READ_ALL_SOFTWARE_VERSION] = (byte) softwareVersion;
        b[RadioT650.READ_ALL_RECORDS_MEM] = 0;  // no record memory yet
        for (int i = 0; i < 32; i++)
            b[RadioT650.READ_ALL_DEVICE_NAME + i] = (byte) (i < name.length() ? name.charAt(i) : ' ');
        putWord(b, RadioT650.READ_ALL_VC, address);
        b[RadioT650.READ_ALL_CALIBRATION_YEAR] = (byte) (calibrationYear - 2000);
        b[RadioT650.READ_ALL_CALIBRATION_MONTH] = (byte) calibrationMonth;
        b[RadioT650.READ_ALL_CALIBRATION_DAY] = (byte) calibrationDay;
        b[RadioT650.READ_ALL_RESERVE] = 0;
        b[RadioT650.READ_ALL_CRC] = crc(b, 0, RadioT650.READ_ALL_CRC);
        return b;
    }

    /** Little-endian 16-bit word. */
    static void putWord(byte[] b, int index, int value)
    {
        b[index] = (byte) value;
        b[index + 1] = (byte) (value >> 8);
    }

    /**
     * The instrument's float (Microchip layout, as Fix12.intelToPic writes it): the 8 exponent
     * bits, then the sign in bit 7 above the top 7 mantissa bits, then the two lower mantissa
     * bytes.
     */
    static void putDeviceFloat(byte[] b, int index, float x)
    {
        int bits = Float.floatToRawIntBits(x);
        b[index] = (byte) (bits >>> 23);
        b[index + 1] = (byte) (((bits >>> 24) & 0x80) | ((bits >>> 16) & 0x7f));
        b[index + 2] = (byte) (bits >>> 8);
        b[index + 3] = (byte) bits;
    }

    /**
     * The protocol CRC over b[from..to-1] (as Fix12.crc and Fix12.crcLen compute it): each byte is
     * ORed into the low byte of a 16-bit register that is then shifted 8 times, XORing 0xa300 when
     * the top bit falls out; the high byte of the register is sent.
     */
    static byte crc(byte[] b, int from, int to)
    {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc |= b[i] & 0xff;
            for (int j = 0; j < 8; j++)
                crc = ((crc << 1) ^ ((crc & 0x8000) != 0 ? CRC_POLYNOM : 0)) & 0xffff;
        }
        return (byte) (crc >> 8);
    }
}

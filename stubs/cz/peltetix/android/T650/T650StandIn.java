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
 *
 * Records: a 64 KiB memory laid out as RecordT650 reads it (serial number at 7..8, record header
 * from 4096, samples from 4760) and a clock. Read register 0x0C gives the records still to take,
 * 0x0B the end address of what is recorded; read memory (0x07) up to 4 bytes; read-128 (0x22)
 * sends parameter 1 bytes of memory and their CRC after the reply; write-128 (0x23) stores the
 * block that follows the frame (parameter 1 bytes and their CRC). Set date (0x17), set time
 * (0x16), start (0x1D, count and period taken from the header), stop (0x20) and erase (0x1F) act
 * on the clock and memory; while recording, advanceClock takes one sample per period (sec, min,
 * hour, day, then pressure and temperature as the header's options select).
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class T650StandIn
{
    public static final int FRAME_LEN = 12;
    public static final int READ_ALL_LEN = 52;

    static final int CM_ZERO = 0x14;
    static final int CM_READ_ALL = 0x21;
    static final int CM_READ_REG = 0x05;
    static final int CM_READ_MEM = 0x07;
    static final int CM_SET_TIME = 0x16;
    static final int CM_SET_DATE = 0x17;
    static final int CM_START_RECORD = 0x1d;
    static final int CM_ERASE_RECORDS = 0x1f;
    static final int CM_STOP_RECORD = 0x20;
    static final int CM_READ_128 = 0x22;
    static final int CM_WRITE_128 = 0x23;
    static final int REG_RECORD_END = 0x0b;
    static final int REG_RECORDS_LEFT = 0x0c;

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
    private double temperatureC = 20;       // temperature recorded with the samples
    private final byte[] memory = new byte[65536];
    private LocalDateTime clock = LocalDateTime.of(2025, 1, 15, 12, 0);
    private int recordsLeft = 0;            // samples still to take
    private int recordEnd = RecordT650.ADR_RECORD_START;  // address after the last sample
    private LocalDateTime nextSample;

    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream fromApp;
    private OutputStream toApp;
    private Thread thread;
    private volatile boolean running;
    private static T650StandIn current;
    private final List<byte[]> received = new ArrayList<>();

    public synchronized T650StandIn setMac(String mac) { this.mac = mac; return this; }
    public synchronized T650StandIn setName(String name) { this.name = name; return this; }
    public synchronized T650StandIn setAddress(int address)
    {
        this.address = address;
        putWord(memory, RecordT650.ADR_VC, address);
        return this;
    }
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
    public synchronized T650StandIn setTemperature(double celsius) { temperatureC = celsius; return this; }
    public String getMac() { return mac; }
    public synchronized LocalDateTime getClock() { return clock; }
    public synchronized int recordsLeft() { return recordsLeft; }
    public synchronized int recordEnd() { return recordEnd; }
    public synchronized byte[] readMemory(int from, int length) { return Arrays.copyOfRange(memory, from, from + length); }

    {
        putWord(memory, RecordT650.ADR_VC, address);    // the serial number, read by read memory
    }

    /**
     * Lets the clock run on by the given seconds; while recording, one sample is taken each time
     * a period passes.
     */
    public synchronized T650StandIn advanceClock(long seconds)
    {
        LocalDateTime until = clock.plusSeconds(seconds);
        while (recordsLeft > 0 && !nextSample.isAfter(until)) {
            clock = nextSample;
            takeSample();
            nextSample = clock.plusSeconds(period());
        }
        clock = until;
        return this;
    }

    /** The period the header holds (seconds, minutes, hours at RecordT650.ADR_RECORD_PERIOD). */
    private int period()
    {
        int a = RecordT650.ADR_RECORD_PERIOD;
        return Math.max(1, (memory[a] & 0xff) + 60 * (memory[a + 1] & 0xff) + 3600 * (memory[a + 2] & 0xff));
    }

    /** Writes one sample at the end of the record: time and day, then the values chosen. */
    private void takeSample()
    {
        int options = memory[RecordT650.ADR_RECORD_OPTIONS];
        int a = recordEnd;
        memory[a++] = (byte) clock.getSecond();
        memory[a++] = (byte) clock.getMinute();
        memory[a++] = (byte) clock.getHour();
        memory[a++] = (byte) clock.getDayOfMonth();
        if ((options & RecordT650.OPTIONS_PRESSURE) != 0) {
            putDeviceFloat(memory, a, (float) readPressure());
            a += 4;
        }
        if ((options & RecordT650.OPTIONS_TEMPERATURE) != 0) {
            putDeviceFloat(memory, a, (float) temperatureC);
            a += 4;
        }
        recordEnd = a;
        recordsLeft--;
    }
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
        // one instrument at a time: the one of an earlier test leaves the socket alone
        if (current != null) current.stop();
        current = this;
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
        byte[] block = null;
        if ((request[3] & 0xff) == CM_WRITE_128) {
            // the data block follows the frame: parameter 1 bytes, then their CRC
            block = new byte[(request[4] & 0xff) + 1];
            for (int i = 0; i < block.length; i++) {
                int b = fromApp.read();
                if (b < 0) return;
                block[i] = (byte) b;
            }
            if (crc(block, 0, block.length - 1) != block[block.length - 1]) return;
        }
        int address = (request[7] & 0xff) | (request[8] & 0xff) << 8;   // read-128, write-128
        synchronized (this) {
            switch (request[3] & 0xff) {
                case CM_READ_ALL:
                    extra = readAllBlock();
                    break;
                case CM_ZERO:
                    zeroPa = pressurePa;
                    break;
                case CM_READ_REG:
                    if (request[4] == REG_RECORDS_LEFT) putWord(reply, 7, recordsLeft);
                    if (request[4] == REG_RECORD_END) putWord(reply, 7, recordEnd);
                    break;
                case CM_READ_MEM:   // parameter 1 bytes from the address in parameters 2 and 3
                    for (int i = 0; i < 4; i++)
                        reply[7 + i] = i < request[4] ? memory[(request[5] & 0xff) + ((request[6] & 0xff) << 8) + i] : 0;
                    break;
                case CM_READ_128:
                    extra = new byte[(request[4] & 0xff) + 1];
                    System.arraycopy(memory, address, extra, 0, extra.length - 1);
                    extra[extra.length - 1] = crc(extra, 0, extra.length - 1);
                    break;
                case CM_WRITE_128:
                    System.arraycopy(block, 0, memory, address, block.length - 1);
                    break;
                case CM_SET_DATE:   // day, month, year - 2000
                    clock = clock.with(LocalDate.of(2000 + request[9], request[8], request[7]));
                    break;
                case CM_SET_TIME:   // second, minute, hour
                    clock = clock.with(LocalTime.of(request[9], request[8], request[7]));
                    break;
                case CM_START_RECORD:
                    recordEnd = RecordT650.ADR_RECORD_START;
                    recordsLeft = (memory[RecordT650.ADR_RECORD_COUNT] & 0xff)
                            | (memory[RecordT650.ADR_RECORD_COUNT + 1] & 0xff) << 8;
                    nextSample = clock.plusSeconds(period());
                    break;
                case CM_STOP_RECORD:
                    recordsLeft = 0;
                    break;
                case CM_ERASE_RECORDS:
                    Arrays.fill(memory, RecordT650.ADR_RECORD_HEADER, recordEnd, (byte) 0);
                    recordEnd = RecordT650.ADR_RECORD_START;
                    recordsLeft = 0;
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
        b[RadioT650.READ_ALL_RECORDS_MEM] = 0;  // not used by the app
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

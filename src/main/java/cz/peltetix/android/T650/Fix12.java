/*
 * Builds, sends and decodes the 12-byte command frames exchanged with a device over the
 * BluetoothT650 link, plus the extra data block that follows CM_WRITE_128 and the extra reply
 * block. Each command method fills the shared buffer (0xa5, ADR_PC, netAdr, command, three
 * parameters, four data bytes), appends crc() over bytes 1..10 and writes it. response() later
 * checks a received frame against the command still held in buffer and unpacks it into the
 * response fields, which readReg() and replyAsText() read. setBluetooth() must be called before
 * any command is sent. The float helpers convert between IEEE floats and the exponent-first float
 * layout carried in frames.
 */
package cz.peltetix.android.T650;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;

public class Fix12
{
    private static final String TAG = "Fix12";
    
    /**
     * 0x84 is 132 bytes, the 12-byte frame plus the 0x78-byte extra block; 0x77 counts that
     * block's data bytes, and 0x78 adds its trailing crcLen() byte, which is the exact length
     * responseExtraBytes() accepts.
     */
    public static final int bytesInResponse = 0x84;
    public static final int extraBytesInResponse = 0x77;
    public static final int extraBytesInResponseAndCrc = 0x78;

    /**
     * Feedback value for crc() and crcLen(): it is XORed in after a left shift whenever bit 15 was
     * set before the shift.
     */
    public final int CRC_POLYNOM = 0xa300;

    public final byte ADR_PC = 2;

    /**
     * Command codes go in frame byte 3 and are echoed by the reply; some values repeat across
     * groups (0x0a, 0x0d, 0x14), so response() cannot tell those codes apart by value.
     */
    public final byte CM_RESET = 0x00;
    public final byte CM_START = 0x01;
    public final byte CM_STOP = 0x02;
    public final byte CM_SAFE = 0x03;
    public final byte CM_TEST = 0x04;
    public final byte CM_READ_REG = 0x05;
    public final byte CM_WRITE_REG = 0x06;
    public final byte CM_READ_MEM = 0x07;
    public final byte CM_WRITE_MEM = 0x08;
    public final byte CM_READ_1024 = 0x09;
    public final byte CM_ERASE_FL = 0x0a;
    public final byte CM_SERVISNI_MOD = 0x0a;
    public final byte CM_READ_16K = 0x0d;
    public final byte CM_SET_SPEED = 0x0b;
    public final byte CM_ZERO = 0x14;
    public final byte CM_SET_SLEEP_TIME = 0x15;
    public final byte CM_SET_TIME = 0x16;
    public final byte CM_SET_DATE = 0x17;
    public final byte CM_START_RECORD = 0x1d;
    public final byte CM_POWER_OFF = 0x1e;
    public final byte CM_ERASE_RECORDS = 0x1f;
    public final byte CM_STOP_RECORD = 0x20;
    public final byte CM_READ_ALL = 0x21;
    public final byte CM_READ_128 = 0x22;
    public final byte CM_WRITE_128 = 0x23;
    public final byte CM_SET_ROUTERS = 0x29;
    public final byte CM_READ_RSSI = 0x2a;
    public final byte CM_READ_ALL_T600 = 0x4b;

    public final byte CM_BOOTMODE = 0x0c;
    public final byte CM_MEASURE = 0x0d;
    public final byte CM_SET_OUTPUT = 0x0e;
    public final byte CM_CTI_MBUS = 0x0f;
    public final byte CM_CTI_STX = 0x10;
    public final byte CM_WRITE_CODE = 0x14;

    public final byte RG_STATUS = 0;
    public final byte RG_ADR_FLASH = 1;
    public final byte RG_RINGS = 2;
    public final byte RG_MIN_HOD_DEN_MESIC = 3;
    public final byte RG_ROK = 4;

    public final byte CM_PRECTI_ADR_ID = 0x0a;
    public final byte CM_ZMER_TEPL = 0x0b;
    public final byte CM_ZMER_EN_OBJ = 0x0c;
    public final byte CM_ZMER_BAT = 0x0d;
    public final byte CM_PRECTI_CIT = 0x0e;
    public final byte CM_NULUJ_CIT = 0x0f;
    public final byte CM_INIT_MBUS = 0x10;
    public final byte CM_GEN_PULZY = 0x11;
    public final byte CM_ZMER_CIT_AB = 0x12;

    public final byte CM_TEST_IPHONE_1 = 0x79;
    public final byte CM_TEST_IPHONE_100_IN = 0x7a;
    public final byte CM_TEST_IPHONE_100_OUT = 0x7b;

    public final byte RG_PFM_TLAK = 1;
    public final byte RG_ENERGIE = 1;
    public final byte RG_OBJEM = 2;
    public final byte RG_CITAC_A = 3;
    public final byte RG_CITAC_B = 4;
    public final byte RG_CAS_PROVOZU = 5;
    public final byte RG_VYSSI_T = 6;
    public final byte RG_NIZSI_T = 7;
    public final byte RG_VYKON = 8;
    public final byte RG_PRUTOK = 9;
    public final byte RG_BATERIE = 10;
    public final byte RG_ZAT_BATERIE = 11;
    public final byte RG_CITAC_1 = 12;
    public final byte RG_CITAC_2 = 13;
    public final byte RG_ADR_SON = 14;
    public final byte RG_ID_SON = 15;
    public final byte RG_PULZY1 = 16;
    public final byte RG_PULZY2 = 17;
    public final byte RG_PULZY3 = 18;
    public final byte RG_JEDNOTKY_E = 19;
    public final byte RG_JEDNOTKY_O = 20;
    public final byte RG_JEDNOTKY_A = 21;
    public final byte RG_JEDNOTKY_B = 22;

    /**
     * Type codes as received in reply byte 5 for CM_READ_REG; response() keeps their low three
     * bits as the byte count, e.g. 18 (0x12) gives 2, and 36 (0x24) and 52 (0x34) both give 4.
     */
    public final byte TYP_4_BYTES = 4;
    public final byte TYP_3_BYTES = 3;
    public final byte TYP_BYTE = 1;
    public final byte TYP_INT = 2;
    public final byte TYP_WORD = 18;
    public final byte TYP_FLOAT = 36;
    public final byte TYP_IFLOAT = 52;

    /**
     * Outgoing frame, reused by every command; crc() and asText() read it, and response() compares
     * a reply's byte 3 with its byte 3, so it must not change between sending and matching.
     */
    byte[] buffer = new byte[1024];
    /**
     * Copy of the last frame response() accepted; readReg() decodes data from offset 7, and
     * replyAsText() prints its first 12 bytes.
     */
    byte[] bufferResponse = new byte[1024];
    byte[] bufferExt = new byte[1024];
    /**
     * Holds the 0x77 data bytes of the extra reply block for the CRC check in
     * responseExtraBytes().
     */
    byte[] buffer128 = new byte[129];
    public Ubyte ubyte = new Ubyte();

    /**
     * Written into frame byte 2: 0 after broadcast(), 1 after pointToPoint() (the Init() default),
     * or any value from setAdr().
     */
    byte netAdr;
    byte recAdr;

    byte par1;
    byte par2;
    byte par3;
    /**
     * Set from reply byte 4, or for CM_READ_REG from the low three bits of byte 5.
     */
    byte length;
    byte typReg;
    byte jednotka;

    BluetoothT650 bluetoothT650 = null;
    
    /**
     * Created with the no-argument constructor, so delayed runnables run on the looper of the
     * thread that built this object.
     */
    private Handler mHandlerRunDelayed = new Handler();

    /**
     * Pending extra block for CM_WRITE_128, set by commandExt() and read when the delayed
     * sendDataExtra() runs; a second call within the delay replaces it.
     */
    byte[] sendDataExtraData = null;
    int sendDataExtraLen = 0;
    
    /**
     * Little-endian decodes of reply bytes 7..10, filled by response().
     */
    int responseByte;
    int responseByte2;
    int responseWord;
    int responseWord2;
    long responseLong;

    int nPocet;
    int nPocet2;

    int timeOut;
    int timeWaiting;

    /**
     * Starts in point-to-point mode via Init(); the Bluetooth link is attached separately with
     * setBluetooth().
     */
    Fix12()
    {
        Init();
    }
    void setBluetooth(BluetoothT650 bluetooth)
    {
        bluetoothT650 = bluetooth;
    }
    /**
     * Reading the byte buffer back in reverse gives floatBytes in little-endian order; the
     * exponent's eight bits are then gathered into byte 0, and the sign moves to bit 7 of byte 1.
     * For 1.0f (3F 80 00 00), sign starts as 1, exp = (0x3F << 1) + 1 = 0x7F, and
     * y[index..index+3] becomes 7F 00 00 00.
     */
    void intelToPic(byte[] y, int index, float x)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 4);
        int i;
        int sign, exp;
        byte[] floatBytes = new byte[4];

        byteBuffer.putFloat(x);
        byteBuffer.rewind();
        for (i = 3; i >= 0; i--) floatBytes[i] = byteBuffer.get();

        // Here sign briefly holds the exponent's lowest bit (bit 7 of byte 2), and it is reused
        // for the real sign bit two lines later.
        sign =  (ubyte.seti(floatBytes[2]) & 0x80) / 0x80;
        exp =  ((ubyte.seti(floatBytes[3]) & 0x7f) << 1) + sign;
        sign = ubyte.seti(floatBytes[3]) & 0x80;

        y[index + 0] = ubyte.set(exp);
        y[index + 1] = ubyte.set((floatBytes[2] & 0x7f) + sign);
        y[index + 2] = floatBytes[1];
        y[index + 3] = floatBytes[0];
    }
    /**
     * Writes the float in little-endian order, e.g. 1.0f becomes 00 00 80 3F at y[index..index+3].
     */
    void intelToIntel(byte[] y, int index, float x)
    {
        int i;
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 4);

        byteBuffer.putFloat(x);
        byteBuffer.rewind();
        for (i = 0; i < 4; i++) y[index + 3 - i] = byteBuffer.get();
    }
    /**
     * Inverse of intelToPic(): it rebuilds the IEEE high byte from byte 0 shifted right plus the
     * sign from byte 1, moves byte 0's low bit to the top of the second byte, and reads the result
     * as a big-endian float. For 7F 00 00 00 it gets exp 0x3F and mant 0x80, i.e. 3F 80 00 00 =
     * 1.0.
     */
    public float picToIntel(byte[] x, int index)
    {
        byte[] y = new byte[4];
        int[] ieeeValues = new int[4];
        int sign, exp, mant;
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 4);

        sign = ubyte.seti(x[index + 1]) & 0x80;
        exp  = (ubyte.seti(x[index + 0]) >> 1) + sign;
        mant = ((ubyte.seti(x[index + 0]) & 1) * 0x80) + (ubyte.seti(x[index + 1]) & 0x7f);

        ieeeValues[0] = exp;
        ieeeValues[1] = mant;
        ieeeValues[2] = ubyte.seti(x[index + 2]);
        ieeeValues[3] = ubyte.seti(x[index + 3]);

        for (int i = 0; i < 4; i++) y[i] = ubyte.set(ieeeValues[i]);
        byteBuffer.put(y);

        return byteBuffer.getFloat(0);
    }

    void setAdr(byte adr)
    {
        netAdr = adr;
    }
    void broadcast()
    {
        netAdr = 0x00;
    }
    void pointToPoint()
    {
        netAdr = 0x01;
    }
    /**
     * Requires setBluetooth() to have been called first, since bluetoothT650 starts null.
     */
    void sendData(byte[] byteBuffer, int len)
    {
        bluetoothT650.write(byteBuffer, len);
    }
    /**
     * When uk is given it must hold at least four bytes, which become frame bytes 7..10; null
     * sends zeros. The method always returns true.
     */
    boolean command(byte cmnd, byte par1, byte par2, byte par3, byte[] uk)
    {
        bluetoothT650.flushBufferBle();

        buffer[0] = (byte)0xa5;
        buffer[1] = ADR_PC;
        buffer[2] = netAdr;
        buffer[3] = cmnd;
        buffer[4] = par1;
        buffer[5] = par2;
        buffer[6] = par3;

        if(uk == null)
        {
            buffer[ 7] = 0;
            buffer[ 8] = 0;
            buffer[ 9] = 0;
            buffer[10] = 0;
        }
        else
        {
            buffer[ 7] = uk[0];
            buffer[ 8] = uk[1];
            buffer[ 9] = uk[2];
            buffer[10] = uk[3];
        }

        // crc() reads the shared buffer, so it must run after bytes 1..10 are filled.
        buffer[11] = crc();

        sendData(buffer, 12);

        return true;
    }
    /**
     * Sends the same frame as command(). For CM_WRITE_128 it also queues extUk, whose first par1
     * bytes are sent 50 ms later by sendDataExtra() with a crcLen() byte appended, so extUk needs
     * room for par1 + 1 bytes. Other commands ignore extUk.
     */
    boolean commandExt(byte cmnd, byte par1, byte par2, byte par3, byte[] uk, byte[] extUk)
    {
        bluetoothT650.flushBufferBle();

        ubyte.set(par1);
        int lenb = ubyte.integer();

        buffer[0] = (byte)0xa5;
        buffer[1] = ADR_PC;
        buffer[2] = netAdr;
        buffer[3] = cmnd;
        buffer[4] = par1;
        buffer[5] = par2;
        buffer[6] = par3;

        if(uk == null)
        {
            buffer[ 7] = 0;
            buffer[ 8] = 0;
            buffer[ 9] = 0;
            buffer[10] = 0;
        }
        else
        {
            buffer[ 7] = uk[0];
            buffer[ 8] = uk[1];
            buffer[ 9] = uk[2];
            buffer[10] = uk[3];
        }

        buffer[11] = crc();

        sendData(buffer, 12);
        if( cmnd == CM_WRITE_128 )
        {
            sendDataExtraData = extUk;
            sendDataExtraLen = lenb;

            mHandlerRunDelayed.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendDataExtra();
                    // Blocks the handler's thread for 20 ms after the block is written.
                    SystemClock.sleep(20);
                }
            }, 50);
        }

        return true;
    }
    /**
     * Overwrites sendDataExtraData[sendDataExtraLen] with the CRC of the bytes before it, which
     * modifies the caller's array, then writes len + 1 bytes.
     */
    void sendDataExtra()
    {
        sendDataExtraData[sendDataExtraLen] = crcLen(sendDataExtraData, sendDataExtraLen);
        sendData(sendDataExtraData, sendDataExtraLen + 1);
    }
    /**
     * Accepts a frame only if it has at least 12 bytes, its byte 3 echoes the last sent command,
     * and its address byte matches netAdr; the address check is skipped when netAdr is not above
     * 1. On success all response fields are overwritten, and len bytes are copied into
     * bufferResponse, which holds 1024.
     */
    public boolean response(byte[] byteBuffer, int len)
    {
        int i;

        if(len < 12) return false;
        if(byteBuffer[2] != netAdr)
        {
            if(netAdr > 1) return false;
        }
        if(byteBuffer[3] != buffer[3]) return false;
        par1 = byteBuffer[4];
        length = byteBuffer[4];
        par2 = byteBuffer[5];
        par3 = byteBuffer[6];

        if(byteBuffer[3] == CM_READ_REG)
        {
            length = (byte)(byteBuffer[5] & 7);
            typReg = byteBuffer[5];
            jednotka = byteBuffer[6];
        }
        // Data bytes are little-endian: bytes 34 12 78 56 give responseWord 0x1234, responseWord2
        // 0x5678 and responseLong 0x56781234.
        responseByte = ubyte.seti(byteBuffer[7]);
        responseWord = responseByte + (ubyte.seti(byteBuffer[8])  << 8);
        responseByte2 = ubyte.seti(byteBuffer[9]);
        responseWord2 = responseByte2 + (ubyte.seti(byteBuffer[10]) << 8);
        responseLong = responseWord;
        responseLong += (long) responseWord2 << 16;

        for(i = 0; i < len; i++) bufferResponse[i] = byteBuffer[i];
        return true;
    }
    /**
     * Takes exactly 0x78 bytes, 0x77 data bytes followed by their crcLen() byte, and returns
     * whether the CRC matches.
     */
    public boolean responseExtraBytes(byte[] byteBuffer, int len)
    {
        int i;

        if(len != extraBytesInResponseAndCrc) return false;
        for(i = 0; i < extraBytesInResponse; i++) buffer128[i] = byteBuffer[i];
        if(crcLen(buffer128, extraBytesInResponse) == byteBuffer[extraBytesInResponse])
        {
            Log.d(TAG, "responseExtraBytes: CRC OK");
            return true;
        }
        Log.d(TAG, "responseExtraBytes: CRC CHYBA");
        return false;
    }
    boolean cmReset()
    {
        return command(CM_RESET, (byte)0, (byte)0, (byte)0, null);
    }
    boolean cmStart()
    {
        return command(CM_START, (byte)0, (byte)0, (byte)0, null);
    }
    boolean cmStop()
    {
        return command(CM_STOP, (byte)0, (byte)0, (byte)0, null);
    }
    boolean cmSafe()
    {
        return command(CM_SAFE, (byte)0, (byte)0, (byte)0, null);
    }
    boolean cmTest()
    {
        return command(CM_TEST, (byte)0, (byte)0, (byte)0, null);
    }
    /**
     * uk becomes the frame's data bytes 7..10.
     */
    boolean ReadReg(byte reg, byte uk[])
    {
        return command(CM_READ_REG, reg, (byte)0, (byte)0, uk);
    }
    /**
     * Sends the read and decodes the reply that response() stored last (its data bytes 7..10, the
     * type in typReg); the frame just sent holds no register data, and its own reply comes later.
     */
    String readReg(byte reg)
    {
        byte[] uk = new byte[4];
        String ret = "";

        if(ReadReg(reg, uk))
        {
            switch(typReg)
            {
                case TYP_BYTE:
                    ret = Integer.toString(responseByte);
                    break;
                case TYP_INT:
                case TYP_WORD:
                    ret = Integer.toString(responseWord) ;
                    break;
                case TYP_FLOAT:
                    ret = Float.toString(picToIntel(bufferResponse, 7));
                    break;
                case TYP_IFLOAT:
                    ret = Float.toString(picToIntel(bufferResponse, 7));
                    break;
                default:
                    ret = "*****";
            }
        }
        return ret;
    }
    boolean writeReg(byte reg, byte[] uk, byte typ, byte jed)
    {
        return command(CM_WRITE_REG, reg, typ, jed, uk);
    }
    /**
     * For memory access, par1 carries the byte count, and par2 and par3 carry the low and high
     * address bytes.
     */
    boolean readMem(int adr, byte[] uk, byte len)
    {
        return command(CM_READ_MEM, len, loByte(adr), hiByte(adr), uk);
    }

    boolean writeMem(int adr, byte[] uk, byte len)
    {
        return command(CM_WRITE_MEM, len, loByte(adr), hiByte(adr), uk);
    }

    void Init()
    {
        timeOut = 333;
        timeWaiting = 0;
        pointToPoint();
    }

    /**
     * 16-bit shift CRC over frame bytes 1..10, leaving out the 0xa5 header. Each byte is ORed into
     * the low eight bits, which are zero after the previous byte's eight shifts because the
     * polynomial's low byte is zero. The byte is then shifted out eight times, with CRC_POLYNOM
     * applied on each carry, and the high byte is the result.
     */
    byte crc() {

        int i;
        int crc;
        int crc0;
        int doplnek;

        crc = 0x0000;

        for(i = 1; i < 11; i++)
        {
            ubyte.set(buffer[i]);
            crc |= ubyte.integer();

            for(int j = 0; j < 8; j++)
            {
                doplnek = 0;
                if(crc >= 0x8000) doplnek = CRC_POLYNOM;
                crc = (crc << 1) ^ doplnek;
                crc &= 0xffff;
            }
        }
        crc0 = crc >> 8;

        return (byte)crc0;
    }
    /**
     * Uses the same algorithm as crc() over uk[0..len-1], taking the high byte of the 16-bit value
     * through ubyte.
     */
    byte crcLen(byte[] uk, int len)
    {
        int i, j;
        int crc;
        int crc0;
        int doplnek;
        
        crc = 0x0000;

        for (i = 0; i < len; i++)
        {
            ubyte.set(uk[i]);
            crc |= ubyte.integer();

            for(j = 0; j < 8; j++)
            {
                doplnek = 0;
                if(crc >= 0x8000) doplnek = CRC_POLYNOM;
                crc = (crc << 1) ^ doplnek;
                crc &= 0xffff;
            }
        }
        ubyte.set(crc);
        crc0 = ubyte.hi();

        return (byte)crc0;
    }
    /**
     * uk needs at least len + 1 bytes; uk[len] holds the expected CRC.
     */
    boolean checkCrc(byte[] uk, int len)
    {
        return crcLen(uk, len) == ubyte.set(uk[len]);
    }
    /**
     * Hex dump of the last sent frame, e.g. it starts "A5 02 01" for a point-to-point frame.
     */
    public String asText()
    {
        String ret = "";
        for(int i = 0; i < 12; i++)
        {
            ret += String.format("%02X", ubyte.seti(buffer[i]));
            if(i < 11) ret += " ";
        }
        return ret;
    }
    /**
     * Uppercase hex of len bytes, with single spaces between them and none at the end.
     */
    public String replyExtraAsText(byte[] byteBuffer, int len)
    {
        String ret = "";
        for( int i = 0; i < len; i++ )
        {
            ret += String.format("%02X", ubyte.seti(byteBuffer[i]));
            if(i < len-1) ret += " ";
        }
        return ret;
    }
    public String replyAsText()
    {
        String ret = "";
        for(int i = 0; i < 12; i++)
        {
            ret += String.format("%02X", ubyte.seti(bufferResponse[i]));
            if(i < 11) ret += " ";
        }
        return ret;
    }
    /**
     * Example: 0x1234 gives hiByte 0x12 and loByte 0x34, the order readMem() and writeMem() put
     * into par2 and par3.
     */
    byte hiByte(int x)
    {
        return (byte)((x >> 8) & 0xff);
    }
    byte loByte(int x)
    {
        return (byte) (x & 0xff);
    }
}

/*
 * Keeps an integer as a long and converts between it and signed Java bytes for byte-level
 * encoding. The set overloads taking long, int or short store the number and return its low byte
 * as a signed byte. set(byte), seti and setl read a signed byte back as 0–255. lo, hi, hilo and
 * hihi extract bytes 0 to 3 of the stored value.
 */
package cz.peltetix.android.T650;

public class Ubyte
{
	byte raw;
	long value;

	public Ubyte()
	{
		value = 0;
	}

	public Ubyte(long longValue)
	{
		value = longValue;
	}

	public Ubyte(int intValue)
	{
		value = intValue;
	}

	public Ubyte(short b)
	{
		value = b;
	}

	public byte set(long longValue)
	{
		value = longValue;
		long longByte = longValue & 0xff;

		// Maps 128–255 onto negative bytes; for example, 200 becomes 200 - 256 = -56.
		if (longByte >= 127) longByte -= 256;

		return (byte) longByte;
	}

	public byte set(int intValue)
	{
		value = intValue;
		int intByte = intValue & 0xff;

		if (intByte >= 127) intByte -= 256;

		return (byte) intByte;
	}

	public byte set(short b)
	{
		value = b;
		int intByte = b & 0xff;

		if (intByte >= 127) intByte -= 256;

		return (byte) intByte;
	}

	public byte set(byte b)
	{
		// Reverses that mapping: -56 + 0x100 stores 200.
		if (b>=0) value = b;
		else value = b + 0x100;

		return b;
	}

	public int seti(byte b)
	{
		if (b>=0) value = b;
		else value = b + 0x100;

		return (int) value;
	}

	public long setl(byte b)
	{
		if (b>=0) value = b;
		else value = b + 0x100;

		return value;
	}


	public byte lo()
	{
		long longByte = value & 0xff;

		if (longByte >= 127) longByte -= 256;

		return (byte) longByte;

	}

	public byte hi()
	{
		// Example: value 0x1234 gives 0x12, that is 18.
		long longByte = (value >> 8) & 0xff;

		if (longByte >= 127) longByte -= 256;

		return (byte) longByte;

	}

	public byte hilo()
	{
		long longByte = (value >> 16) & 0xff;

		if (longByte >= 127) longByte -= 256;

		return (byte) longByte;

	}

	public byte hihi()
	{
		long longByte = (value >> 24) & 0xff;

		if (longByte >= 127) longByte -= 256;

		return (byte) longByte;

	}

	public int integer()
	{
		return (int) value;
	}
}

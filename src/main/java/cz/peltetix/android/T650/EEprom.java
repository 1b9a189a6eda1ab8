/*
 * Keeps a 65536-byte buffer and a length in static fields shared by all instances.
 */
package cz.peltetix.android.T650;

public class EEprom  {
	
	static byte[] data;
	static int length;

	EEprom() {
		// Each construction replaces the shared buffer with a fresh zero-filled array.
		data = new byte[65536];
	}
	
}

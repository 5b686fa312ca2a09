/*
 * Orders addresses first by byte length, so every 4-byte IPv4 address sorts before a 16-byte IPv6
 * one, then by the first differing byte read unsigned.
 */
package com.dalvinia.util;

import java.net.InetAddress;
import java.util.Comparator;

/**
 * Compares InetAddress objects using their raw octet values.
 *
 */
public class InetAddressComparator implements Comparator<InetAddress> {
	@Override
	public int compare(InetAddress o1, InetAddress o2) {
		byte[] bts1 = o1.getAddress();
		byte[] bts2 = o2.getAddress();
		
		if (bts1.length != bts2.length) return bts1.length - bts2.length;
		int delta = 0;
		for (int i = 0; i < bts1.length; i++) {
			// Masking gives 0 to 255, so 200 sorts above 10 rather than as a negative byte.
			int ba = bts1[i] & 0xff;
			int bb = bts2[i] & 0xff;
			delta = ba - bb;
			if (delta != 0) break;
		}
		return delta;
	}

	
	public static final InetAddressComparator INSTANCE = new InetAddressComparator();

}

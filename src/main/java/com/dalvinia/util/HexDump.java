package com.dalvinia.util;

/**
 * Shows bytes as a hex dump: per line of 16 bytes, the offset, the bytes in hex and the bytes as
 * text (a dot for those that aren't printable), e.g.
 * <pre>00000000  48 65 6c 6c 6f 0a                                 Hello.</pre>
 */
public final class HexDump
{
	private HexDump()
	{
	}

	public static String dump(byte[] data, int offset, int length)
	{
		StringBuilder sb = new StringBuilder((length / BYTES_PER_LINE + 1) * 78);
		for (int line = 0; line < length; line += BYTES_PER_LINE)
		{
			String address = Integer.toHexString(line);
			for (int i = address.length(); i < 8; i++)
				sb.append('0');
			sb.append(address).append("  ");
			int count = Math.min(BYTES_PER_LINE, length - line);
			for (int i = 0; i < BYTES_PER_LINE; i++)
			{
				if (i < count)
				{
					int b = data[offset + line + i] & 0xff;
					sb.append(HEX[b >> 4]).append(HEX[b & 0xf]).append(' ');
				}
				else
					sb.append("   ");
			}
			sb.append(' ');
			for (int i = 0; i < count; i++)
			{
				int b = data[offset + line + i] & 0xff;
				sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static final int BYTES_PER_LINE = 16;
	private static final char[] HEX = "0123456789abcdef".toCharArray();
}

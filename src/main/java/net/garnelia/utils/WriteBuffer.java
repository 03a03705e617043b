/*
 * Turns integers into bytes in fixed little- or big-endian order. Static encoders write into a
 * caller's array at an offset and return the byte count so the caller can advance; instance
 * methods append the same bytes to this growable stream.
 */
package net.garnelia.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WriteBuffer extends ByteArrayOutputStream
{

	public static int enc_uint16le(short n, byte s[], int i)
	{
		s[i] = (byte) (n & 0xFF);
		s[i + 1] = (byte) ((n >> 8) & 0xFF);
		return 2;
	}
	/**
	 * The cast to short keeps only the low 16 bits, so 70000 (0x11170) is written as 70 11.
	 */
	public void writeUInt16LE(int n) throws IOException { byte [] bs = new byte[2]; enc_uint16le((short) n,bs,0); this.write(bs); }

	public static int enc_uint32be(int n, byte s[], int i)
	{
		s[i++] = (byte) ((n >> 24) & 0xFF);
		s[i++] = (byte) ((n >> 16) & 0xFF);
		s[i++] = (byte) ((n >> 8) & 0xFF);
		s[i] = (byte) (n & 0xFF);
		return 4;
	}
	public void writeUInt32BE(int n) throws IOException { byte [] bs = new byte[4]; enc_uint32be(n,bs,0); this.write(bs); }
	
	public static int enc_uint32le(int n, byte s[], int i)
	{
		s[i++] = (byte) (n & 0xFF);
		s[i++] = (byte) ((n >> 8) & 0xFF);
		s[i++] = (byte) ((n >> 16) & 0xFF);
		s[i] = (byte) ((n >> 24) & 0xFF);
		return 4;
	}
	public void writeUInt32LE(int n) throws IOException { byte [] bs = new byte[4]; enc_uint32le(n,bs,0); this.write(bs); }

	/**
	 * The low word goes to offset i+4 and the high word to offset i, so 0x0000000100000002 becomes
	 * 00 00 00 01 00 00 00 02.
	 */
	public static int enc_uint64be(long n, byte s[], int i)
	{
		enc_uint32be((int) (n & 0xFFFFFFFFL), s, i+4);
		enc_uint32be((int) ((n >> 32) & 0xFFFFFFFFL), s, i);
		return 8;
	}
	public void writeUInt64BE(long n) throws IOException { byte [] bs = new byte[8]; enc_uint64be(n,bs,0); this.write(bs); }
	/**
	 * write(int) keeps only the low 8 bits, so 0x1FF appends 0xFF.
	 */
	public void writeUInt8(int n) throws IOException { this.write(n); }

}

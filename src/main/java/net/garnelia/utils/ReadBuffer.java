/*
 * Byte-array input stream with helpers for decoding unsigned integers in big- and little-endian
 * order. The instance readers fill a fixed number of bytes with read(count) and then decode them
 * with the static dec_ methods, which also work directly on any array at an offset.
 */
package net.garnelia.utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ReadBuffer extends ByteArrayInputStream {
  public ReadBuffer(byte[] buffer) {
    super(buffer);
  }

  public static byte read(byte[] data, int p) {
    return data [p];
  }

  public static byte[] readBytes(byte[] data, int p, int len) {
    byte[] b = new byte[len];
    System.arraycopy(data, p, b, 0, len);
    return b;
  }


  /**
   * Loops because a single read may return fewer bytes than asked; reaching the end first throws
   * EOFException.
   */
  public byte[] read(int count) throws IOException {
    byte[] bytes = new byte[count];
    for (int offset = 0; offset < count; ) {
      int read = read(bytes, offset, count - offset);
      if (read < 0) {
        throw new EOFException();
      }
      offset += read;
    }
    return bytes;
  }

  /**
   * Bytes 0x34, 0x12 give 0x1234; results above 32767 come back negative because the return type
   * is short.
   */
  public static short dec_uint16le(byte[] b, int p) {
    return (short) (((b[p] & 0xff)) | ((b[1 + p] & 0xff) << 8));
  }

  /**
   * Bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304; a first byte of 0x80 or more yields a negative
   * int.
   */
  public static int dec_uint32be(byte[] b, int p) {
    return ((b[p] & 0xff) << 24) | ((b[1 + p] & 0xff) << 16) | ((b[2 + p] & 0xff) << 8) | ((b[3 + p] & 0xff));
  }

  public static long dec_uint64be(byte[] b, int p) {
    // Masking each half with 0xffffffffL stops a negative int from sign-extending across the upper
    // 32 bits.
    return ((dec_uint32be(b, p) & 0xffffffffL) << 32) | (dec_uint32be(b, 4 + p) & 0xffffffffL);
  }

  public static int dec_uint32le(byte[] b, int p) {
    return ((b[p] & 0xff)) | ((b[1 + p] & 0xff) << 8) | ((b[2 + p] & 0xff) << 16) | (((b[3 + p] & 0xff)) << 24);
  }

  public int readUInt32BE() throws IOException {
    byte[] b = read(4);
    return dec_uint32be(b, 0);
  }

  public long readUInt64BE() throws IOException {
    byte[] b = read(8);
    return dec_uint64be(b, 0);
  }

  public int readUInt32LE() throws IOException {
    byte[] b = read(4);
    return dec_uint32le(b, 0);
  }
}

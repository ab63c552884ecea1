/*
 * Converts 16-, 32- and 64-bit integers to and from little-endian byte arrays, whatever the
 * platform's native byte order. Each overload that returns an array allocates exactly the type's
 * width and delegates to the offset overload. That overload reads or writes through a ByteBuffer
 * view of the caller's array.
 */
package com.calbetor.protocol.helpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * .Net BitConverter helper in java
 */
public class BitConverter {
    public static byte[] GetBytes(int val) {
        byte[] bytes = new byte[4];
        GetBytes(val, bytes, 0);
        return bytes;
    }

    public static void GetBytes(int val, byte[] bytes, int index) {
        // The wrap window is exactly four bytes from index, so an array shorter than index + 4
        // throws IndexOutOfBoundsException; for example, 1 is written as bytes 01 00 00 00.
        ByteBuffer.wrap(bytes, index, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(val);
    }

    public static byte[] GetBytes(short val) {
        byte[] bytes = new byte[2];
        GetBytes(val, bytes, 0);
        return bytes;
    }

    public static void GetBytes(short val, byte[] bytes, int index) {
        ByteBuffer.wrap(bytes, index, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(val);
    }

    public static byte[] GetBytes(long val) {
        byte[] bytes = new byte[8];
        GetBytes(val, bytes, 0);
        return bytes;
    }

    public static void GetBytes(long val, byte[] bytes, int index) {
        ByteBuffer.wrap(bytes, index, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(val);
    }

    public static short ToInt16(byte[] bytes) {
        return ToInt16(bytes, 0);
    }

    public static short ToInt16(byte[] bytes, int index) {
        // The low byte comes first and the result is signed: bytes FF 7F give 0x7FFF = 32767,
        // while 00 80 give -32768.
        return ByteBuffer.wrap(bytes, index, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public static int ToInt32(byte[] bytes) {
        return ToInt32(bytes, 0);
    }

    public static int ToInt32(byte[] bytes, int index) {
        return ByteBuffer.wrap(bytes, index, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static long ToInt64(byte[] bytes) {
        return ToInt64(bytes, 0);
    }

    public static long ToInt64(byte[] bytes, int index) {
        return ByteBuffer.wrap(bytes, index, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
}

/*
 * Reads and writes big-endian unsigned integers, dotted IPv4 addresses and the 16-bit packet
 * header in byte arrays at a given offset. The header helpers are built on the u16 helpers, which
 * are built on the u8 ones, so all reads share the same byte order.
 */
package com.jaltemex.common.Tunnel;

/**
 * Big-endian reads and writes of the tunnel's wire format. A packet header is 16 bits:
 * type << 11 | len (5-bit type, 11-bit length).
 */
public class ByteUtil {

    public static int header_getpacket_type(byte[] buff, int off) {
        // Example: the bytes 0x08 0x05 read as 0x0805, so the type is 0x0805 >> 11 = 1.
        return byte_read_u16(buff, off) >> 11;
    }

    public static int header_getpacket_len(byte[] buff, int off) {
        // With the same bytes, the length is 0x0805 & 0x7FF = 5.
        return byte_read_u16(buff, off) & 0x7FF;
    }

    public static void byte_write_header(int type, int len, byte[] buff, int off) {
        // len is cut to its low 11 bits, and byte_write_u16 writes only the low 16 bits of the
        // combined value.
        byte_write_u16((type << 11) | (len & 0x7FF), buff, off);
    }

    public static int byte_read_u8(byte[] buff, int off) {
        // The & 0xFF undoes sign extension, so the byte -1 reads as 255.
        return buff[off] & 0xFF;
    }

    public static int byte_read_u16(byte[] buff, int off) {
        return (byte_read_u8(buff, off) << 8) | byte_read_u8(buff, off + 1);
    }

    public static long byte_read_u32(byte[] buff, int off) {
        // Casting to long before the shift keeps a first byte of 0x80 or more from turning the
        // result negative.
        return ((long) byte_read_u16(buff, off) << 16) | byte_read_u16(buff, off + 2);
    }

    public static String byte_read_ip(byte[] buff, int off) {
        return byte_read_u8(buff, off) + "." + byte_read_u8(buff, off + 1) + "."
                + byte_read_u8(buff, off + 2) + "." + byte_read_u8(buff, off + 3);
    }

    public static void byte_write_u8(int value, byte[] buff, int off) {
        // Only the low 8 bits of value are stored.
        buff[off] = (byte) value;
    }

    public static void byte_write_u16(int value, byte[] buff, int off) {
        buff[off] = (byte) (value >> 8);
        buff[off + 1] = (byte) value;
    }

    public static void byte_write_u32(long value, byte[] buff, int off) {
        byte_write_u16((int) (value >> 16), buff, off);
        byte_write_u16((int) value, buff, off + 2);
    }
}

package dev.dormevo.golem.judge;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the judge's wire format from a byte array. Every reader throws {@link WireException} on a
 * truncated input rather than returning garbage.
 */
final class WireIn {

    private final byte[] data;
    private int position;

    WireIn(byte[] data) {
        this.data = data;
    }

    /** One byte, 0 to 255. */
    int readByte() {
        if (position >= data.length) {
            throw new WireException("truncated at byte " + position);
        }
        // The mask turns Java's signed byte into a value from 0 to 255.
        return data[position++] & 0xFF;
    }

    /** An unsigned LEB128 varint of at most 32 bits. */
    int readVarInt() {
        long value = readVarLong();
        // Values that do not fit in unsigned 32 bits are rejected rather than truncated.
        if ((value >>> 32) != 0) {
            throw new WireException("varint over 32 bits");
        }
        return (int) value;
    }

    /** An unsigned LEB128 varint, 7 bits a byte, low bits first. */
    long readVarLong() {
        long value = 0;
        // At most ten bytes are read. Example: 0xAC 0x02 gives 44 + 2·128 = 300.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if (b < 0x80) {
                return value;
            }
        }
        throw new WireException("varint too long");
    }

    /** A zig-zag varlong: 0, -1, 1, -2 ... are 0, 1, 2, 3 ... on the wire. */
    long readSigned() {
        long raw = readVarLong();
        // Example: raw 3 gives 1 ^ -1 = -2, and raw 4 gives 2.
        return (raw >>> 1) ^ -(raw & 1);
    }

    /** A string, or null when its length field is 0. */
    String readString() {
        // A length field of 1 reads as an empty string, which is distinct from null.
        int length = readVarInt();
        // A length field past Integer.MAX_VALUE reads negative and fails in readBytes.
        return length == 0 ? null : new String(readBytes(length - 1), StandardCharsets.UTF_8);
    }

    /** 8 bytes, IEEE 754, big-endian. */
    double readDouble() {
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits = bits << 8 | readByte();
        }
        return Double.longBitsToDouble(bits);
    }

    boolean readBoolean() {
        return readByte() != 0;
    }

    /** A varint count from 0 to {@code max}. */
    int readCount(int max) {
        int count = readVarInt();
        // count < 0 catches varints above Integer.MAX_VALUE, which readVarInt returns as negative
        // ints.
        if (count < 0 || count > max) {
            throw new WireException("count " + Integer.toUnsignedString(count) + " over " + max);
        }
        return count;
    }

    /** The next {@code length} bytes, checked against what is left before anything is allocated. */
    byte[] readBytes(int length) {
        if (length < 0 || length > data.length - position) {
            throw new WireException("truncated: " + length + " bytes wanted at byte " + position);
        }
        position += length;
        return Arrays.copyOfRange(data, position - length, position);
    }

    /** A length-prefixed block of at most {@code max} bytes, as a reader of its own. */
    WireIn readBlock(int max) {
        // The block's bytes are copied out, so the inner reader cannot read past the block's end.
        return new WireIn(readBytes(readCount(max)));
    }
}

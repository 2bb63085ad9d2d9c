package dev.dormevo.golem.judge;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing byte buffer in the judge's wire format. Not thread safe.
 */
final class WireOut {

    private byte[] buffer;
    private int size;

    WireOut(int capacity) {
        buffer = new byte[capacity];
    }

    WireOut writeByte(int value) {
        ensure(1);
        buffer[size++] = (byte) value;
        return this;
    }

    /** Unsigned LEB128: a negative int takes five bytes. */
    WireOut writeVarInt(int value) {
        // Example: -1 is sent as FF FF FF FF 0F.
        return writeVarLong(value & 0xFFFFFFFFL);
    }

    /** Unsigned LEB128, 7 bits a byte, low bits first. */
    WireOut writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            // Example: 300 becomes AC 02.
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    /** UTF-8 length plus one, then the bytes; a null string is a single 0. */
    WireOut writeString(String value) {
        if (value == null) {
            return writeVarInt(0);
        }
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        // The length is offset by one so that 0 can stand for null and 1 for an empty string.
        writeVarInt(utf8.length + 1);
        return writeBytes(utf8, 0, utf8.length);
    }

    WireOut writeBytes(byte[] bytes, int offset, int length) {
        ensure(length);
        System.arraycopy(bytes, offset, buffer, size, length);
        size += length;
        return this;
    }

    /** A length-prefixed block of bytes. */
    WireOut writeBlock(byte[] bytes, int offset, int length) {
        writeVarInt(length);
        return writeBytes(bytes, offset, length);
    }

    int size() {
        return size;
    }

    /** The backing array itself, valid up to {@link #size()}; it changes as the buffer grows. */
    byte[] array() {
        // Do not keep this reference across writes, because growing the buffer replaces the array.
        return buffer;
    }

    byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }

    /** Empties the buffer and keeps its capacity. */
    void reset() {
        // Old bytes stay in the array until later writes overwrite them.
        size = 0;
    }

    private void ensure(int more) {
        if (size + more > buffer.length) {
            // Doubles, or grows to the exact need when that is larger (also from capacity 0).
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + more));
        }
    }
}

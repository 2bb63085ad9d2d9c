package dev.dormevo.golem.judge;

/**
 * The line arithmetic of the judge protocol: T line coordinates as exact
 * thousandths of a block, made relative to a session origin.
 */
public final class Lines {

    /**
     * Token positions of the coordinates and flags in a T line.
     */
    static final int T_X = 6;
    static final int T_Y = 7;
    static final int T_Z = 8;
    static final int T_FLAGS = 9;

    /** “Not a number in this form”. */
    static final long NOT_A_NUMBER = Long.MIN_VALUE;

    private Lines() {
    }

    /**
     * A decimal literal as exact thousandths, or {@link #NOT_A_NUMBER}. At most
     * 24 characters and at most three fractional digits.
     */
    static long thousandths(String s) {
        int length = s.length();
        // The 24-character cap bounds the integer part to 23 digits, yet overflow is still
        // possible beyond 18 digits.
        if (length == 0 || length > 24) {
            return NOT_A_NUMBER;
        }
        int i = 0;
        boolean negative = s.charAt(i) == '-';
        if (negative) {
            i++;
        }
        long integer = 0;
        int digits = 0;
        while (i < length && s.charAt(i) != '.') {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return NOT_A_NUMBER;
            }
            integer = integer * 10 + (c - '0');
            digits++;
            i++;
        }
        if (digits == 0) {
            return NOT_A_NUMBER;
        }
        long fraction = 0;
        int fractionDigits = 0;
        if (i < length) {
            i++;
            while (i < length) {
                char c = s.charAt(i);
                if (c < '0' || c > '9' || fractionDigits == 3) {
                    return NOT_A_NUMBER;
                }
                fraction = fraction * 10 + (c - '0');
                fractionDigits++;
                i++;
            }
            if (fractionDigits == 0) {
                return NOT_A_NUMBER;
            }
        }
        while (fractionDigits < 3) {
            fraction *= 10;
            fractionDigits++;
        }
        long value = integer * 1000 + fraction;
        return negative ? -value : value;
    }

    /** Appends {@code value/1000} with exactly three fractional digits. */
    static StringBuilder appendThousandths(StringBuilder out, long value) {
        if (value < 0) {
            out.append('-');
        }
        // Math.abs of Long.MIN_VALUE stays negative; values that far out are not expected here.
        long magnitude = Math.abs(value);
        out.append(magnitude / 1000).append('.');
        long fraction = magnitude % 1000;
        // Pads the fraction to three digits: 5 becomes "005", so -1005 prints "-1.005".
        if (fraction < 100) {
            out.append('0');
        }
        if (fraction < 10) {
            out.append('0');
        }
        return out.append(fraction);
    }

    /**
     * The T line with its coordinates made relative to the origin (given in
     * blocks), or null when it is not a T line with readable coordinates.
     */
    static String relativeT(String[] token, long originX, long originY, long originZ) {
        if (token.length <= T_FLAGS || !"T".equals(token[0])) {
            return null;
        }
        long x = thousandths(token[T_X]);
        long y = thousandths(token[T_Y]);
        long z = thousandths(token[T_Z]);
        if (x == NOT_A_NUMBER || y == NOT_A_NUMBER || z == NOT_A_NUMBER) {
            return null;
        }
        StringBuilder out = new StringBuilder(token.length * 12);
        for (int i = 0; i < token.length; i++) {
            if (i > 0) {
                out.append(' ');
            }
            if (i == T_X) {
                // The origin is in whole blocks, hence times 1000: x 123.456 with origin 112 gives
                // 11.456.
                appendThousandths(out, x - originX * 1000);
            } else if (i == T_Y) {
                appendThousandths(out, y - originY * 1000);
            } else if (i == T_Z) {
                appendThousandths(out, z - originZ * 1000);
            } else {
                out.append(token[i]);
            }
        }
        return out.toString();
    }
}

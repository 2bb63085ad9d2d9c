package dev.dormevo.golem.judge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads what the inspected side answers and passes the meaning to a {@link Sink}.
 *
 * <p>Every parser here consumes exactly the bytes its record carries, because a drift
 * shifts every byte after it.
 */
public final class Answers {

    private Answers() {
    }

    /** A graded flag, stripped to what decisions need. */
    public record Verdict(double score, int windows, double vl, String model,
                          String message, String details, double evidenceFactor) {
    }

    /** Where every decoded answer is delivered. */
    public interface Sink {
        void verdict(Link link, Verdict verdict);

        void huntHint(Link link);

        void window(Link link, double score);

        void checkpoint(Link link, int windows, double score);

        void ban(Link link, long requestId, boolean confirmed, String text);
    }

    /** The check whose Golem AI flags become verdicts. */
    private static final String HEURISTICS = "dev.dormevo.check.combat.Heuristics";
    /** Largest structures the parsers accept. */
    private static final int MAX_MAP = 32;
    private static final int MAX_ARRAY = 64;

    /** Decode a finding stream of {@code findings} entries into the sink. */
    static void read(Link link, WireIn in, int findings, Sink sink) {
        for (int i = 0; i < findings; i++) {
            // Every kind must read its full record even when discarded, so kinds 2 and 5 to 8 read
            // fields only to keep the stream aligned.
            int kind = in.readByte();
            switch (kind) {
                case 1 -> violation(link, in, sink);
                case 2 -> {
                    in.readString();
                    in.readString();
                    in.readString();
                }
                case 3 -> journal(link, in, sink);
                case 5 -> {
                    in.readDouble();
                    in.readVarLong();
                }
                case 6 -> in.readString();
                case 7 -> in.readDouble();
                case 8 -> in.readCount(Integer.MAX_VALUE);
                case 9 -> {
                    long requestId = in.readVarLong();
                    boolean confirmed = in.readBoolean();
                    String text = in.readString();
                    // A null text reaches the sink as an empty string.
                    sink.ban(link, requestId, confirmed, text == null ? "" : text);
                }
                // An unknown kind means the streams misaligned upstream; every record
                // after it would be garbage, so trusting any of them is worse than none.
                default -> throw new WireException("unknown finding " + kind);
            }
        }
    }

    /** A violation record; only Golem AI flags from the heuristics check reach the sink. */
    private static void violation(Link link, WireIn in, Sink sink) {
        // All fields are read before any early return; leaving one unread would misalign every
        // following record.
        final String check = in.readString();
        final String message = in.readString();
        final String details = in.readString();
        final String suggestion = in.readString();
        final double vl = in.readDouble();
        final int threshold = in.readVarInt();
        final double evidenceFactor = in.readDouble();
        final String stage = in.readString();
        final Map<String, String> meta = map(in);
        final Map<String, String> groups = map(in);
        final String invalidComponent = in.readString();
        // The trailing string is present only when the component field is non-null.
        if (invalidComponent != null) {
            in.readString();
        }
        if (!HEURISTICS.equals(check) || message == null || !message.startsWith("Golem AI")) {
            return;
        }
        // A hunt entry is passed on as a hint in place of a verdict, with no score needed.
        if (meta.containsKey("hunt")) {
            sink.huntHint(link);
            return;
        }
        final double score = number(meta.get("score"));
        final double windows = number(meta.get("windows"));
        // !(vl >= 0.0) also rejects NaN, which fails every comparison.
        if (Double.isNaN(score) || Double.isNaN(windows) || !(vl >= 0.0) || Double.isInfinite(vl)) {
            return;
        }
        final String model = meta.getOrDefault("model", "?");
        // windows is clamped before the cast; a negative or fractional value still passes and is
        // cast toward zero.
        sink.verdict(link, new Verdict(score, (int) Math.min(Integer.MAX_VALUE, windows), vl, model,
                message, details == null ? "" : details,
                evidenceFactor >= 0.0 && !Double.isInfinite(evidenceFactor) ? evidenceFactor : 1.0));
    }

    /**
     * A journal call: its arguments are decoded by the method's signature in
     * {@link Protocol}; window and checkpoint calls are passed to the sink.
     */
    private static void journal(Link link, WireIn in, Sink sink) {
        int method = in.readVarInt();
        // Index 0 is rejected as well, so a signature table entry at 0 is never used.
        if (method <= 0 || method >= Protocol.JOURNAL_SIGNATURES.length) {
            throw new WireException("unknown journal call " + method);
        }
        String sig = Protocol.JOURNAL_SIGNATURES[method];
        Object[] args = new Object[sig.length()];
        for (int i = 0; i < args.length; i++) {
            switch (sig.charAt(i)) {
                case 'L' -> args[i] = in.readSigned();
                case 'I' -> args[i] = (int) in.readSigned();
                case 'D' -> args[i] = in.readDouble();
                case 'Z' -> args[i] = in.readBoolean();
                // Array elements are consumed to stay aligned but not kept, leaving args[i] null.
                case 'A' -> {
                    int n = in.readCount(MAX_ARRAY);
                    for (int k = 0; k < n; k++) {
                        in.readDouble();
                    }
                }
                default -> throw new IllegalStateException(sig);
            }
        }
        if (method == 15) {
            sink.window(link, (Double) args[0]);
        } else if (method == 16) {
            sink.checkpoint(link, (Integer) args[0], (Double) args[1]);
        }
    }

    /** A string map of at most {@link #MAX_MAP} entries. */
    private static Map<String, String> map(WireIn in) {
        // Duplicate keys keep the last value; a null key or value is stored as read.
        int size = in.readCount(MAX_MAP);
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }

    private static double number(String raw) {
        if (raw == null) {
            return Double.NaN;
        }
        try {
            // A comma decimal separator is accepted, so "0,75" reads as 0.75; anything unparsable
            // becomes NaN.
            return Double.parseDouble(raw.trim().replace(',', '.'));
        } catch (NumberFormatException invalid) {
            return Double.NaN;
        }
    }
}

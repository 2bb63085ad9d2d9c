package dev.dormevo.golem.judge;

/** Test helper: the bytes a link would put into the next batch. */
public final class Drain {
    private Drain() {
    }

    public static byte[] of(Link link) {
        var out = new WireOut(256);
        // The link's lock is held while draining, as callers hold it when feeding lines.
        synchronized (link) {
            link.drainInto(out, 0);
        }
        return out.toByteArray();
    }
}

package dev.dormevo.golem.judge;

import java.util.concurrent.ThreadLocalRandom;

/**
 * One player's reporting: the session state of the wire protocol.
 *
 * <p>Not thread safe: callers synchronize on the link itself.
 */
public final class Link {

    /**
     * 256 KiB backstop per session stream; the early flush at 512 KiB applies to the total.
     */
    static final int MAX_PENDING_BYTES = 262144;
    /**
     * The sign bit is masked off so the session id is never negative.
     */
    final long sessionId = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
    final int protocol;
    public final Object owner;
    /** Sent once per session stream when training info is wanted. */
    private final String pseudonym;

    private final WireOut events = new WireOut(512);
    private boolean fresh = true;
    private boolean closed;

    private boolean originSet;
    private long originX;
    private long originY;
    private long originZ;

    /** Whether the next T line is the first of this stream and must carry
     *  the latest ping and the remembered context. */
    private boolean lineFresh = true;
    /** Whether the latest P line is already in this stream. */
    private boolean pingSent;
    /** Whether the pseudonym is already in this stream. */
    private boolean pseudonymSent;

    /** Last seen context tokens, added to the first T line of a stream that
     *  lacks them. */
    private String item;
    private String offhand;
    private String speed;
    /** The latest P line. */
    private String ping;

    public Link(int protocol, String pseudonym, Object owner) {
        this.protocol = protocol;
        this.pseudonym = pseudonym;
        this.owner = owner;
    }

    private WireOut begin(int tag) {
        // Backstop: a stream that grew past this is dropped and started over.
        if (events.size() > MAX_PENDING_BYTES) {
            restart();
        }
        return events.writeByte(tag);
    }

    /**
     * Queues one decoder line. T lines are sent with origin-relative
     * coordinates, or dropped when their coordinates are unreadable.
     */
    public void fightLine(String line, boolean withIdentity) {
        // The pseudonym goes ahead of the line it came with, once per stream.
        if (withIdentity && !pseudonymSent && pseudonym != null) {
            pseudonymSent = true;
            begin(11).writeString(pseudonym);
        }
        char kind = line.charAt(0);
        if (kind == 'P') {
            ping = line;
            // A P line written directly is already in the stream, so the first T line won't repeat
            // it.
            pingSent = true;
            write(line);
            return;
        }
        if (kind != 'T') {
            write(line);
            return;
        }
        String[] token = line.split(" ");
        // Short T lines and ones with unreadable coordinates are dropped silently.
        if (token.length <= Lines.T_FLAGS) {
            return;
        }
        long x = Lines.thousandths(token[Lines.T_X]);
        long y = Lines.thousandths(token[Lines.T_Y]);
        long z = Lines.thousandths(token[Lines.T_Z]);
        if (x == Lines.NOT_A_NUMBER || y == Lines.NOT_A_NUMBER
                || z == Lines.NOT_A_NUMBER) {
            return;
        }
        if (!originSet) {
            // The origin is the first position, snapped down to a 16-block grid.
            originSet = true;
            // Floor division keeps negatives on the grid: x -0.5 floors to block -1 and snaps to
            // -16.
            originX = Math.floorDiv(Math.floorDiv(x, 1000), 16) * 16L;
            originY = Math.floorDiv(Math.floorDiv(y, 1000), 16) * 16L;
            originZ = Math.floorDiv(Math.floorDiv(z, 1000), 16) * 16L;
        }
        if (lineFresh) {
            // First T line of this stream: the latest ping and the remembered
            // context go out with it.
            lineFresh = false;
            if (ping != null && !pingSent) {
                pingSent = true;
                write(ping);
            }
            // Context is only inserted into the first T line of each stream, so the judge has it
            // after a restart.
            token = withContext(token);
        }
        // Remember the context tokens of this line for later streams.
        for (int i = Lines.T_FLAGS + 1; i < token.length && !"|".equals(token[i]); i++) {
            String fact = token[i];
            if (fact.startsWith("i=")) {
                item = fact;
            } else if (fact.startsWith("o=")) {
                offhand = fact;
            } else if (fact.startsWith("a=")) {
                speed = fact;
            }
        }
        String rendered = Lines.relativeT(token, originX, originY, originZ);
        if (rendered != null) {
            write(rendered);
        }
    }

    /** Inserts the remembered context tokens the line does not carry itself,
     *  right after the flags. */
    private String[] withContext(String[] token) {
        boolean hasItem = false;
        boolean hasOffhand = false;
        boolean hasSpeed = false;
        for (int i = Lines.T_FLAGS + 1; i < token.length && !"|".equals(token[i]); i++) {
            hasItem |= token[i].startsWith("i=");
            hasOffhand |= token[i].startsWith("o=");
            hasSpeed |= token[i].startsWith("a=");
        }
        String[] extra = new String[] {
                hasItem ? null : item,
                hasOffhand ? null : offhand,
                hasSpeed ? null : speed
        };
        int added = 0;
        for (String fact : extra) {
            if (fact != null) {
                added++;
            }
        }
        if (added == 0) {
            return token;
        }
        String[] merged = new String[token.length + added];
        // Inserted tokens go right after the flags, before the line's own context tokens.
        int at = Lines.T_FLAGS + 1;
        System.arraycopy(token, 0, merged, 0, at);
        int cursor = at;
        for (String fact : extra) {
            if (fact != null) {
                merged[cursor++] = fact;
            }
        }
        System.arraycopy(token, at, merged, cursor, token.length - at);
        return merged;
    }

    private void write(String line) {
        begin(8).writeString(line);
    }

    /** Queues a staff verdict on this player for the judge. */
    public void staffMark(String verdict) {
        begin(12).writeString(verdict);
    }

    /**
     * Queues a ban request for the cloud judge. The dossier is sent as an
     * opaque block.
     */
    public void banRequest(long requestId, long timeMillis, String judgeText, byte[] dossier) {
        WireOut out = begin(7);
        out.writeVarLong(requestId);
        out.writeVarLong(timeMillis);
        // Fixed 0 field in the ban record layout.
        out.writeVarInt(0);
        out.writeString(judgeText);
        out.writeBlock(dossier, 0, dossier.length);
    }

    /** Drops unsent events; the judge receives a fresh stream from here on. */
    public void restart() {
        // Context tokens, ping and origin are kept, so the fresh stream keeps its coordinates and
        // can be given the remembered context.
        events.reset();
        fresh = true;
        lineFresh = true;
        pingSent = false;
        pseudonymSent = false;
    }

    /** Marks the session closed; it still goes out with the next flush. */
    public void close() {
        closed = true;
    }

    boolean closed() {
        return closed;
    }

    /** Whether a flush has anything to send for this session, a close included. */
    boolean pending() {
        // A closed session with nothing queued still sends one record, so the judge learns of the
        // close.
        return events.size() > 0 || closed;
    }

    /** Bytes queued and not yet drained. */
    int pendingBytes() {
        return events.size();
    }

    void drainInto(WireOut sessions, long rules) {
        sessions.writeVarLong(sessionId);
        sessions.writeVarInt(protocol);
        sessions.writeVarLong(rules);
        // Flags: 1 marks the first record of a stream, 2 marks the session as closed.
        sessions.writeVarInt((fresh ? 1 : 0)
                | (closed ? 2 : 0));
        sessions.writeBlock(events.array(), 0, events.size());
        events.reset();
        // Only the first drain after a restart carries the fresh flag.
        fresh = false;
    }
}

package dev.dormevo.golem.judge;

/** Fixed values of the judge protocol, shared by the batch writer and the answer readers. */
final class Protocol {

    /** The first four bytes of every batch. */
    static final byte[] BATCH_MAGIC = {'G', 'J', 'B', '1'};
    /** The first four bytes of every answer payload. */
    static final byte[] ANSWER_MAGIC = {'G', 'J', 'A', '1'};

    /**
     * Argument types of the journal calls, indexed by method: I int, L long, D double, Z boolean,
     * A double array. 15 is a window's score, 16 a checkpoint (windows, score); the rest carry
     * nothing the plug-in acts on.
     */
    static final String[] JOURNAL_SIGNATURES = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "D", "ID"
    };

    /**
     * There are no instances. For server id s1, sequence 7 and hash h, verdictMessage gives
     * golem-verdict-v1:s1:7:h.
     */
    private Protocol() {
    }

    /** The ASCII text the judge signs for an answer: prefix, server id, batch sequence, payload hash. */
    static String verdictMessage(String serverId, long seq, String sha256Hex) {
        // An unset server id is signed as an empty field, not as "null".
        return "golem-verdict-v1:" + (serverId == null ? "" : serverId) + ":" + seq + ":" + sha256Hex;
    }
}

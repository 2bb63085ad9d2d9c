// Stand-in of the PacketEvents API for the test host: an explosion, with or without knockback for the player.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerExplosion extends PacketWrapper {
    /** No knockback. */
    public WrapperPlayServerExplosion() {
        super(new Object[0]);
    }

    /**
     * Knockback only; PacketEvents also has the explosion's position.
     */
    public WrapperPlayServerExplosion(double x, double y, double z) {
        super(x, y, z);
    }

    public WrapperPlayServerExplosion(PacketSendEvent event) {
        super(event);
    }

    /** Null without knockback. */
    public Vector3d getKnockback() { return values.length == 0 ? null : new Vector3d((double) values[0], (double) values[1], (double) values[2]); }
}

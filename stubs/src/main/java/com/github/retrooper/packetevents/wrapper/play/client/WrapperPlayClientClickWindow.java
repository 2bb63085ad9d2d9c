// Stand-in of the PacketEvents API for the test host: a click in a window.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only the window id, slot, button and click type are kept, while the real PacketEvents packet
 * also carries the carried item and the changed slots.
 */
public final class WrapperPlayClientClickWindow extends PacketWrapper {
    public WrapperPlayClientClickWindow(int windowId, int slot, int button, WindowClickType type) {
        super(windowId, slot, button, type);
    }

    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        super(event);
    }

    public int getWindowId() { return (int) values[0]; }
    public int getSlot() { return (int) values[1]; }
    public int getButton() { return (int) values[2]; }
    public WindowClickType getWindowClickType() { return (WindowClickType) values[3]; }

    public enum WindowClickType {
        PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
    }
}

// Stand-in for the Paper API: what a dialog button does.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

public interface DialogAction {
    /** Sends the server a custom click with this id (a PlayerCustomClickEvent); additions may be null. */
    static CustomClickAction customClick(Key id, BinaryTagHolder additions) {
        record Click(Key id, BinaryTagHolder additions) implements CustomClickAction {}
        return new Click(id, additions);
    }

    interface CustomClickAction extends DialogAction {
        Key id();
    }
}

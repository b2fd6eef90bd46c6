// Stand-in for the Paper server's ServerGamePacketListenerImpl: a player's connection; keeps the tab list entries its client would show.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action;

public class ServerGamePacketListenerImpl {
    private final Map<UUID, GameProfile> entries = new LinkedHashMap<>();
    private final Set<UUID> listed = new HashSet<>();

    /** Applies the packet to what the client shows, as the client would. */
    public void send(Packet packet) {
        if (packet instanceof ClientboundPlayerInfoUpdatePacket update) {
            for (ClientboundPlayerInfoUpdatePacket.Entry e : update.entries()) {
                if (update.actions().contains(Action.ADD_PLAYER)) entries.put(e.profileId(), e.profile());
                if (!update.actions().contains(Action.UPDATE_LISTED)) continue;
                if (e.listed()) listed.add(e.profileId());
                else listed.remove(e.profileId());
            }
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
            for (UUID id : remove.profileIds()) {
                entries.remove(id);
                listed.remove(id);
            }
        }
    }

    /** The entries sent to this client that its tab list shows, in the order they came. */
    public List<GameProfile> tabList() {
        return entries.values().stream().filter(p -> listed.contains(p.id())).toList();
    }
}

// Stand-in for the Paper server's ClientboundPlayerInfoRemovePacket: drops tab list entries from a client.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet {
}

// Stand-in for the Paper server's ClientboundPlayerInfoUpdatePacket: adds or updates tab list entries on a client.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoUpdatePacket implements Packet {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    public EnumSet<Action> actions() { return actions; }
    public List<Entry> entries() { return entries; }

    /** ADD_PLAYER takes the entry's profile, UPDATE_LISTED whether the tab list shows it. */
    public enum Action { ADD_PLAYER, UPDATE_LISTED }

    public record Entry(UUID profileId, GameProfile profile, boolean listed) { }
}

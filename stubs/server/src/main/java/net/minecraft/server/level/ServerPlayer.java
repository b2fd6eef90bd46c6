// Stand-in for the Paper server's net.minecraft.server.level.ServerPlayer: the handle behind a Player (its getHandle()), here only its connection.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
}

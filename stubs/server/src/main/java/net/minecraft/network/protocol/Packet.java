// Stand-in for the Paper server's net.minecraft.network.protocol.Packet: a packet the server sends a client.
package net.minecraft.network.protocol;

public interface Packet {
}

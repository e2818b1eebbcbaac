// Stand-in for Minecraft's ClientPacketListener: only a parameter type of the disconnect event here.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

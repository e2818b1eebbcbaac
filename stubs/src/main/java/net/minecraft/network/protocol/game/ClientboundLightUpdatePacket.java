// Stand-in for Minecraft's ClientboundLightUpdatePacket: the light of one chunk, sent to a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacket implements Packet<Object> {
    private final ChunkPos pos;

    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine engine, BitSet skyChanged, BitSet blockChanged) {
        this.pos = pos;
    }

    public ChunkPos pos() {
        return pos;
    }
}

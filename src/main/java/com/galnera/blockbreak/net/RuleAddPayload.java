/*
 * Carries only the blocks that one ban newly added, and the server sends it to each player whose
 * client can receive this type. It is a delta, unlike the full snapshot sent on join.
 */
package com.galnera.blockbreak.net;

import com.galnera.blockbreak.BlockBreak;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Block;

public record RuleAddPayload(List<Block> blocks)
        implements CustomPacketPayload {

    public static final Type<RuleAddPayload> TYPE = new Type<>(BlockBreak.id ( "rule_add") );
    /**
     * Writes each block as an entry of the block registry, so both encoding and decoding need the
     * registry-aware buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RuleAddPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.registry(Registries.BLOCK).apply(ByteBufCodecs.list()),
                    RuleAddPayload::blocks,
                    RuleAddPayload::new );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

package com.galnera.blockbreak.net;

import com.galnera.blockbreak.BlockBreak;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Block;

/**
 * Server → client, sent on join. Carries every block the rule currently bans, as a
 * full snapshot rather than a delta.
 *
 * <p>The server also uses a client's inability to receive this payload to reject a
 * vanilla client at join.
 */
public record RuleSyncPayload(List<Block> blocks)
        implements CustomPacketPayload {

    /**
     * This is the type that join checks with canSend. A client that hasn't registered a receiver
     * for it is disconnected.
     */
    public static final Type<RuleSyncPayload> TYPE = new Type<>(BlockBreak.id ( "rule_sync") );
    /**
     * Same list-of-registry-ids encoding as RuleAddPayload, so an empty banlist is sent as an
     * empty list rather than being skipped.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RuleSyncPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.registry(Registries.BLOCK).apply(ByteBufCodecs.list()),
                    RuleSyncPayload::blocks,
                    RuleSyncPayload::new );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

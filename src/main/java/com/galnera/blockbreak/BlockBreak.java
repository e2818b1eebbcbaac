package com.galnera.blockbreak;

import com.galnera.blockbreak.net.RuleAddPayload;
import com.galnera.blockbreak.net.RuleSyncPayload;
import com.galnera.blockbreak.server.BlockBreakServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point. Registers the clientbound payloads and initialises the server side.
 */
public final class BlockBreak implements ModInitializer {

    public static final String MOD_ID = "blockbreak";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Builds an identifier in this mod's namespace, e.g. id("rules") gives "blockbreak:rules".
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Payload types are registered before the server side is initialised, so they exist before
        // any server code can send them.
        registerPayloads();
        BlockBreakServer.init();
    }

    /**
     * The payloads the server pushes to clients. Registered in common code so clients
     * are able to decode them.
     */
    private static void registerPayloads() {
        // Both payloads are clientbound only; nothing here lets a client send them.
        PayloadTypeRegistry.clientboundPlay().register(RuleAddPayload.TYPE, RuleAddPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RuleSyncPayload.TYPE, RuleSyncPayload.CODEC);
    }
}

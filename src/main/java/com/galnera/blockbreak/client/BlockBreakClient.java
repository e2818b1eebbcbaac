package com.galnera.blockbreak.client;

import com.galnera.blockbreak.BlockBreak;
import com.galnera.blockbreak.client.anim.BreakPreview;
import com.galnera.blockbreak.net.RuleAddPayload;
import com.galnera.blockbreak.net.RuleSyncPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client wiring. The client owns the {@link ClientSweepScheduler} (rules + the idle
 * loop) and the {@link BreakPreview}. Both a {@link RuleSyncPayload} and a
 * {@link RuleAddPayload} merge their blocks into the rule set, and both the scheduler
 * and the preview are ticked at the end of every client tick and reset on disconnect.
 */
public final class BlockBreakClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // A full sync and a single add share one handler because applyAll only sweeps blocks not
        // tracked yet, so a sync that repeats known blocks starts no new pass.
        ClientPlayNetworking.registerGlobalReceiver(RuleSyncPayload.TYPE, (payload, context) ->
                ClientSweepScheduler.get().applyAll(payload.blocks()));

        ClientPlayNetworking.registerGlobalReceiver(RuleAddPayload.TYPE, (payload, context) ->
                ClientSweepScheduler.get().applyAll(payload.blocks()));

        // Runs every client tick; tick() returns at once when no pass is queued and drops all
        // passes when there is no level.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientSweepScheduler.get().tick());
        ClientTickEvents.END_CLIENT_TICK.register(client -> BreakPreview.get().tick());

        // Clearing the rules means the next server's sync counts every block as new, so its chunks
        // are swept again.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                {
                    ClientSweepScheduler.get().reset();
                    BreakPreview.get().reset();
                });

        BlockBreak.LOGGER.info("[BlockBreak] client init");
    }
}

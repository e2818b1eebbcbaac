package com.galnera.blockbreak.server;

import com.galnera.blockbreak.BlockBreak;
import com.galnera.blockbreak.command.BlockBreakCommand;
import com.galnera.blockbreak.drop.DropAggregator;
import com.galnera.blockbreak.drop.DropMode;
import com.galnera.blockbreak.drop.InPlaceDropSpawner;
import com.galnera.blockbreak.drop.PlacedDropCollector;
import com.galnera.blockbreak.drop.RadiusDropSpawner;
import com.galnera.blockbreak.drop.SampledPositionCollector;
import com.galnera.blockbreak.net.RuleAddPayload;
import com.galnera.blockbreak.net.RuleSyncPayload;
import com.galnera.blockbreak.rule.RuleSavedData;
import com.galnera.blockbreak.rule.RuleSet;
import com.galnera.blockbreak.sweep.SweepScheduler;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Registers the server-side hooks and owns the per-level sweep schedulers and drop spawners.
 *
 * <p>Banning a block adds it to the banlist, tells every client that can receive it, and
 * queues a sweep on every level; drops are handed out once a level's sweep completes.
 */
public final class BlockBreakServer
{

    /** Drop behaviour applied when a sweep completes. Replaced wholesale, never mutated. */
    public record DropSettings ( DropMode mode, int radius, int maxDropsPerType )
    {
        /**
         * Mirrors RuleSavedData's defaults. Applies until SERVER_STARTED loads the saved values,
         * and whenever no server is running.
         */
        public static final DropSettings DEFAULTS = new DropSettings(
                RuleSavedData.DEFAULT_DROP_MODE,
                RuleSavedData.DEFAULT_DROP_RADIUS,
                RuleSavedData.DEFAULT_MAX_DROPS_PER_TYPE );
    }

    /**
     * Null outside SERVER_STARTING..SERVER_STOPPED. Every reader copies it to a local once, so a
     * concurrent stop can't null it halfway through a call.
     */
    @Nullable
    private static volatile State state;

    private BlockBreakServer() {
    }

    public static void init() {
        // Rebuilt on every server start.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> state = new State(server ) );
        // Runs after the levels exist, so the overworld's data storage and getAllLevels are ready
        // for the restore.
        ServerLifecycleEvents.SERVER_STARTED.register(BlockBreakServer::onServerStarted);
        // Drops the server, its levels and every scheduler once the server has stopped.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> state = null);
        ServerTickEvents.END_LEVEL_TICK.register(BlockBreakServer::onLevelTick);
        // Drops the per-level objects so a reloaded level gets fresh ones instead of objects bound
        // to the old instance.
        ServerLevelEvents.UNLOAD.register(BlockBreakServer::onLevelUnload);
        ServerPlayConnectionEvents.JOIN.register(BlockBreakServer::onPlayerJoin);
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> BlockBreakCommand.register ( dispatcher, registryAccess ) );
    }

    /** The live banlist, or the empty set when no server is running. */
    public static RuleSet rules() {
        State s = state;
        return s == null ? RuleSet.EMPTY : s.rules;
    }

    /**
     * A player just broke {@code destroyed} at {@code pos}: bans its block and arms the sweep
     * for it — see {@link #applyRule}.
     */
    public static void onBlockDestroyed(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState destroyed) {
        // Bans the block on every level, not just `level`.
        applyRule ( destroyed.getBlock(), pos, player );
    }

    /**
     * Bans one block and arms a server-side removal sweep for it. Convenience for the single-block
     * case; see {@link #applyRules}. Returns the same as it: {@code true} iff the rules changed.
     */
    public static boolean applyRule(Block block, BlockPos origin, @Nullable ServerPlayer breaker) {
        return applyRules ( List.of( block ), origin, breaker );
    }

    /**
     * Bans every block in {@code blocks}, sends the newly banned ones to every client that can
     * receive them in one payload, and queues one removal sweep for them on every level.
     *
     * @return {@code true} iff the banlist changed (at least one block was not already banned).
     */
    public static boolean applyRules(Collection<Block> blocks, BlockPos origin, @Nullable ServerPlayer breaker) {
        State s = state;
        if ( s == null ) return false;

        // Only blocks not already banned come back. Repeated bans therefore neither resend nor
        // resweep, and return false.
        List<Block> fresh = s.rules.addNew ( blocks );
        if ( fresh.isEmpty() ) return false;

        BlockBreak.LOGGER.info ( "[BlockBreak] {} banned {}", breaker == null ? "<system>" : breaker.getGameProfile().name(), fresh );

        // Null before SERVER_STARTED. Bans made then stay in memory only until a later update
        // writes the full list.
        if ( s.persistence != null ) {
            s.persistence.update ( s.rules.blocks() );
        }

        RuleAddPayload payload = new RuleAddPayload ( fresh );
        for ( ServerPlayer target : s.server.getPlayerList().getPlayers() ) {
            // Clients without the receiver are skipped rather than disconnected here. The join
            // check is what turns them away.
            if ( ServerPlayNetworking.canSend ( target, RuleAddPayload.TYPE ) ) {
                ServerPlayNetworking.send ( target, payload );
            }
        }

        // Captured now for the completion closure: the breaker's id and a copy of the tool in hand.
        UUID breakerId = breaker == null ? null : breaker.getUUID();
        // Copied so later changes to the held stack don't affect drops computed when the sweep
        // completes.
        ItemStack tool = breaker == null ? ItemStack.EMPTY : breaker.getMainHandItem().copy();
        // Captured now. Setting changes made after this call don't affect the sweep queued here.
        DropSettings settings = s.dropSettings;
        // A separate set of just the fresh blocks, so bans added while this sweep is queued don't
        // widen it.
        RuleSet swept = RuleSet.of ( fresh );

        for ( ServerLevel level : s.server.getAllLevels() ) {
            // Place mode collects break positions for placing drops; radius mode samples
            // positions for scattering them. Every other mode passes no sink.
            PlacedDropCollector placed = settings.mode () == DropMode.PLACE
                                         ? new PlacedDropCollector ( settings.maxDropsPerType(), origin ) : null;
            SampledPositionCollector sampled = settings.mode () == DropMode.RADIUS
                                               ? new SampledPositionCollector() : null;
            SweepScheduler.PositionSink sink = placed != null ? placed : sampled;

            // Creates the level's scheduler on first use.
            s.scheduler ( level ).enqueue(
                    swept,
                    origin,
                    removed -> onSweepComplete ( level, breakerId, origin, tool, removed, settings, placed, sampled ),
                    sink
            );
        }
        return true;
    }

    /**
     * Called with a level's removal totals once its sweep completes:
     * <ul>
     *   <li>{@code removed} → added to the per-block removal tally.</li>
     *   <li>{@link DropSettings} → grants the drops to the breaker (INVENTORY), scatters them
     *       (RADIUS) or hands the collected positions to the level's placer (PLACE).</li>
     * </ul>
     */
    private static void onSweepComplete(
            ServerLevel level,
            @Nullable UUID breaker,
            BlockPos origin,
            ItemStack tool,
            Object2LongMap<BlockState> removed,
            DropSettings settings,
            @Nullable PlacedDropCollector placed,
            @Nullable SampledPositionCollector sampled
    ) {
        // With nothing removed there is no tally and no drops, in every mode.
        if ( removed.isEmpty() ) return;
        State s = state;
        if ( s != null ) {
            // Totals are kept per block, summed over its states.
            for ( Object2LongMap.Entry<BlockState> e : removed.object2LongEntrySet() ) {
                // Keyed by block, so counts for different states of one block, and from every
                // level, add together.
                s.removed.mergeLong ( e.getKey().getBlock(), e.getLongValue(), Long::sum );
            }
        }
        // Bans without a breaker (the system case) are tallied but never produce drops.
        if ( breaker == null ) return;
        // Covers a server that stopped between the sweep and this callback.
        if ( s == null ) return;

        // Looked up by UUID so a breaker who reconnected still gets drops. Null while the breaker
        // is offline.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer( breaker );

        switch ( settings.mode() ) {
            case INVENTORY -> {
                // Only granted while the breaker is online.
                if ( player != null ) {
                    DropAggregator.grant (
                            level, player, origin, tool, removed, settings.maxDropsPerType(), spillAt ( s, player, settings ) );
                }
            }
            case RADIUS -> {
                // `player` may be null here; the recorded `tool` is used regardless.
                if ( sampled != null ) {
                    DropAggregator.scatter (
                            s.spawner ( level ), level, player, origin, tool, removed, sampled, settings.radius(), settings.maxDropsPerType() );
                } else if ( player != null ) {
                    // No sampled positions: fall back to granting the drops.
                    DropAggregator.grant (
                            level, player, origin, tool, removed, settings.maxDropsPerType(), spillAt ( s, player, settings ) );
                }
            }
            case PLACE -> {
                if ( placed != null ) {
                    // Only the breaker's UUID is passed, so this branch doesn't depend on the
                    // breaker being online.
                    s.placer ( level ).enqueue( breaker, tool, placed );
                } else if ( player != null ) {
                    // No collected positions: fall back to granting the drops.
                    DropAggregator.grant (
                            level, player, origin, tool, removed, settings.maxDropsPerType(), spillAt ( s, player, settings ) );
                }
            }
        }
    }

    /** Builds the {@link DropAggregator.Spill} used by the grant path: the player's level spawner,
     * the player's position and the configured radius. */
    private static DropAggregator.Spill spillAt(State s, ServerPlayer player, DropSettings settings) {
        // Spills at the player's current level and position, not at the sweep's level or origin.
        return new DropAggregator.Spill (
                s.spawner ( player.level() ),
                player.blockPosition(),
                settings.radius() );
    }

    /** Current drop settings, or the defaults when no server is running. */
    public static DropSettings dropSettings() {
        State s = state;
        return s == null ? DropSettings.DEFAULTS : s.dropSettings;
    }

    public static boolean setDropMode(DropMode mode) {
        State s = state;
        if ( s == null ) return false;
        // Each setter swaps in a new record, so sweeps already queued keep the settings they
        // captured. No range check is done here.
        s.dropSettings = new DropSettings (
                mode, s.dropSettings.radius(), s.dropSettings.maxDropsPerType() );
        if ( s.persistence != null ) s.persistence.setDropMode ( mode );
        return true;
    }

    public static boolean setDropRadius(int radius) {
        State s = state;
        if ( s == null ) return false;
        s.dropSettings = new DropSettings (
                s.dropSettings.mode(), radius, s.dropSettings.maxDropsPerType() );
        if ( s.persistence != null ) s.persistence.setDropRadius ( radius );
        return true;
    }

    public static boolean setMaxDropsPerType(int maxDropsPerType) {
        State s = state;
        if ( s == null ) return false;
        s.dropSettings = new DropSettings (
                s.dropSettings.mode(), s.dropSettings.radius(), maxDropsPerType );
        if ( s.persistence != null ) s.persistence.setMaxDropsPerType ( maxDropsPerType );
        return true;
    }

    /**
     * How many of {@code block} the completed sweeps have removed since the server started,
     * summed across every level.
     */
    public static long removedCount(Block block) {
        State s = state;
        return s == null ? 0L : s.removed.getLong ( block );
    }

    /** The live per-block removal totals, or an empty map when no server is running. */
    public static Object2LongMap<Block> removalTotals() {
        State s = state;
        // Returns the live map, not a copy, so callers see totals merged later.
        return s == null ? Object2LongMaps.emptyMap () : s.removed;
    }

    /** The {@link SweepScheduler} for {@code level}, or {@code null} if there is none. */
    @Nullable
    public static SweepScheduler scheduler(ServerLevel level) {
        State s = state;
        return s == null ? null : s.schedulers.get ( level );
    }

    /**
     * Forwards to {@link SweepScheduler#requestFixup} for {@code level}. No-op when there's no
     * active server state.
     */
    public static void requestFixup(ServerLevel level, ChunkPos pos, boolean dropBlockLight) {
        State s = state;
        // Creates the level's scheduler if absent, unlike scheduler(level), which returns null.
        if ( s != null ) s.scheduler ( level ).requestFixup ( pos, dropBlockLight );
    }

    /** The {@link RadiusDropSpawner} for {@code level}, or {@code null} if there is none. */
    @Nullable
    public static RadiusDropSpawner spawner(ServerLevel level) {
        State s = state;
        return s == null ? null : s.spawners.get ( level );
    }

    /** The {@link InPlaceDropSpawner} for {@code level}, or {@code null} if there is none.
     * Sibling to {@link #spawner} for the {@link DropMode#PLACE} mode. */
    @Nullable
    public static InPlaceDropSpawner placer(ServerLevel level) {
        State s = state;
        return s == null ? null : s.placers.get ( level );
    }

    /**
     * Whether every sweep scheduler and drop spawner is idle.
     */
    public static boolean isIdle(MinecraftServer server) {
        State s = state;
        if ( s == null ) return true;
        for ( SweepScheduler scheduler : s.schedulers.values() ) {
            if ( ! scheduler.isIdle() ) return false;
        }
        for ( RadiusDropSpawner spawner : s.spawners.values() ) {
            if ( ! spawner.isIdle() ) return false;
        }
        for ( InPlaceDropSpawner placer : s.placers.values() ) {
            if ( ! placer.isIdle() ) return false;
        }
        return true;
    }

    /** Loads the persisted rules and drop settings, then queues a sweep of every level to
     * remove the restored rules everywhere. */
    private static void onServerStarted(MinecraftServer server) {
        State s = state;
        if ( s == null ) return; // server already stopped, nothing to restore
        // When the world has no saved rules, a default RuleSavedData is created and stored.
        RuleSavedData saved = server.overworld().getDataStorage().computeIfAbsent( RuleSavedData.TYPE );
        s.persistence = saved;
        // Settings load even when no rules are restored below.
        s.dropSettings = new DropSettings (
                saved.dropMode(), saved.dropRadius(), saved.maxDropsPerType() );

        // False when the saved list is empty. In that case nothing is logged and no sweep is
        // queued.
        if ( ! s.rules.addAll ( saved.blocks() ) ) return;

        BlockBreak.LOGGER.info ( "[BlockBreak] restored {} rule(s) from disk", s.rules.size() );

        // Copied so bans added after start aren't folded into the restore sweep.
        RuleSet snapshot = RuleSet.copyOf ( s.rules );
        for ( ServerLevel level : server.getAllLevels() ) {
            // Swept from the level's respawn position; tallied, but no drops for restored rules
            // (no breaker).
            BlockPos origin = level.getRespawnData().pos();
            s.scheduler ( level ).enqueue( snapshot, origin, removed -> onSweepComplete (
                    level, null, origin, ItemStack.EMPTY, removed, s.dropSettings, null, null ) );
        }
    }

    private static void onPlayerJoin(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server) {
        State s = state;
        if ( s == null ) return; // mid-shutdown, nothing to sync
        // Checked per connection, before anything is sent, so a client without the mod never
        // receives a payload it can't read.
        if ( ! ServerPlayNetworking.canSend ( handler, RuleSyncPayload.TYPE ) ) {
            // A client without the mod can't receive the rules, so it is turned away.
            handler.disconnect(
                    Component.literal(
                            "This server requires the BlockBreak mod.\n" +
                            "Block removals are applied client-side, so a vanilla client would show a world that no longer exists." ) );
            return;
        }
        // A full snapshot. Later bans reach this player as RuleAddPayload deltas.
        sender.sendPacket ( new RuleSyncPayload ( s.rules.blocks() ) );
    }

    private static void onLevelTick(ServerLevel level) {
        State s = state;
        if ( s == null ) return;
        // Uses get rather than the computeIfAbsent helpers, so ticking never creates per-level
        // objects.
        SweepScheduler scheduler = s.schedulers.get ( level );
        if ( scheduler != null ) scheduler.tick();
        RadiusDropSpawner spawner = s.spawners.get ( level );
        if ( spawner != null ) spawner.tick();
        InPlaceDropSpawner placer = s.placers.get ( level );
        if ( placer != null ) placer.tick();
    }

    private static void onLevelUnload(MinecraftServer server, ServerLevel level) {
        State s = state;
        if ( s != null ) {
            s.schedulers.remove ( level );
            s.spawners.remove ( level );
            s.placers.remove ( level );
        }
    }

    /**
     * Everything that binds the rule state to one server's lifetime.
     */
    private static final class State
    {

        private final MinecraftServer server;
        private final RuleSet rules = new RuleSet();
        /**
         * Keyed by identity, so a reloaded level instance never matches an entry left over from
         * the old one.
         */
        private final Map<ServerLevel, SweepScheduler> schedulers = new IdentityHashMap<> ();
        private final Map<ServerLevel, RadiusDropSpawner> spawners = new IdentityHashMap<> ();
        private final Map<ServerLevel, InPlaceDropSpawner> placers = new IdentityHashMap<> ();
        /** Replaced wholesale, never mutated. */
        private volatile DropSettings dropSettings = DropSettings.DEFAULTS;
        /**
         * Running total per banned block, added to as each sweep reports its {@code removed}
         * totals. Read via {@link #removedCount}/{@link #removalTotals}.
         */
        private final Object2LongMap<Block> removed = new Object2LongOpenHashMap<> ();
        /** Loaded on server start, updated on every rule or setting change. */
        @Nullable
        private RuleSavedData persistence;

        private State(MinecraftServer server) {
            this.server = server;
        }

        private SweepScheduler scheduler(ServerLevel level) {
            return schedulers.computeIfAbsent ( level, SweepScheduler::new );
        }

        private RadiusDropSpawner spawner(ServerLevel level) {
            return spawners.computeIfAbsent ( level, RadiusDropSpawner::new );
        }

        private InPlaceDropSpawner placer(ServerLevel level) {
            return placers.computeIfAbsent ( level, InPlaceDropSpawner::new );
        }
    }
}

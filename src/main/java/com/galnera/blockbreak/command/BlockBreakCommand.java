/*
 * Registers the /blockbreak command tree with Brigadier and implements each subcommand as a static
 * handler over state held by BlockBreakServer. The rules, status, tps and drops handlers only
 * read. They turn per-level sweep schedulers, drop spawners, removal totals or the server's
 * tick-time samples into chat lines. The verify handler walks loaded chunks and tallies what it
 * finds in a Counters object. The changing handlers pass their argument to a BlockBreakServer
 * setter or to applyRule, and report a failure when that call returns false. Each handler's int
 * return is the command result: a count, a mode number, a rounded millisecond figure, or 0 when
 * nothing was reported or a change failed.
 */
package com.galnera.blockbreak.command;

import com.galnera.blockbreak.BlockBreak;
import com.galnera.blockbreak.drop.DropMode;
import com.galnera.blockbreak.drop.InPlaceDropSpawner;
import com.galnera.blockbreak.drop.RadiusDropSpawner;
import com.galnera.blockbreak.rule.RuleSavedData;
import com.galnera.blockbreak.rule.RuleSet;
import com.galnera.blockbreak.server.BlockBreakServer;
import com.galnera.blockbreak.sweep.SweepScheduler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * {@code /blockbreak}; changing subcommands are gated to gamemasters.
 *
 * <ul>
 *   <li>{@code rules} lists the banned blocks - safe at any permission level.</li>
 *   <li>{@code status} reports per-phase timings and sweep activity - safe too.</li>
 *   <li>{@code tps} reports tick time percentiles over recent ticks.</li>
 *   <li>{@code drops} shows the drop settings; {@code mode}, {@code radius} and
 *       {@code cap} below it change them and need the gate.</li>
 *   <li>{@code ban <block>} adds a rule and starts a sweep; it needs the gate.</li>
 *   <li>{@code verify} exhaustively checks that no banned block survived a sweep; it is slow
 *       on a large world, so it needs the gate too.</li>
 * </ul>
 */
public final class BlockBreakCommand {

    /**
     * Upper bound on how many entries of the server's tick-time array tps looks at. The limit
     * takes entries in array order before zero entries are filtered out, so fewer samples may
     * remain.
     */
    private static final int TICK_SAMPLES = 100;
    /**
     * Milliseconds per tick at the 20-ticks-per-second target, which is 50 ms. tps counts a sample
     * as an overrun only when it is strictly above this value. It also uses this value as the
     * floor for the mean when deriving effective TPS.
     */
    private static final double TICK_BUDGET_MS = 1000.0 / 20.0;

    /**
     * Private so the class is never instantiated; everything is reached through the static
     * register method and its handlers.
     */
    private BlockBreakCommand() {
    }

    /**
     * Builds the whole tree under one root literal and registers it once. A requires clause
     * applies to its node and to every node under it, so drops itself stays open while its mode,
     * radius and cap children are gated. Integer arguments carry their bounds, so Brigadier
     * rejects an out-of-range radius or a negative cap before any handler runs. The cap argument
     * accepts Integer.MAX_VALUE, which the handlers treat as no cap. The ban argument parses a
     * full block state, but only its block is used.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("blockbreak")
                .then(Commands.literal("rules")
                        .executes(context -> rules(context.getSource())))
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.literal("tps")
                        .executes(context -> tps(context.getSource())))
                .then(Commands.literal("verify")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> verify(context.getSource())))
                .then(Commands.literal("drops")
                        .executes(context -> drops(context.getSource()))
                        .then(Commands.literal("mode")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("inventory")
                                        .executes(context -> dropMode(context.getSource(), DropMode.INVENTORY)))
                                .then(Commands.literal("radius")
                                        .executes(context -> dropMode(context.getSource(), DropMode.RADIUS)))
                                .then(Commands.literal("place")
                                        .executes(context -> dropMode(context.getSource(), DropMode.PLACE))))
                        .then(Commands.literal("radius")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("blocks", IntegerArgumentType.integer(RuleSavedData.MIN_DROP_RADIUS, RuleSavedData.MAX_DROP_RADIUS))
                                        .executes(context -> dropRadius(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "blocks")))))
                        .then(Commands.literal("cap")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("items", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                                        .executes(context -> dropCap(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "items"))))))
                .then(Commands.literal("ban")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("block", BlockStateArgument.block(buildContext))
                                .executes(context -> ban(
                                        context.getSource(),
                                        BlockStateArgument.getBlock(context, "block")))));

        dispatcher.register(root);
    }

    /**
     * Sends a count header, then one line per banned block with its display name. Returns how many
     * blocks are banned, or 0 when the list is empty. The replies pass false, so they are not
     * broadcast to other operators.
     */
    private static int rules(CommandSourceStack source) {
        List<Block> banned = BlockBreakServer.rules().blocks();

        if (banned.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No blocks are banned.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal(banned.size() + " block(s) banned:").withStyle(ChatFormatting.YELLOW), false);
        for (Block block : banned) {
            source.sendSuccess(() -> Component.literal("  " + block.getName().getString()).withStyle(ChatFormatting.GRAY), false);
        }
        return banned.size();
    }

    /**
     * Whether a scheduler's peak phase timings all stay inside their own budgets
     * (5 ms for A, 2 ms for B, 5 ms for C). All values are in nanoseconds.
     */
    private static boolean withinBudget(SweepScheduler scheduler) {
        return scheduler.peakPhaseANanos() <= SweepScheduler.PHASE_A_BUDGET_NANOS
            && scheduler.peakPhaseBNanos() <= SweepScheduler.PHASE_B_BUDGET_NANOS
            && scheduler.peakPhaseCNanos() <= SweepScheduler.PHASE_C_BUDGET_NANOS;
    }

    /**
     * Prints one group of lines for each level that has a sweep scheduler, then the session's
     * removal totals per block. Each group shows idle or sweeping state, section and chunk
     * counters, last-tick and peak phase times, and optional lines for the radius spawner and the
     * in-place placer. The peak line is green when withinBudget holds. The result is the grand
     * removal total clamped to int, or 0 when nothing has been removed.
     */
    private static int status(CommandSourceStack source) {
        MinecraftServer server = source.getServer();

        source.sendSuccess(() -> Component.literal("BlockBreak status").withStyle(ChatFormatting.YELLOW), false);

        // One block of numbers per dimension that has a scheduler.
        for (ServerLevel level : server.getAllLevels()) {
            SweepScheduler scheduler = BlockBreakServer.scheduler(level);

            // Levels without a scheduler print nothing, not even their dimension line, and their
            // spawners are not reported either.
            if (scheduler == null) {
                continue;
            }

            String dimension = level.dimension().identifier().toString();
            boolean idle = scheduler.isIdle();
            source.sendSuccess(() -> Component.literal("  " + dimension + (idle ? " (idle)" : " (SWEEPING)"))
                    .withStyle(idle ? ChatFormatting.GRAY : ChatFormatting.GREEN), false);

            source.sendSuccess(() -> Component.literal(String.format(
                            "    sections %d swept / %d changed, chunks repaired %d",
                            scheduler.sectionsSwept(), scheduler.sectionsChanged(), scheduler.chunksRepaired()))
                    .withStyle(ChatFormatting.GRAY), false);

            // Nanoseconds are divided by 1,000,000 and printed with three decimals, so 2,500,000
            // ns shows as 2.500 ms.
            source.sendSuccess(() -> Component.literal(String.format(
                            "    last tick  A %.3f ms  B %.3f ms  C %.3f ms",
                            scheduler.lastPhaseANanos() / 1_000_000.0,
                            scheduler.lastPhaseBNanos() / 1_000_000.0,
                            scheduler.lastPhaseCNanos() / 1_000_000.0))
                    .withStyle(ChatFormatting.GRAY), false);

            // The budget figures after each slash are literal numbers in the format arguments,
            // while the line's color comes from withinBudget and the SweepScheduler constants.
            // Changing a budget therefore means changing both places.
            source.sendSuccess(() -> Component.literal(String.format(
                            "    peak       A %.3f / %.0f ms  B %.3f / %.0f ms  C %.3f / %.0f ms   over %d working ticks",
                            scheduler.peakPhaseANanos() / 1_000_000.0, 5.0,
                            scheduler.peakPhaseBNanos() / 1_000_000.0, 2.0,
                            scheduler.peakPhaseCNanos() / 1_000_000.0, 5.0,
                            scheduler.workingTicks()))
                    .withStyle(withinBudget(scheduler) ? ChatFormatting.GREEN : ChatFormatting.RED), false);

            // Drops have their own spawner and their own budget: 512 live entities, 0.5 ms peak.
            RadiusDropSpawner spawner = BlockBreakServer.spawner(level);

            if (spawner != null) {
                // The line is green only when the spawner's peak is at or below its BUDGET_NANOS
                // constant. The budget printed after the slash is a separate literal.
                source.sendSuccess(() -> Component.literal(String.format(
                                "    drops      %,d live / %,d, %,d entities / %,d items, %,d pending, %,d forfeited   peak %.3f / %.1f ms",
                                spawner.liveEntities(), RadiusDropSpawner.MAX_LIVE_ENTITIES,
                                spawner.entitiesSpawned(), spawner.itemsSpawned(), spawner.pendingStacks(),
                                spawner.itemsForfeited(),
                                spawner.peakNanos() / 1_000_000.0, 0.5))
                        .withStyle(spawner.peakNanos() <= RadiusDropSpawner.BUDGET_NANOS
                                ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            }

            // In-place drops: 8192 live entities, 2 ms peak.
            InPlaceDropSpawner placer = BlockBreakServer.placer(level);

            if (placer != null) {
                source.sendSuccess(() -> Component.literal(String.format(
                                "    placed     %,d live / %,d, %,d entities / %,d items, %,d positions pending, %,d forfeited   peak %.3f / %.1f ms",
                                placer.liveEntities(), InPlaceDropSpawner.MAX_LIVE_ENTITIES,
                                placer.entitiesSpawned(), placer.itemsSpawned(),
                                placer.pendingPositions(), placer.positionsForfeited(),
                                placer.peakNanos() / 1_000_000.0, 2.0))
                        .withStyle(placer.peakNanos() <= InPlaceDropSpawner.BUDGET_NANOS
                                ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            }
        }

        Object2LongMap<Block> totals = BlockBreakServer.removalTotals();

        // Returning here also skips the grand-total line.
        if (totals.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  nothing removed this session").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        long grand = 0;
        for (Object2LongMap.Entry<Block> entry : totals.object2LongEntrySet()) {
            grand += entry.getLongValue();
            // Amounts print with grouping separators, so 12345 shows as 12,345.
            source.sendSuccess(() -> Component.literal(String.format(
                            "  removed %,d x %s", entry.getLongValue(), entry.getKey().getName().getString()))
                    .withStyle(ChatFormatting.GRAY), false);
        }

        // The lambda below needs an effectively final variable, and grand is reassigned in the
        // loop, so its final value is copied here.
        long total = grand;
        source.sendSuccess(() -> Component.literal(String.format("  %,d blocks removed in total", total))
                .withStyle(ChatFormatting.YELLOW), false);
        // Clamped because a command result is an int: a total of 3,000,000,000 returns
        // 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, grand);
    }

    /**
     * Reports milliseconds-per-tick statistics from the server's tick-time samples. Zero samples
     * are dropped, and the rest are sorted ascending so that percentiles and the maximum can be
     * read by index. Returns p99 rounded to whole milliseconds. When no nonzero sample exists, it
     * sends a failure message and returns 0.
     */
    private static int tps(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        long[] times = server.getTickTimesNanos();

        long[] sorted = Arrays.stream(times)
                .limit(TICK_SAMPLES)
                .filter(nanos -> nanos > 0)
                .sorted()
                .toArray();

        if (sorted.length == 0) {
            source.sendFailure(Component.literal("No tick samples yet."));
            return 0;
        }

        double p50 = percentile(sorted, 0.50);
        double p95 = percentile(sorted, 0.95);
        double p99 = percentile(sorted, 0.99);
        // The last element of the ascending array is the slowest tick.
        double max = sorted[sorted.length - 1] / 1_000_000.0;
        // Mean of the same filtered samples, so zero entries do not pull it down.
        double mean = Arrays.stream(sorted).average().orElse(0) / 1_000_000.0;
        int overruns = 0;
        // Example: samples of 40, 55 and 70 ms give 2 overruns. A tick of exactly 50 ms is not
        // counted.
        for (long tickNanos : sorted) {
            if (tickNanos / 1_000_000.0 > TICK_BUDGET_MS) {
                overruns++;
            }
        }
        // Effectively final copy so the lambdas below can capture the count.
        int overrunCount = overruns;

        source.sendSuccess(() -> Component.literal(String.format(
                        "MSPT over %d ticks: mean %.2f  p50 %.2f  p95 %.2f  p99 %.2f  max %.2f",
                        sorted.length, mean, p50, p95, p99, max))
                .withStyle(ChatFormatting.YELLOW), false);

        // Effective TPS is 1000 divided by the mean, but the mean is first raised to at least 50
        // ms and the result is capped at 20. A mean of 30 ms gives 20.00; a mean of 80 ms gives
        // 12.50.
        source.sendSuccess(() -> Component.literal(String.format(
                        "  effective TPS %.2f, ticks over %.0f ms: %d",
                        Math.min(20.0, 1000.0 / Math.max(mean, TICK_BUDGET_MS)), TICK_BUDGET_MS, overrunCount))
                .withStyle(overrunCount == 0 ? ChatFormatting.GREEN : ChatFormatting.RED), false);

        return (int) Math.round(p99);
    }

    /**
     * Checks that no banned block survived a sweep.
     *
     * <p>Reads every {@link LevelChunkSection} of every chunk ready to send in every
     * level, so it can be slow on a large world. Sections holding only air, or whose
     * palette cannot hold a banned state, are skipped without reading their blocks.
     */
    private static int verify(CommandSourceStack source) {
        RuleSet rules = BlockBreakServer.rules();

        // With no rules there is nothing to match, so the scan is skipped and 0 is returned, the
        // same result a clean pass gives.
        if (rules.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Nothing to verify - no blocks are banned.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        // Wall-clock time of the whole scan across every level, reported in the result line.
        long started = System.nanoTime();
        // One Counters instance is shared by the scans of every level, so its counts are totals
        // for the whole server.
        Counters counters = new Counters();

        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk -> scan(rules, chunk, counters));
        }

        double elapsedMs = (System.nanoTime() - started) / 1_000_000.0;

        long survivors = counters.survivors;
        // A clean pass returns 0; otherwise the result is the survivor count clamped to int.
        if (survivors == 0) {
            source.sendSuccess(() -> Component.literal(String.format(
                            "OK: %,d chunks / %,d sections scanned in %.1f ms, no banned block found",
                            counters.chunks, counters.sections, elapsedMs))
                    .withStyle(ChatFormatting.GREEN), false);
            return 0;
        }

        BlockPos first = counters.firstSurvivor;
        source.sendFailure(Component.literal(String.format(
                "FAIL: %,d banned block(s) survived across %,d chunks (%.1f ms). First at %s",
                survivors, counters.chunks, elapsedMs,
                first == null ? "?" : first.toShortString())));

        // The same finding also goes to the server log as an error, with the position in
        // BlockPos's own string form.
        BlockBreak.LOGGER.error("[BlockBreak] verify found {} surviving banned blocks, first at {}",
                survivors, first);
        return (int) Math.min(Integer.MAX_VALUE, survivors);
    }

    /**
     * Adds one chunk's tally to counters. Every section is counted, including skipped ones. A
     * section is read block by block only when it holds a non-air block and its palette may
     * contain a state that rules contains. A palette can still list a state that no block uses,
     * and the full read settles that case. Blocks are visited by y, then z, then x. The first
     * survivor recorded is therefore the earliest in that order, in the first matching section of
     * the first chunk visited.
     */
    private static void scan(RuleSet rules, LevelChunk chunk, Counters counters) {
        counters.chunks++;

        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            counters.sections++;

            if (section.hasOnlyAir() || !section.maybeHas(rules::contains)) {
                continue;
            }

            // Section indexes count up from the level's lowest section. The index is turned into a
            // section Y and then into a block Y: section Y -4 gives base Y -64.
            int sectionY = chunk.getSectionYFromSectionIndex(index);
            int baseY = SectionPos.sectionToBlockCoord(sectionY);

            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (!rules.contains(state)) {
                            continue;
                        }

                        counters.survivors++;
                        if (counters.firstSurvivor == null) {
                            // Local x and z are offset by the chunk's minimum block coordinates.
                            // Local (3, 5, 7) in section Y 2 of chunk (1, -1) becomes block (19,
                            // 37, -9).
                            counters.firstSurvivor = new BlockPos(
                                    chunk.getPos().getMinBlockX() + x,
                                    baseY + y,
                                    chunk.getPos().getMinBlockZ() + z);
                        }
                    }
                }
            }
        }
    }

    // -- Drop application ---------------------------------------------------------------

    private static int drops(CommandSourceStack source) {
        // Describes the current drop settings: one header line colored by mode, then one line
        // specific to that mode. PLACE states its cap in blocks, the other two modes in items.
        // Returns the mode's ordinal plus one, so every mode gives a nonzero result.
        BlockBreakServer.DropSettings settings = BlockBreakServer.dropSettings();

        source.sendSuccess(() -> Component.literal("Drop mode: " + settings.mode().getSerializedName())
                .withStyle(settings.mode() == DropMode.INVENTORY ? ChatFormatting.GRAY : ChatFormatting.YELLOW), false);

        // This is a switch statement over the enum with no default, so a mode added later would
        // print only the header line.
        switch (settings.mode()) {
            case INVENTORY -> source.sendSuccess(() -> Component.literal(
                            String.format("  loot goes straight to the breaker, cap %s per type; what does not fit drops within %d blocks",
                                    capText(settings.maxDropsPerType(), "items"), settings.radius()))
                    .withStyle(ChatFormatting.GRAY), false);

            case RADIUS -> source.sendSuccess(() -> Component.literal(
                            String.format("  full stacks land where each block stood, cap %s per type%s, at most %,d live at once; %d-block spread once positions run out",
                                    capText(settings.maxDropsPerType(), "items"),
                                    stackHint(settings.maxDropsPerType()),
                                    RadiusDropSpawner.MAX_LIVE_ENTITIES, settings.radius()))
                    .withStyle(ChatFormatting.GRAY), false);

            case PLACE -> source.sendSuccess(() -> Component.literal(
                            String.format("  loot lands where each block stood, cap %s per type (one entity or more each), at most %,d live at once",
                                    capText(settings.maxDropsPerType(), "blocks"),
                                    InPlaceDropSpawner.MAX_LIVE_ENTITIES))
                    .withStyle(ChatFormatting.GRAY), false);
        }

        return settings.mode().ordinal() + 1;
    }

    private static int dropMode(CommandSourceStack source, DropMode mode) {
        // A false result from setDropMode is reported as no server running. The success reply
        // passes true, so the change is also broadcast to other operators.
        if (!BlockBreakServer.setDropMode(mode)) {
            source.sendFailure(Component.literal("No server is running."));
            return 0;
        }

        // A switch expression must cover every DropMode constant. Adding a mode will not compile
        // until it gets a line here.
        String detail = switch (mode) {
            case INVENTORY -> " - loot goes to the breaker, and only what does not fit is spawned.";
            case RADIUS -> " - compacted stacks land where the blocks stood. Cheaper, less exact.";
            case PLACE -> " - the default: every item drops separately, where its own block stood.";
        };

        source.sendSuccess(() -> Component.literal("Drop mode is now " + mode.getSerializedName() + detail)
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int dropRadius(CommandSourceStack source, int radius) {
        // The radius already lies within the argument's bounds. Below 16 blocks the reply adds a
        // note about entity section queries; 16 and above gets a plain sentence.
        if (!BlockBreakServer.setDropRadius(radius)) {
            source.sendFailure(Component.literal("No server is running."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Drop radius is now " + radius + " block(s)"
                        + (radius < 16
                                ? " - a disc this small fits inside a single entity section query, so every dropped item sees every other one on every tick."
                                : "."))
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int dropCap(CommandSourceStack source, int cap) {
        // Here and in capText and stackHint, Integer.MAX_VALUE is the unlimited value, so a cap of
        // exactly 2,147,483,647 is reported as no cap. Any other cap, including 0, gets the
        // per-type message below.
        if (!BlockBreakServer.setMaxDropsPerType(cap)) {
            source.sendFailure(Component.literal("No server is running."));
            return 0;
        }

        if (cap == Integer.MAX_VALUE) {
            source.sendSuccess(() -> Component.literal("Drop cap removed - every block a sweep removes will pay out in full. "
                            + "Nothing is discarded, so a payout the world cannot hold at once simply keeps arriving; "
                            + "a world-wide ban can take a very long time to finish paying")
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        }

        // The entity estimate is a ceiling division by 64 done in long. For example, 100 items
        // gives (100 + 63) / 64 = 2 entities, and a cap near Integer.MAX_VALUE cannot overflow the
        // sum.
        source.sendSuccess(() -> Component.literal(String.format(
                            "Drop cap is now %,d items per type in every mode - nothing caps the total (~%,d entities at stack size 64); "
                            + "at most %,d of them exist at once, the rest wait for those to despawn. Anything past the cap is discarded",
                            cap, (cap + 63L) / 64L, RadiusDropSpawner.MAX_LIVE_ENTITIES))
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Formats a cap with grouping and a unit: 1500 with "items" gives "1,500 items" under an
     * English default locale. The unlimited value prints as a word instead.
     */
    private static String capText(int cap, String unit) {
        return cap == Integer.MAX_VALUE ? "unlimited" : String.format("%,d %s", cap, unit);
    }

    /**
     * Returns an empty string for the unlimited cap. Otherwise it uses the same ceiling division
     * by 64 as dropCap, so a cap of 64 gives about 1 stack and a cap of 65 gives 2.
     */
    private static String stackHint(int cap) {
        return cap == Integer.MAX_VALUE ? ""
                : String.format(" (~%,d full stacks at 64)", (cap + 63L) / 64L);
    }

    // -- Ban & helpers ------------------------------------------------------------------

    private static int ban(CommandSourceStack source, BlockInput input) {
        // Block state properties in the argument are discarded, so the rule covers the whole
        // block. The origin is the source's position rounded down to a block. The player is null
        // when the source is not a player, such as the console. A false result from applyRule is
        // reported as the block already being banned; on success the reply is broadcast to other
        // operators.
        Block block = input.getState().getBlock();
        ServerPlayer player = source.getPlayer();
        BlockPos origin = BlockPos.containing(source.getPosition());

        if (!BlockBreakServer.applyRule(block, origin, player)) {
            source.sendFailure(Component.literal(block.getName().getString() + " is already banned."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal(
                        "Banned " + block.getName().getString() + " - sweeping. Use /blockbreak status for timings.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Computes a nearest-rank percentile over a nonempty ascending array, returned in
     * milliseconds. The index is ceil(p times length) minus one. With 100 samples, p 0.95 gives
     * index 94, the 95th smallest. With 3 samples, p 0.50 gives ceil(1.5) - 1 = 1, the middle one.
     * The clamp keeps the index inside the array: p 0 would give -1 and reads the smallest
     * instead.
     */
    private static double percentile(long[] sorted, double p) {
        int index = (int) Math.ceil(p * sorted.length) - 1;
        return sorted[Math.clamp(index, 0, sorted.length - 1)] / 1_000_000.0;
    }

    /** Mutable tallies for one verification pass. */
    private static final class Counters {
        /**
         * Chunks visited across all levels.
         */
        private long chunks;
        /**
         * Every section visited, including sections skipped without reading their blocks.
         */
        private long sections;
        /**
         * Banned block states found; each matching block counts once.
         */
        private long survivors;
        /**
         * Null until the first survivor is found; later finds do not replace it.
         */
        private BlockPos firstSurvivor;
    }
}

/*
 * Builds the operator command tree rooted at braberix and routes each leaf to a static handler.
 * The whitelist handlers copy the configured list or flag, write it back, save it and call
 * ServerEvents.broadcastPolicy. The info handler casts a ray from the player's eye to find the
 * screen being looked at, and the channel handlers go through the per-server ChannelManager.
 * Handlers keep no state of their own and re-read config or the manager on every call. Their int
 * result is the command's result count, which is 0 on every failure path.
 */
package dev.braberix.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.ChannelManager;
import dev.braberix.config.CBConfig;
import dev.braberix.loot.TapeLootModifier;
import dev.braberix.screen.MediaProgram;
import dev.braberix.security.UrlPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Operator commands under {@code /braberix} — notably whitelist management. */
public final class CBCommands {
    private CBCommands() {}

    /**
     * The requires predicate sits on the root, so it applies to every subcommand beneath it. Site
     * arguments are greedy, so the whole rest of the input becomes one entry, while a channel id
     * is a single word. Removal suggests the current whitelist entries and deletion suggests the
     * existing channel ids.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("braberix")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("whitelist")
                        .then(Commands.m_82127_("listar").executes(CBCommands::list))
                        .then(Commands.m_82127_("adicionar")
                                .then(Commands.m_82129_("site", StringArgumentType.greedyString())
                                        .executes(CBCommands::add)))
                        .then(Commands.m_82127_("remover")
                                .then(Commands.m_82129_("site", StringArgumentType.greedyString())
                                        .suggests((c, builder) -> SharedSuggestionProvider.m_82981_(CBConfig.WHITELIST.get().stream().map(String::valueOf), builder))
                                        .executes(CBCommands::remove)))
                        .then(Commands.m_82127_("ligar").executes(c -> toggle(c, true)))
                        .then(Commands.m_82127_("desligar").executes(c -> toggle(c, false))))
                .then(Commands.m_82127_("info").executes(CBCommands::info))
                .then(Commands.m_82127_("canal")
                        .then(Commands.m_82127_("listar").executes(CBCommands::channels))
                        .then(Commands.m_82127_("apagar")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((c, builder) -> SharedSuggestionProvider.m_82981_(
                                                ChannelManager.get(c.getSource().m_81377_()).all().stream().map(x -> x.id), builder))
                                        .executes(CBCommands::deleteChannel))))
                .then(Commands.m_82127_("fita").executes(CBCommands::giveTape)));
    }

    /** Gives the player a tape holding a random recording from the config. */
    private static int giveTape(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        List<TapeLootModifier.Recording> all = new ArrayList<>();
        // Lines for which Recording.parse returns null are skipped, so a malformed config entry
        // only shrinks the pool instead of failing the command.
        for (String line : CBConfig.TAPE_RECORDINGS.get()) {
            TapeLootModifier.Recording r = TapeLootModifier.Recording.parse(line);
            if (r != null) all.add(r);
        }
        // With no parsed recording the command reports an error and returns 0 instead of picking
        // from an empty list.
        if (all.isEmpty()) {
            c.getSource().m_81352_(Component.m_237115_("braberix.cmd.tape.none"));
            return 0;
        }
        // Only parsed recordings take part in the pick, so the index is bounded by the count of
        // valid lines, not by the count of config lines.
        ItemStack stack = TapeLootModifier.recorded(all.get(player.m_217043_().m_188503_(all.size())));
        // The name is captured before the stack is passed to the inventory and fallback calls
        // below, so the message uses the name the stack had when it was built.
        Component name = stack.m_41786_();
        // When the first call returns false, the same stack goes to the fallback call instead of
        // being discarded.
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        c.getSource().m_288197_(() -> Component.m_237110_("braberix.cmd.tape.given", name), false);
        return 1;
    }

    /** {@code /braberix info} — what the screen the admin is looking at is playing. */
    private static int info(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        Vec3 eye = player.m_146892_();
        // The look direction is scaled by 32.0, so the ray reaches 32 units from the eye when that
        // direction has unit length.
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(32.0));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // A TV or telão part answers for its main block.
        var at = ScreenBlock.meio(hit.m_82425_(), player.m_9236_().m_8055_(hit.m_82425_()));
        // The main-block lookup runs before the hit type is checked. A miss, a null main position
        // or a block entity that is not a ScreenBlockEntity all give the same error and a 0
        // result.
        if (hit.m_6662_() != HitResult.Type.BLOCK || at == null
                || !(player.m_9236_().m_7702_(at) instanceof ScreenBlockEntity screen)) {
            c.getSource().m_81352_(Component.m_237115_("braberix.cmd.info.none"));
            return 0;
        }
        // A screen with a controller defers to it, so the report shows the controlling screen's
        // program, source and access rather than those of the part being looked at.
        ScreenBlockEntity target = screen.controller() != null ? screen.controller() : screen;
        MediaProgram prog = target.effectiveProgram();
        // The switch expression covers TAPE, CHANNEL and SELF, and only the channel label carries
        // the channel id.
        String source = switch (target.source()) {
            case TAPE -> "fita";
            case CHANNEL -> "canal " + target.channelId();
            case SELF -> "própria";
        };
        long now = ServerClock.now();
        // With no program or no media the URL shows as a dash. An empty title shows the URL alone;
        // otherwise the title is followed by the URL in parentheses.
        String url = prog == null || !prog.hasMedia() ? "-"
                : (prog.currentTitle().isEmpty() ? prog.currentUrl()
                        : prog.currentTitle() + " (" + prog.currentUrl() + ")");
        // The index is shown one-based: index 0 of a 5-item program prints 1/5.
        String item = prog == null ? "-" : ((prog.index() + 1) + "/" + prog.size());
        String pos = prog == null ? "-" : fmt(prog.position(now));
        // A non-positive duration is treated as unknown and shown as a question mark.
        String dur = prog == null || prog.effectiveDuration() <= 0 ? "?" : fmt(prog.effectiveDuration());
        String state = prog != null && prog.clock().playing() ? "▶" : "⏸";
        // The arguments follow the order the translation key expects: type id, source, item, url,
        // owner, mode, position, duration and play state.
        c.getSource().m_288197_(() -> Component.m_237110_("braberix.cmd.info",
                target.type().id, source, item, url,
                target.access().ownerName.isEmpty() ? "-" : target.access().ownerName,
                target.access().mode.name(), pos, dur, state), false);
        return 1;
    }

    /**
     * Prints one line per channel and returns the channel count. An empty manager gives a notice
     * and a 0 result.
     */
    private static int channels(CommandContext<CommandSourceStack> c) {
        var all = ChannelManager.get(c.getSource().m_81377_()).all();
        if (all.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237115_("braberix.cmd.channel.none"), false);
            return 0;
        }
        for (var ch : all) {
            c.getSource().m_288197_(() -> Component.m_237110_("braberix.cmd.channel.line", ch.id, ch.name,
                    ch.ownerName.isEmpty() ? "-" : ch.ownerName, ch.mode.name(), ch.program.size()), false);
        }
        return all.size();
    }

    private static int deleteChannel(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "id");
        // The manager's delete result decides between the missing-channel error and the deletion
        // message.
        boolean ok = ChannelManager.get(c.getSource().m_81377_()).delete(id);
        if (!ok) {
            c.getSource().m_81352_(Component.m_237115_("braberix.channel.missing"));
            return 0;
        }
        c.getSource().m_288197_(() -> Component.m_237110_("braberix.channel.deleted", id), true);
        return 1;
    }

    /**
     * Truncates milliseconds to whole seconds and never rolls minutes into hours: 125999 ms gives
     * 2:05 and 3725000 ms gives 62:05. Locale.ROOT fixes the digit format.
     */
    private static String fmt(long ms) {
        long s = ms / 1000, m = s / 60;
        return String.format(Locale.ROOT, "%d:%02d", m, s % 60);
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        List<? extends String> sites = CBConfig.WHITELIST.get();
        // The enabled flag is shown separately from the entries, and the count of entries is the
        // result.
        String state = CBConfig.WHITELIST_ENABLED.get() ? "ligada" : "DESLIGADA";
        c.getSource().m_288197_(() -> Component.m_237110_("braberix.cmd.whitelist.list",
                state, sites.size(), String.join(", ", sites)), false);
        return sites.size();
    }

    private static int add(CommandContext<CommandSourceStack> c) {
        // Input is stripped and lowercased before validation and storage, so an entry added here
        // is always kept in lower case.
        String site = StringArgumentType.getString(c, "site").strip().toLowerCase(Locale.ROOT);
        if (!UrlPolicy.isValidEntry(site)) {
            c.getSource().m_81352_(Component.m_237110_("braberix.cmd.whitelist.invalid", site));
            return 0;
        }
        // The config list is copied into a mutable list before the change. A duplicate is not
        // added twice, but the list is still saved and the policy still broadcast.
        List<String> sites = new ArrayList<>(CBConfig.WHITELIST.get());
        if (!sites.contains(site)) sites.add(site);
        CBConfig.WHITELIST.set(sites);
        // Saving comes before the broadcast, so clients receive the policy that was just
        // persisted.
        CBConfig.WHITELIST.save();
        ServerEvents.broadcastPolicy();
        c.getSource().m_288197_(() -> Component.m_237110_("braberix.cmd.whitelist.added", site), true);
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> c) {
        String site = StringArgumentType.getString(c, "site").strip().toLowerCase(Locale.ROOT);
        List<String> sites = new ArrayList<>(CBConfig.WHITELIST.get());
        // Matching ignores case, so stored entries that are not in lower case are still removed.
        // The list is rewritten and broadcast even when nothing matched.
        boolean removed = sites.removeIf(entry -> entry.equalsIgnoreCase(site));
        CBConfig.WHITELIST.set(sites);
        CBConfig.WHITELIST.save();
        ServerEvents.broadcastPolicy();
        c.getSource().m_288197_(() -> Component.m_237110_(
                removed ? "braberix.cmd.whitelist.removed" : "braberix.cmd.whitelist.missing", site), true);
        return removed ? 1 : 0;
    }

    private static int toggle(CommandContext<CommandSourceStack> c, boolean on) {
        // The flag is set, saved and broadcast in the same order as whitelist edits, and the reply
        // is coloured green for on and red for off.
        CBConfig.WHITELIST_ENABLED.set(on);
        CBConfig.WHITELIST_ENABLED.save();
        ServerEvents.broadcastPolicy();
        c.getSource().m_288197_(() -> Component.m_237115_(
                on ? "braberix.cmd.whitelist.on" : "braberix.cmd.whitelist.off")
                .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        return 1;
    }
}

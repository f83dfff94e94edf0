package dev.braberix.net;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.config.CBConfig;
import dev.braberix.item.PhoneItem;
import dev.braberix.item.RemoteItem;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.security.Permissions;
import dev.braberix.security.RateLimiter;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * O portão das mensagens C2S que mexem em estado. O handler declara o que
 * precisa e o resto é feito aqui, nesta ordem: rate-limit, depois o bloco
 * (controller e alcance), depois a permissão.
 */
public final class ServerGuard {
    private ServerGuard() {}

    /**
     * Each kind has its own limiter, so using up one budget leaves the others untouched.
     */
    public enum Rate { CONTROL, EDIT, INFO, UPLOAD }

    private static final RateLimiter CONTROL = new RateLimiter();
    private static final RateLimiter EDIT = new RateLimiter();
    private static final RateLimiter INFO = new RateLimiter();
    private static final RateLimiter UPLOAD = new RateLimiter();

    /**
     * Roda {@code action} com o controller do bloco já validado. Rate-limit
     * estourado e bloco fora de alcance avisam o player, exceto em INFO.
     */
    public static void run(@Nullable ServerPlayer player, BlockPos pos, Permissions.Need need, Rate rate, Consumer<ScreenBlockEntity> action) {
        // Absent or dead players are dropped before any limiter budget is spent.
        if (player == null || !player.m_6084_()) return;
        // Rate-limit comes first so a flooding client is cut off before any block lookup or
        // permission check.
        if (!acquire(player, rate)) {
            // INFO não avisa
            if (rate != Rate.INFO) S2CFeedback.send(player, false, "braberix.msg.slow_down");
            return;
        }
        // INFO resolves leniently, against render distance instead of interaction reach.
        ScreenBlockEntity be = resolve(player, pos, rate == Rate.INFO);
        if (be == null) {
            if (rate != Rate.INFO) S2CFeedback.send(player, false, "braberix.msg.too_far");
            return;
        }
        // allowed() already sends the denial message, so this only returns.
        if (!allowed(player, be, need)) return;
        action.accept(be);
    }

    /** Permissão para um bloco de tela; avisa o player se for negada. */
    public static boolean allowed(ServerPlayer player, ScreenBlockEntity be, Permissions.Need need) {
        if (Permissions.can(player, be, need)) return true;
        S2CFeedback.send(player, false, "braberix.msg.no_permission");
        return false;
    }

    /** Permissão para um canal; avisa o player se for negada. */
    public static boolean allowedChannel(ServerPlayer player, Channel channel, Permissions.Need need) {
        if (Permissions.canChannel(player, channel, need)) return true;
        S2CFeedback.send(player, false, "braberix.channel.no_permission");
        return false;
    }

    /** Só o rate-limit, p/ ações que não passam por uma tela. */
    public static boolean rateOk(ServerPlayer player, Rate rate) {
        if (acquire(player, rate)) return true;
        if (rate != Rate.INFO) S2CFeedback.send(player, false, "braberix.msg.slow_down");
        return false;
    }

    private static boolean acquire(ServerPlayer player, Rate rate) {
        return switch (rate) {
            case CONTROL -> CONTROL.tryAcquire(player.m_20148_(), CBConfig.CONTROL_PER_SECOND.get());
            case EDIT -> EDIT.tryAcquire(player.m_20148_(), CBConfig.EDIT_PER_SECOND.get());
            // INFO e UPLOAD têm limites fixos
            case INFO -> INFO.tryAcquire(player.m_20148_(), 8);
            case UPLOAD -> UPLOAD.tryAcquire(player.m_20148_(), 64);
        };
    }

    /** O controller do bloco em {@code pos} se o player o alcança, ou {@code null}. */
    @Nullable
    public static ScreenBlockEntity resolve(ServerPlayer player, BlockPos pos, boolean lenient) {
        ServerLevel level = player.m_284548_();
        // An unloaded position returns null without loading the chunk.
        if (!level.m_46749_(pos)) return null;
        if (!(level.m_7702_(pos) instanceof ScreenBlockEntity be)) return null;
        ScreenBlockEntity controller = be.controller();
        if (controller == null) return null;
        // a distância é medida ao bloco clicado, não ao controller
        double d = ScreenGeometry.distance(be.interactionBounds(), player.m_146892_());
        if (lenient) {
            // info/estado segue a distância de render, não o raio de interação
            return d <= CBConfig.MAX_RENDER_DISTANCE.get() + 32 ? controller : null;
        }
        // Within interaction distance no item is needed.
        if (d <= CBConfig.INTERACT_DISTANCE.get()) return controller;
        // de longe: só com controle remoto ou celular, dentro do alcance remoto
        if ((RemoteItem.holdsRemoteFor(player, pos) || PhoneItem.holds(player))
                && player.m_20182_().m_82554_(Vec3.m_82512_(pos)) <= CBConfig.REMOTE_RANGE.get()) {
            return controller;
        }
        return null;
    }

    /**
     * A player dropped here starts with fresh budgets in all four limiters.
     */
    public static void forget(ServerPlayer player) {
        CONTROL.forget(player.m_20148_());
        EDIT.forget(player.m_20148_());
        INFO.forget(player.m_20148_());
        UPLOAD.forget(player.m_20148_());
    }
}

/*
 * Sends a screen's whole settings from client to server. There a player holding EDIT on the block
 * has them applied to the screen's block entity, under the EDIT rate limit.
 */
package dev.braberix.net;

import dev.braberix.screen.ScreenSettings;
import dev.braberix.security.Permissions;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Saves a screen's settings. */
public record C2SEditScreen(BlockPos pos, ScreenSettings settings) {

    public static void encode(C2SEditScreen message, FriendlyByteBuf buf) {
        buf.m_130064_(message.pos);
        // Settings write themselves after the position, so ScreenSettings.write and
        // ScreenSettings.read must mirror each other.
        message.settings.write(buf);
    }

    public static C2SEditScreen decode(FriendlyByteBuf buf) {
        return new C2SEditScreen(buf.m_130135_(), ScreenSettings.read(buf));
    }

    public static void handle(C2SEditScreen message, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // EDIT is the intermediate level: edit the screen without administering it.
        ServerGuard.run(p, message.pos, Permissions.Need.EDIT, ServerGuard.Rate.EDIT,
                be -> be.applySettings(message.settings));
    }
}

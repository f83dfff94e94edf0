/*
 * Sends one media item from the phone to a block with a start offset. ServerGuard.run checks VIEW
 * permission and the EDIT rate before PhoneActions.cast receives the player, the block entity, the
 * item and the offset.
 */
package dev.braberix.net;

import dev.braberix.screen.MediaItem;
import dev.braberix.security.Permissions;
import dev.braberix.server.PhoneActions;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** O celular mandou um item para a tela. */
public record C2SPhoneCast(BlockPos pos, MediaItem item, long startMs) {

    public static void encode(C2SPhoneCast m, FriendlyByteBuf b) {
        b.m_130064_(m.pos);
        m.item.write(b);
        // A negative start offset is written as 0, so -500 arrives as 0; decode does not clamp
        // again.
        b.m_130103_(Math.max(0, m.startMs));
    }

    public static C2SPhoneCast decode(FriendlyByteBuf b) {
        return new C2SPhoneCast(b.m_130135_(), MediaItem.read(b), b.m_130258_());
    }

    public static void handle(C2SPhoneCast m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        ServerGuard.run(p, m.pos, Permissions.Need.VIEW, ServerGuard.Rate.EDIT,
                be -> PhoneActions.cast(p, be, m.item, m.startMs));
    }
}

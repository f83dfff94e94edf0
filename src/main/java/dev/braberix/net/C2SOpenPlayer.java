/*
 * Asks the server for the editor of a block. After the VIEW permission and CONTROL rate checks,
 * only the sender gets S2COpenEditor. It carries the block position, the sender's permission mask
 * for it and whether they hold a remote for that position.
 */
package dev.braberix.net;

import dev.braberix.item.RemoteItem;
import dev.braberix.security.Permissions;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SOpenPlayer(BlockPos pos) {

    public static void encode(C2SOpenPlayer m, FriendlyByteBuf b) {
        b.m_130064_(m.pos);
    }

    public static C2SOpenPlayer decode(FriendlyByteBuf b) {
        return new C2SOpenPlayer(b.m_130135_());
    }

    public static void handle(C2SOpenPlayer m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        ServerGuard.run(p, m.pos, Permissions.Need.VIEW, ServerGuard.Rate.CONTROL,
                be -> CBNetwork.sendTo(p, new S2COpenEditor(be.m_58899_(),
                        Permissions.mask(p, be), RemoteItem.holdsRemoteFor(p, m.pos))));
    }
}

/*
 * Forms or breaks up a wall at pos after the EDIT permission and EDIT rate checks. Block types
 * that join by touch use joinManual to join and separate to split; other types use form and
 * dissolve. A form request always gets WallManager's result as feedback. A split or dissolve
 * happens only when the block already has a wall; otherwise nothing is sent.
 */
package dev.braberix.net;

import dev.braberix.block.WallManager;
import dev.braberix.security.Permissions;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SWallOp(BlockPos pos, boolean form) {

    public static void encode(C2SWallOp m, FriendlyByteBuf b) {
        b.m_130064_(m.pos);
        b.writeBoolean(m.form);
    }

    public static C2SWallOp decode(FriendlyByteBuf b) {
        return new C2SWallOp(b.m_130135_(), b.readBoolean());
    }

    public static void handle(C2SWallOp m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        ServerGuard.run(p, m.pos, Permissions.Need.EDIT, ServerGuard.Rate.EDIT, be -> {
            if (be.type().joinsByTouch()) {
                if (m.form) {
                    WallManager.Result r = WallManager.joinManual(p, be);
                    // The result supplies the success flag, the message key and its argument, so
                    // WallManager decides what the player is told.
                    S2CFeedback.send(p, r.ok(), r.key(), r.arg());
                } else if (be.wall() != null) {
                    WallManager.separate(p.m_284548_(), be);
                    S2CFeedback.send(p, true, "braberix.wall.split");
                }
                // This return keeps touch-joining types from also reaching form or dissolve below.
                return;
            }
            if (m.form) {
                WallManager.Result r = WallManager.form(p, be);
                S2CFeedback.send(p, r.ok(), r.key(), r.arg());
            } else if (be.wall() != null) {
                WallManager.dissolve(p.m_284548_(), be);
                S2CFeedback.send(p, true, "braberix.wall.dissolved");
            }
        });
    }
}

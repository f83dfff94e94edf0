package dev.braberix.server;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.item.PhoneItem;
import dev.braberix.net.S2CFeedback;
import dev.braberix.net.ServerGuard;
import dev.braberix.screen.MediaItem;
import dev.braberix.security.Permissions;
import dev.braberix.security.UrlPolicy;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Cast from the phone: plays one item on the screen right away. Centralizes
 * permissions + whitelist + UI message for one URL.
 */
public final class PhoneActions {
    private PhoneActions() {}

    public static void cast(ServerPlayer p, ScreenBlockEntity be, MediaItem item, long startMs) {
        // Returns silently when this guard or the permission check fails. Only later failures send
        // feedback.
        if (!PhoneItem.holds(p) || p.m_5833_()) return;
        if (!ServerGuard.allowed(p, be, Permissions.Need.EDIT)) return;
        // A tape screen without a pendrive doesn't accept a cast.
        // Checked before the whitelist.
        if (be.source() == ScreenBlockEntity.Source.TAPE && !be.hasPendrive()) {
            S2CFeedback.send(p, false, "braberix.phone.cast_tape");
            return;
        }

        // This reports the specific status key. The validate call below can only report the
        // generic item_bad message.
        UrlPolicy.Check c = MediaRules.check(item.url(), p);
        if (c.status() != UrlPolicy.Status.OK) {
            S2CFeedback.send(p, false, c.status().key);
            return;
        }
        MediaRules.Validated v = MediaRules.validate(List.of(item), p);
        // validate skips a null or blank item and still reports ok, with an empty list. That is
        // why emptiness is checked too.
        if (!v.ok() || v.items().isEmpty()) {
            S2CFeedback.send(p, false, "braberix.msg.item_bad", "1");
            return;
        }
        // Cast leaves any tuned channel and takes this immediate item.
        if (be.source() == ScreenBlockEntity.Source.CHANNEL) be.tune("");
        // The normalized copy from validate is cast, not the item as received.
        be.castNow(v.items().get(0), startMs);
        S2CFeedback.send(p, true, "braberix.phone.casting", be.displayName().getString());
    }
}

/*
 * Both actions change the held stack only when it is a pendrive and p.m_5833_() is false; write
 * trims the list, validates it through MediaRules, then stores the normalized items or reports the
 * first bad one.
 */
package dev.braberix.server;

import dev.braberix.item.PendriveItem;
import dev.braberix.net.S2CFeedback;
import dev.braberix.screen.MediaItem;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Writing and renaming a pendrive in the player's hands.
 */
public final class PendriveActions {
    private PendriveActions() {}

    /** Saves the items to the pendrive in the hand (validated, max 32). */
    public static void write(ServerPlayer p, InteractionHand hand, List<MediaItem> items) {
        ItemStack held = p.m_21120_(hand);
        if (!PendriveItem.is(held) || p.m_5833_()) return;
        // Items past the limit are dropped without any error.
        List<MediaItem> list = items.size() > PendriveItem.MAX_ITENS
                ? items.subList(0, PendriveItem.MAX_ITENS) : items;
        MediaRules.Validated v = MediaRules.validate(list, p);
        if (!v.ok()) {
            // errorIndex is zero-based, and blank items still count, so a bad third item (index 2)
            // reports 3; nothing is written.
            S2CFeedback.send(p, false, "braberix.msg.item_bad",
                    String.valueOf(v.errorIndex() + 1));
            return;
        }
        PendriveItem.setItems(held, v.items());
    }

    /**
     * Unlike write, the name is stored as given, with no check here.
     */
    public static void rename(ServerPlayer p, InteractionHand hand, String name) {
        ItemStack held = p.m_21120_(hand);
        if (!PendriveItem.is(held) || p.m_5833_()) return;
        PendriveItem.setName(held, name);
    }
}

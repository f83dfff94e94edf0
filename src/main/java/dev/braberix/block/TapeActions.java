/*
 * Server-side handlers move tape, pendrive and tablet items between a player's hand and a screen's
 * block entity, and carry out the USB menu commands. Each handler checks the item and screen kind,
 * then EDIT permission, then any content rules, and reports a rejection through S2CFeedback before
 * any stack is touched. Accepted items go in one at a time, copied for creative players and split
 * off otherwise, and whatever the screen held before comes back through give.
 */
package dev.braberix.block;

import dev.braberix.item.PendriveItem;
import dev.braberix.item.TabletItem;
import dev.braberix.item.TapeItem;
import dev.braberix.net.S2CFeedback;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.ScreenType;
import dev.braberix.security.Permissions;
import dev.braberix.security.UrlPolicy;
import dev.braberix.server.MediaRules;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Ações de mídia nas telas: fita, pendrive e tablet.
 */
public final class TapeActions {

    private TapeActions() {}

    /** Coloca a fita na tela mirada, se o tipo dela aceitar. */
    public static void insert(ServerPlayer p, ScreenBlockEntity target,
                              InteractionHand hand) {
        ItemStack held = p.m_21120_(hand);
        if (!(held.m_41720_() instanceof TapeItem tape)) return;
        // The kind check comes before permission, so a player gets the mismatch message even on a
        // screen they cannot edit.
        if (!target.type().acceptsTape(tape.isVhs())) {
            S2CFeedback.send(p, false, tape.isVhs() ? "braberix.tape.needs_screen" : "braberix.tape.needs_audio");
            return;
        }
        if (!Permissions.can(p, target, Permissions.Need.EDIT)) {
            S2CFeedback.send(p, false, "braberix.msg.no_permission");
            return;
        }
        // Fita virgem não entra.
        if (!TapeItem.isRecorded(held)) {
            S2CFeedback.send(p, false, "braberix.tape.blank_insert");
            return;
        }
        // Confere a URL da fita antes de aceitar.
        UrlPolicy.Check c = MediaRules.check(TapeItem.url(held), p);
        // Any status other than OK is rejected, and the player sees that status's own message key.
        if (c.status() != UrlPolicy.Status.OK) {
            S2CFeedback.send(p, false, c.status().key);
            return;
        }

        // Creative players keep their stack and insert a one-item copy; everyone else loses one
        // item from the held stack.
        ItemStack one = p.m_150110_().f_35937_ ? held.m_255036_(1) : held.m_41620_(1);
        ItemStack old = target.insertTape(one, p.m_146892_());
        give(p, old);
        // The title is read from the inserted item, because the held stack may now be empty.
        String title = TapeItem.title(one);
        S2CFeedback.send(p, true, "braberix.tape.inserted",
                title.isBlank() ? "" : title);
    }

    /** Devolve a fita pra mão. */
    public static void eject(ServerPlayer p, ScreenBlockEntity target) {
        // An empty slot returns quietly, before any permission message.
        if (target.tape().m_41619_()) return;
        if (!Permissions.can(p, target, Permissions.Need.EDIT)) {
            S2CFeedback.send(p, false, "braberix.msg.no_permission");
            return;
        }
        // give ignores an empty result, so an eject that yields nothing hands nothing back.
        give(p, target.ejectTape(p.m_146892_()));
    }

    /** Coloca o tablet no suporte mirado. Só o suporte aceita tablet. */
    public static void placeTablet(ServerPlayer p, ScreenBlockEntity target,
                                   InteractionHand hand) {
        var held = p.m_21120_(hand);
        // Non-tablets and non-stands are ignored without feedback.
        if (!TabletItem.is(held) || target.type() != ScreenType.SUPORTE) return;
        if (!Permissions.can(p, target, Permissions.Need.EDIT)) {
            S2CFeedback.send(p, false, "braberix.msg.no_permission");
            return;
        }
        ItemStack one = p.m_150110_().f_35937_ ? held.m_255036_(1) : held.m_41620_(1);
        // Se já tinha um tablet, devolve o velho.
        ItemStack old = target.insertTablet(one);
        give(p, old);
        // A null player makes the sound play for everyone nearby, the placer included.
        p.m_9236_().m_5594_(null, target.m_58899_(), SoundEvents.f_12013_,
                SoundSource.BLOCKS, 0.8f, 1.2f);
        S2CFeedback.send(p, true, "braberix.stand.placed");
    }

    /** Enfia um pendrive na tela mirada, se o tipo dela aceitar. */
    public static void insertPendrive(ServerPlayer p, ScreenBlockEntity target,
                                      InteractionHand hand) {
        var held = p.m_21120_(hand);
        if (!PendriveItem.is(held)) return;
        if (!target.type().acceptsPendrive()) {
            S2CFeedback.send(p, false, "braberix.pendrive.needs_modern");
            return;
        }
        if (!Permissions.can(p, target, Permissions.Need.EDIT)) {
            S2CFeedback.send(p, false, "braberix.msg.no_permission");
            return;
        }
        // Items are checked before the stack is split, so a pendrive that is empty or has nothing
        // allowed stays in hand.
        List<MediaItem> items = PendriveItem.items(held);
        if (items.isEmpty()) {
            S2CFeedback.send(p, false, "braberix.pendrive.empty_insert");
            return;
        }
        // Só entra o que as regras de mídia aceitam.
        List<MediaItem> ok = MediaRules.filter(items, p);
        if (ok.isEmpty()) {
            S2CFeedback.send(p, false, "braberix.pendrive.nothing_ok");
            return;
        }
        ItemStack one = p.m_150110_().f_35937_ ? held.m_255036_(1) : held.m_41620_(1);
        // Only the items that passed the media rules are handed to the screen along with the
        // pendrive.
        ItemStack old = target.insertPendrive(one, ok);
        give(p, old); // se já tinha um, devolve
        p.m_9236_().m_5594_(null, target.m_58899_(), SoundEvents.f_12013_,
                SoundSource.BLOCKS, 0.7f, 1.6f);
        String name = PendriveItem.name(one);
        S2CFeedback.send(p, true, "braberix.pendrive.inserted",
                name.isBlank() ? "" : name);
    }

    /** Comandos do menu USB. */
    public static void usb(ServerPlayer p, ScreenBlockEntity target, int op, int value) {
        // Ignored without feedback when no pendrive is in, before any permission check.
        if (!target.hasPendrive()) return;
        if (!Permissions.can(p, target, Permissions.Need.EDIT)) {
            S2CFeedback.send(p, false, "braberix.msg.no_permission");
            return;
        }
        // Ops 1 and 4 pass value on to play and page; ops 2 and 3 ignore it, and unknown ops do
        // nothing.
        switch (op) {
            case 1 -> target.usbPlay(value);
            case 2 -> target.usbResume();
            case 3 -> target.usbToMenu();
            case 4 -> target.usbPage(value);
            default -> {}
        }
    }

    private static void give(ServerPlayer p, ItemStack s) {
        if (s.m_41619_()) return;
        // Adding to the inventory can take part of the stack, so only what did not fit is dropped
        // near the player.
        if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
    }
}

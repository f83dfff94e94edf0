package dev.braberix.net;

import dev.braberix.item.TapeItem;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.security.UrlPolicy;
import dev.braberix.server.MediaRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Grava ou apaga a URL de uma fita na mão indicada. A URL é revalidada no servidor e só a
 * URL normalizada pelo servidor é gravada; o título passa por filtro de cor e comprimento.
 */
public record C2STapeRecord(InteractionHand hand, String title, String url) {

    public static void encode(C2STapeRecord m, FriendlyByteBuf b) {
        b.m_130068_(m.hand);
        b.m_130072_(m.title, TapeItem.MAX_TITLE);
        b.m_130072_(m.url, ScreenSettings.MAX_URL_LENGTH);
    }

    public static C2STapeRecord decode(FriendlyByteBuf b) {
        return new C2STapeRecord(b.m_130066_(InteractionHand.class), b.m_130136_(TapeItem.MAX_TITLE), b.m_130136_(ScreenSettings.MAX_URL_LENGTH));
    }

    public static void handle(C2STapeRecord m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null || !p.m_6084_() || p.m_5833_()) return; // só jogador vivo e fora do modo espectador
        if (!ServerGuard.rateOk(p, ServerGuard.Rate.EDIT)) return;
        ItemStack held = p.m_21120_(m.hand);
        // Nothing happens unless the indicated hand holds a tape. The rate check runs first, so
        // rejected packets still count against the limit.
        if (!(held.m_41720_() instanceof TapeItem)) return;

        // A URL of only whitespace strips to empty and therefore erases.
        String url = m.url.strip();
        if (url.isEmpty()) { // URL vazia apaga
            // numa pilha, só uma fita é apagada
            ItemStack one = takeOne(held);
            TapeItem.erase(one);
            giveBack(p, held, one);
            S2CFeedback.send(p, true, "braberix.tape.erased");
            return;
        }
        UrlPolicy.Check c = MediaRules.check(url, p);
        if (c.status() != UrlPolicy.Status.OK) {
            // A disallowed URL gets the tape-specific key, the status key with ".fita" appended.
            // Other failures use the status key unchanged.
            S2CFeedback.send(p, false, c.status() == UrlPolicy.Status.NOT_ALLOWED
                    ? c.status().key + ".fita" : c.status().key);
            return;
        }
        ItemStack one = takeOne(held);
        TapeItem.record(one, c.url(), cleanTitle(m.title)); // grava a URL normalizada pelo servidor
        giveBack(p, held, one);
        S2CFeedback.send(p, true, "braberix.tape.recorded");
    }

    /** Separa uma unidade da pilha, ou devolve a própria pilha se ela tiver só uma. */
    private static ItemStack takeOne(ItemStack held) {
        // With more than one item, a single unit is split off and edited. With exactly one, the
        // held stack itself is edited and giveBack does nothing.
        return held.m_41613_() > 1 ? held.m_41620_(1) : held;
    }

    /** A unidade separada vai pro inventário; se não couber, é dropada. */
    private static void giveBack(ServerPlayer p, ItemStack held, ItemStack one) {
        if (one == held) return; // pilha de 1: gravou direto no item da mão
        if (!p.m_150109_().m_36054_(one)) p.m_36176_(one, false);
    }

    /**
     * This drops section signs and control characters, strips, then keeps at most 32 characters.
     * Only the sign itself is removed, so "§aMy tape" becomes "aMy tape". A null input gives "".
     */
    public static String cleanTitle(String raw) {
        StringBuilder b = new StringBuilder();
        for (char ch : (raw == null ? "" : raw).toCharArray())
            if (ch != '\u00A7' && !Character.isISOControl(ch)) b.append(ch);
        String s = b.toString().strip();
        // The cut happens after strip, so a long title can end in a space once cut to 32.
        return s.length() > TapeItem.MAX_TITLE ? s.substring(0, TapeItem.MAX_TITLE) : s;
    }
}

/*
 * Defines a recordable tape item whose URL, title and stop position are stored in the stack's tag
 * under three keys. The static readers treat a missing tag as blank, giving empty strings and
 * position 0. record writes a new recording and resets the position, while setPosition and erase
 * remove keys so cleared values don't linger. The display name and tooltip are derived from these
 * readers, and using the item in the air only opens the recorder on the client.
 */
package dev.braberix.item;

import dev.braberix.client.ClientPackets;
import dev.braberix.client.render.NomeNaFita;
import dev.braberix.files.FileRef;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

/**
 * Fita gravável: URL, título e posição de parada ficam no NBT do item.
 */
public class TapeItem extends Item {
    /**
     * Kind changes only the usage hint in the tooltip, through isVhs.
     */
    public enum Kind { VHS, CASSETE }

    private static final String TAG_URL = "cbUrl";
    private static final String TAG_TITLE = "cbTitulo";
    private static final String TAG_POS = "cbPos";

    /** Comprimento máximo do título. */
    public static final int MAX_TITLE = 32;

    public final Kind kind;

    public TapeItem(Kind kind, Item.Properties props) {
        super(props);
        this.kind = kind;
    }

    public boolean isVhs() { return kind == Kind.VHS; }

    // --- Leitura / escrita do NBT (item novo não tem tag) -----------------

    public static String url(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(TAG_URL);
    }

    public static String title(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(TAG_TITLE);
    }

    public static long position(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Negative stored values are clamped to 0, so callers never see a negative position.
        return tag == null ? 0L : Math.max(0L, tag.m_128454_(TAG_POS));
    }

    public static boolean isRecorded(ItemStack stack) {
        // A tape counts as recorded only by its URL. A title with a blank URL still reads as
        // blank.
        return !url(stack).isBlank();
    }

    /** Inscreve URL + título e zera a posição — fita recém-gravada começa do início. */
    public static void record(ItemStack stack, String url, String title) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_URL, url);
        // Título em branco sai do NBT; o nome da fita mostra então "sem título".
        String clean = title == null ? "" : title.strip();
        // The title is stripped and then cut to MAX_TITLE characters. For example, a 40-character
        // title keeps its first 32.
        if (clean.length() > MAX_TITLE) clean = clean.substring(0, MAX_TITLE);
        if (clean.isEmpty()) tag.m_128473_(TAG_TITLE);
        else tag.m_128359_(TAG_TITLE, clean);
        // With the position key gone, position returns 0, so playback starts from the beginning.
        tag.m_128473_(TAG_POS);
    }

    /** Apaga a fita; se o NBT ficar vazio, a tag sai do item. */
    public static void erase(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        tag.m_128473_(TAG_URL);
        tag.m_128473_(TAG_TITLE);
        tag.m_128473_(TAG_POS);
        // Only the three tape keys are removed, so any other data on the tag keeps it on the
        // stack.
        if (tag.m_128456_()) stack.m_41751_(null);
    }

    /** Marca (em ms) onde a fita foi parada. 0 = do início. */
    public static void setPosition(ItemStack stack, long ms) {
        // Zero or a negative value removes the key instead of storing it. With no tag, nothing is
        // created.
        if (ms > 0) stack.m_41784_().m_128356_(TAG_POS, ms);
        else if (stack.m_41783_() != null) stack.m_41783_().m_128473_(TAG_POS);
    }

    // --- Uso -------------------------------------------------------------

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(NomeNaFita.EXTENSOES);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // Runs only on the client and opens the recorder for the hand that used the item. The
            // server does nothing here.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.openTapeRecorder(hand));
        }
        // Passes level.f_46443_ as the second argument, so the result depends on which side is
        // running.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String t = title(stack);
        // Name priority: a non-blank title gives the titled key, a recorded tape without a title
        // gives the untitled key, and anything else gives the item's default name.
        if (!t.isBlank()) return Component.m_237110_(m_5524_() + ".gravada", t);
        if (isRecorded(stack)) return Component.m_237115_(m_5524_() + ".sem_titulo");
        return super.m_7626_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return false; } // sem brilho

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (!isRecorded(stack)) {
            tooltip.add(Component.m_237115_("braberix.tape.blank").m_130940_(ChatFormatting.GRAY));
            return;
        }
        String url = url(stack);
        // URLs that FileRef.is accepts show a generic file source. Anything else shows only the
        // URL's host.
        tooltip.add((FileRef.is(url)
                ? Component.m_237115_("braberix.tape.source_file")
                : Component.m_237110_("braberix.tape.source", host(url)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        long pos = position(stack);
        if (pos > 0L) {
            // The position is in milliseconds. For example, 125000 ms becomes 125 s and is shown
            // as 2:05.
            long sec = pos / 1000L;
            tooltip.add(Component.m_237110_("braberix.tape.stopped_at", String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60))
                    .m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_(isVhs() ? "braberix.tape.hint_vhs" : "braberix.tape.hint_cassete")
                .m_130940_(ChatFormatting.GRAY));
    }

    /** Só o domínio da URL, ou "?" quando não há um. */
    private static String host(String url) {
        try {
            // URI.create throws on malformed strings, and the catch turns that into "?". A parsed
            // URI whose getHost is null also gives "?".
            String h = URI.create(url).getHost();
            return h == null ? "?" : h;
        } catch (Exception e) {
            return "?";
        }
    }
}

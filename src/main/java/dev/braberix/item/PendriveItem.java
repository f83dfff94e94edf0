package dev.braberix.item;

import dev.braberix.client.ClientPackets;
import dev.braberix.net.C2STapeRecord;
import dev.braberix.screen.MediaItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Pendrive: até 32 mídias, um nome e onde parou, tudo no NBT do item; a capa se tinge com
 * corante.
 */
public class PendriveItem extends Item implements DyeableLeatherItem {
    private static final String TAG_ITENS = "cbItens";
    private static final String TAG_NOME = "cbNome";
    private static final String TAG_FAIXA = "cbFaixa";
    private static final String TAG_POS = "cbPos";

    /** Capacidade do pendrive. */
    public static final int MAX_ITENS = 32;

    public PendriveItem(Item.Properties props) { super(props); }

    public static boolean is(ItemStack stack) { return stack.m_41720_() instanceof PendriveItem; }

    // --- Leitura / escrita do NBT (item novo não tem tag) -----------------

    public static List<MediaItem> items(ItemStack stack) {
        List<MediaItem> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return out;
        ListTag list = tag.m_128437_(TAG_ITENS, 10);
        for (int i = 0; i < list.size() && out.size() < MAX_ITENS; i++) {
            CompoundTag t = list.m_128728_(i);
            // Entradas sem URL são puladas; o resto passa pela limpeza do MediaItem.
            if (!t.m_128461_("url").isBlank()) out.add(new MediaItem(t.m_128461_("url"), t.m_128461_("titulo"),
                    t.m_128454_("duracao"), t.m_128461_("capa"), t.m_128461_("origem")));
        }
        return out;
    }

    /** Grava a lista (já validada); passou de 32, o resto fica de fora. */
    public static void setItems(ItemStack stack, List<MediaItem> items) {
        ListTag list = new ListTag();
        for (MediaItem it : items.subList(0, Math.min(items.size(), MAX_ITENS))) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("url", it.url());
            t.m_128359_("titulo", it.title());
            t.m_128356_("duracao", it.hintMs());
            t.m_128359_("capa", it.thumb());
            t.m_128359_("origem", it.source());
            list.add(t);
        }
        stack.m_41784_().m_128365_(TAG_ITENS, list);
    }

    /** Nome dado pelo jogador; "" quando não tem. */
    public static String name(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(TAG_NOME);
    }

    public static void setName(ItemStack stack, String name) {
        String clean = cleanName(name);
        // Nome em branco sai do NBT.
        if (!clean.isEmpty()) stack.m_41784_().m_128359_(TAG_NOME, clean);
        else if (stack.m_41783_() != null) stack.m_41783_().m_128473_(TAG_NOME);
    }

    /** Limpo como o título de uma fita: sem '§' nem caracteres de controle, aparado, até 32 caracteres. */
    public static String cleanName(String raw) {
        return C2STapeRecord.cleanTitle(raw);
    }

    /** Item em que parou; 0 = o primeiro. */
    public static int lastIndex(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : Math.max(0, tag.m_128451_(TAG_FAIXA));
    }

    /** Posição (ms) em que parou dentro desse item; 0 = do início. */
    public static long lastPosition(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0L : Math.max(0L, tag.m_128454_(TAG_POS));
    }

    /** Marca onde o pendrive parou. (0, 0) apaga as chaves: volta ao começo. */
    public static void setPosition(ItemStack stack, int index, long ms) {
        if (index > 0 || ms > 0) {
            CompoundTag tag = stack.m_41784_();
            tag.m_128405_(TAG_FAIXA, Math.max(0, index));
            tag.m_128356_(TAG_POS, Math.max(0L, ms));
        } else if (stack.m_41783_() != null) {
            stack.m_41783_().m_128473_(TAG_FAIXA);
            stack.m_41783_().m_128473_(TAG_POS);
        }
    }

    // --- Uso -------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // A lista do pendrive é editada numa tela do cliente.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.openPendrive(hand));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}

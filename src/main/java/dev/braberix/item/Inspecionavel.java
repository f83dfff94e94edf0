package dev.braberix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * O que se pode inspecionar na mão: os itens do BrabeRix, donos das animações de inspeção. O
 * servidor não vê os arquivos de animação do cliente, então confere só o item.
 */
public final class Inspecionavel {
    private Inspecionavel() {}

    public static boolean pode(ItemStack stack) {
        Item i = stack.m_41720_();
        return i instanceof AparelhoItem || i instanceof PhoneItem || i instanceof Mp3Item
                || i instanceof PendriveItem || i instanceof RemoteItem || i instanceof TapeItem;
    }
}

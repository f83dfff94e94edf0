package dev.braberix.item;

import dev.braberix.client.mao.MaoTerceiraPessoa;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Item de cada aparelho (TV, telão, quadro, rádio...): põe o bloco; a pintura vai junto em
 * {@code BlockEntityTag.cor}.
 */
public class AparelhoItem extends BlockItem {
    public AparelhoItem(Block block, Item.Properties props) { super(block, props); }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(MaoTerceiraPessoa.EXTENSOES);
    }
}

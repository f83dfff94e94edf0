/*
 * Defines a shapeless crafting recipe that recolours one paintable screen-block item with one dye.
 * Matching and assembling both run the same grid scan in partes. A grid is accepted exactly when
 * that scan returns parts, and the output is built from those same parts.
 */
package dev.braberix.item;

import dev.braberix.CBRegistry;
import dev.braberix.block.Pintura;
import dev.braberix.block.ScreenBlock;
import dev.braberix.screen.ScreenType;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Pinta um aparelho pintável com um corante: o resultado é o mesmo aparelho, agora na cor do corante.
 */
public class PintarAparelhoRecipe extends CustomRecipe {
    public PintarAparelhoRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /**
     * Returns {device stack, DyeColor}, or null when the grid is not a valid paint job. Only the
     * first paintable screen item and the first dye are taken. A second of either falls to the
     * else branch and rejects the grid, so two dyes or two devices never match.
     */
    private static Object[] partes(CraftingContainer inv) {
        ItemStack aparelho = ItemStack.f_41583_;
        DyeColor cor = null;

        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;

            if (stack.m_41720_() instanceof BlockItem bi
                    && bi.m_40614_() instanceof ScreenBlock sb
                    && Pintura.pintavel(sb.type) && aparelho.m_41619_()) {
                aparelho = stack;
            } else if (stack.m_41720_() instanceof DyeItem dye && cor == null) {
                cor = dye.m_41089_();
            } else {
                return null; // qualquer outra coisa mata a grade
            }
        }

        // Both parts are required, so a lone dye or a lone device yields null.
        if (aparelho.m_41619_() || cor == null) return null;

        // Monitor não se pinta de preto.
        ScreenType t = ((ScreenBlock) ((BlockItem) aparelho.m_41720_()).m_40614_()).type;
        if (t == ScreenType.MONITOR && cor == DyeColor.BLACK) return null;

        // Pintar de novo na mesma cor não deve gastar corante.
        if (Pintura.doItem(aparelho) == Pintura.de(cor)) return null;

        return new Object[] { aparelho, cor };
    }

    @Override
    public boolean matches(CraftingContainer inv, Level level) {
        return partes(inv) != null;
    }

    @Override
    public ItemStack assemble(CraftingContainer inv, RegistryAccess access) {
        Object[] parts = partes(inv);
        if (parts == null) return ItemStack.f_41583_;
        // The result is built from the matched device stack with argument 1, and its colour is
        // then set from the dye through Pintura.de.
        ItemStack out = ((ItemStack) parts[0]).m_255036_(1);
        Pintura.noItem(out, Pintura.de((DyeColor) parts[1]));
        return out;
    }

    @Override
    public boolean m_8004_(int w, int h) { return w * h >= 2; }

    @Override
    public RecipeSerializer<?> m_7707_() { return CBRegistry.PINTAR_APARELHO.get(); }

    /**
     * This Container-typed variant and the next one only cast and delegate, so they assume a
     * CraftingContainer is passed.
     */
    @Override
    public ItemStack m_5874_(Container inv, RegistryAccess access) {
        return assemble((CraftingContainer) inv, access);
    }

    @Override
    public boolean m_5818_(Container inv, Level level) {
        return matches((CraftingContainer) inv, level);
    }
}

package dev.braberix.item;

import dev.braberix.CBRegistry;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Troca a cor do PeraPod: corante preto deixa o MP3 preto, cinza-claro o devolve ao prata. O id
 * vai junto, então a música continua a mesma.
 */
public class PeraPodCorRecipe extends CustomRecipe {
    public PeraPodCorRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /**
     * The recoloured MP3, or the empty stack unless the grid holds exactly one MP3 and one black
     * or light gray dye that changes its colour.
     */
    private static ItemStack pintado(CraftingContainer inv) {
        ItemStack pod = ItemStack.f_41583_;
        DyeColor cor = null;

        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;

            if (Mp3Item.is(stack) && pod.m_41619_()) {
                pod = stack;
            } else if (stack.m_41720_() instanceof DyeItem dye && cor == null) {
                cor = dye.m_41089_();
            } else {
                return ItemStack.f_41583_; // qualquer outra coisa mata a grade
            }
        }

        if (pod.m_41619_() || (cor != DyeColor.BLACK && cor != DyeColor.LIGHT_GRAY)) return ItemStack.f_41583_;
        // Pintar de novo na mesma cor não deve gastar corante.
        boolean preto = cor == DyeColor.BLACK;
        if (Mp3Item.preto(pod) == preto) return ItemStack.f_41583_;

        ItemStack out = pod.m_255036_(1);
        Mp3Item.setPreto(out, preto);
        return out;
    }

    @Override
    public boolean matches(CraftingContainer inv, Level level) {
        return !pintado(inv).m_41619_();
    }

    @Override
    public ItemStack assemble(CraftingContainer inv, RegistryAccess access) {
        return pintado(inv);
    }

    @Override
    public boolean m_8004_(int w, int h) { return w * h >= 2; }

    @Override
    public RecipeSerializer<?> m_7707_() { return CBRegistry.PERAPOD_COR.get(); }

    @Override
    public ItemStack m_5874_(Container inv, RegistryAccess access) {
        return assemble((CraftingContainer) inv, access);
    }

    @Override
    public boolean m_5818_(Container inv, Level level) {
        return matches((CraftingContainer) inv, level);
    }
}

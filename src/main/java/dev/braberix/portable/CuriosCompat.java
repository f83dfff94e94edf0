package dev.braberix.portable;

import dev.braberix.BrabeRix;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;

/** A ponte com o Curios, por reflexão, isolada aqui dentro para o resto do mod NÃO amarrar nela. */
final class CuriosCompat {
    private CuriosCompat() {}

    /**
     * tried is set before the lookup, so a failed lookup is never retried.
     */
    private static boolean tried;
    private static Method getInventory;
    private static Method getEquipped;

    /**
     * O que a pessoa está VESTINDO nos slots do Curios.
     * Sem o mod, ou se a API tiver mudado, é simplesmente uma lista vazia
     * — o MP3 continua funcionando pelo inventário/mão.
     */
    static List<ItemStack> equipped(LivingEntity entity) {
        // Checked on every call, so without the mod no Curios class is ever loaded.
        if (!ModList.get().isLoaded("curios")) return List.of();
        try {
            if (!tried) {
                tried = true;
                Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                getInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
                getEquipped = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler")
                        .getMethod("getEquippedCurios");
                BrabeRix.LOG.info("[BrabeRix] Curios encontrado: o MP3 também toca no cinto");
            }
            // Null means the first lookup failed or a later call threw; both end in an empty list.
            if (getInventory == null) return List.of();
            Object handler = ((LazyOptional<?>) getInventory.invoke(null, entity)).resolve().orElse(null);
            if (handler == null) return List.of();
            IItemHandler items = (IItemHandler) getEquipped.invoke(handler);
            List<ItemStack> out = new ArrayList<>(items.getSlots());
            for (int i = 0; i < items.getSlots(); i++) out.add(items.getStackInSlot(i));
            return out;
        } catch (Throwable error) {
            // uma API do Curios diferente não derruba nada: desiste de vez e
            // segue só pelo inventário
            BrabeRix.LOG.warn("[BrabeRix] Não deu para ler o Curios (o MP3 segue funcionando no inventário): {}", error.toString());
            // Clearing this makes every later call return empty without touching Curios again, so
            // the warning is logged once.
            getInventory = null;
            return List.of();
        }
    }
}

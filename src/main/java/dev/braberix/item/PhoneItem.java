/*
 * Makes the phone item open the phone screen, but only on the client side of a use; the server
 * side does no work beyond returning the held stack. Static helpers report whether a stack is this
 * item and whether a server player holds one. Another helper decides whether a given stack's
 * screen is lit by checking whether that exact stack object sits in one of an entity's hands. The
 * item also registers the shared third-person hand extensions and adds two fixed tooltip lines.
 */
package dev.braberix.item;

import dev.braberix.client.ClientPackets;
import dev.braberix.client.mao.MaoTerceiraPessoa;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

/**
 * Perafone: abre o sistema do celular; a capinha se tinge com corante.
 */
public class PhoneItem extends Item implements DyeableLeatherItem {
    public PhoneItem(Item.Properties props) { super(props); }

    /** Celular ou tablet. */
    public static boolean is(ItemStack stack) { return stack.m_41720_() instanceof PhoneItem; }

    /** Diz se o jogador segura um celular ou tablet em alguma mão. */
    public static boolean holds(ServerPlayer player) {
        return is(player.m_21205_()) || is(player.m_21206_());
    }

    /** A tela acende com o aparelho na mão de alguém; no inventário fica apagada. */
    public static boolean screenOn(ItemStack stack, @Nullable LivingEntity entity) {
        // This is a reference comparison, so an equal copy elsewhere in the inventory stays dark;
        // a null entity always gives false.
        return entity != null && (entity.m_21205_() == stack || entity.m_21206_() == stack);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(MaoTerceiraPessoa.EXTENSOES);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // Routing through DistExecutor keeps the client-only ClientPackets call off a
            // dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.openPhone(hand));
        }
        // The same side flag that gated the screen goes into the result, so the client and server
        // answer differently for one use.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Both lines are fixed translation keys, the same for every stack, with the hint drawn
        // darker than the app line.
        tooltip.add(Component.m_237115_("braberix.phone.apps").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("braberix.phone.hint").m_130940_(ChatFormatting.DARK_GRAY));
    }
}

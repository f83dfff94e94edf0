package dev.braberix.item;

import dev.braberix.client.ClientMp3s;
import dev.braberix.client.ClientPackets;
import dev.braberix.client.mao.MaoTerceiraPessoa;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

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
 * MP3 portátil (PeraPod): o item só guarda o id do seu estado no servidor e se é preto; a
 * playlist e a posição ficam no PortableManager.
 */
public class Mp3Item extends Item {
    private static final String TAG_ID = "cbId";
    private static final String TAG_PRETO = "cbPreto";

    public Mp3Item(Item.Properties props) { super(props); }

    public static boolean is(ItemStack stack) { return stack.m_41720_() instanceof Mp3Item; }

    /** Id do estado do MP3; nulo enquanto ele nunca foi usado. */
    @Nullable
    public static UUID id(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(TAG_ID) ? tag.m_128342_(TAG_ID) : null;
    }

    public static void setId(ItemStack stack, UUID id) {
        stack.m_41784_().m_128362_(TAG_ID, id);
    }

    public static boolean preto(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(TAG_PRETO);
    }

    public static void setPreto(ItemStack stack, boolean preto) {
        // Prata é a falta da chave; uma stack sem tag continua sem.
        if (preto) stack.m_41784_().m_128379_(TAG_PRETO, true);
        else if (stack.m_41783_() != null) stack.m_41783_().m_128473_(TAG_PRETO);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(MaoTerceiraPessoa.EXTENSOES);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // A tela do pod (ou o player clássico) só abre no cliente.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.useMp3(hand));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMp3s.tooltip(stack, tooltip));
    }
}

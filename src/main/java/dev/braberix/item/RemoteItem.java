/*
 * Implements a remote that is bound to a screen by using it on that screen, and then drives the
 * screen from a distance. Using it on a block stores the controller's packed position and its
 * dimension id in the stack's tag through bind. Using it in the air reads them back through
 * boundTarget. On the server it then checks dimension, range and that the block is loaded, and
 * toggles, zaps channels or sends the editor packet. The tooltip, the glint and holdsRemoteFor
 * read the same two tags, so a stack counts as bound only when both are present.
 */
package dev.braberix.item;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.mao.MaoTerceiraPessoa;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SControl;
import dev.braberix.net.CBNetwork;
import dev.braberix.net.S2COpenEditor;
import dev.braberix.net.ServerGuard;
import dev.braberix.screen.ControlAction;
import dev.braberix.security.Permissions;
import dev.braberix.server.ChannelActions;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Controle remoto: usado num telão, fica amarrado ao controlador dele; de longe liga/desliga,
 * troca de canal ou abre o editor.
 */
public class RemoteItem extends Item {
    /**
     * Tag keys shared by bind and boundTarget. If either is renamed, stacks bound earlier read as
     * unbound.
     */
    private static final String TAG_POS = "cbPos";
    private static final String TAG_DIM = "cbDim";

    public RemoteItem(Properties props) { super(props); }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(MaoTerceiraPessoa.EXTENSOES);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // Blocks that aren't screens pass, so their normal interaction still runs.
        // A TV or telão part binds its main block.
        BlockPos at = ScreenBlock.meio(ctx.m_8083_(), level.m_8055_(ctx.m_8083_()));
        // A null from ScreenBlock.meio also counts as no screen and returns PASS.
        if (at == null || !(level.m_7702_(at) instanceof ScreenBlockEntity be)) return InteractionResult.PASS;
        // The client reports success without touching the tag. Binding happens only on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        ItemStack stack = ctx.m_43722_();
        // amarra o controlador da tela, não o bloco que deu o clique
        BlockPos pos = be.controller() != null ? be.controller().m_58899_() : at;
        bind(stack, level, pos);
        if (ctx.m_43723_() != null) {
            ctx.m_43723_().m_5661_(Component.m_237110_("braberix.remote.bound", pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                    .m_130940_(ChatFormatting.GREEN), true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client returns at once. All the checks and actions below run on the server.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);

        var target = boundTarget(stack);
        if (target.isEmpty()) {
            player.m_5661_(Component.m_237115_("braberix.remote.unbound").m_130940_(ChatFormatting.YELLOW), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19096_(stack);

        var gp = target.get();
        ServerLevel sl = sp.m_284548_();
        // In range means the same dimension and an m_82554_ distance from the player to the vector
        // built from the bound position that is at most REMOTE_RANGE. For example, with a range of
        // 32, a screen 40 blocks away in the same dimension fails.
        boolean inRange = sl.m_46472_().equals(gp.m_122640_())
                && sp.m_20182_().m_82554_(Vec3.m_82512_(gp.m_122646_())) <= CBConfig.REMOTE_RANGE.get();

        // The position must also pass sl.m_46749_ and still hold a ScreenBlockEntity. A screen
        // broken after binding lands here too, and the binding is kept.
        if (!inRange || !sl.m_46749_(gp.m_122646_()) || !(sl.m_7702_(gp.m_122646_()) instanceof ScreenBlockEntity be)) {
            // Fora de alcance ou sem tela carregada: avisa o jogador.
            sp.m_5661_(Component.m_237115_("braberix.remote.out_of_range").m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        // Only the sneaking actions are rate-limited through ServerGuard with the CONTROL rate.
        // Opening the editor is not.
        if (sp.m_36341_()) {
            if (!ServerGuard.rateOk(sp, ServerGuard.Rate.CONTROL)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            // Agachado: num canal, pula para o próximo; senão liga/desliga.
            if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
                // A step of 1 moves to the next channel.
                ChannelActions.zap(sp, be, 1);
            } else {
                C2SControl.apply(sp, be, ControlAction.TOGGLE, 0);
            }
        } else {
            // Em pé: abre o painel completo do telão de longe.
            CBNetwork.sendTo(sp, new S2COpenEditor(gp.m_122646_(),
                    Permissions.mask(sp, be), true));
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip shows only the stored coordinates. The dimension is not displayed.
        var t = boundTarget(stack);
        if (t.isPresent()) {
            BlockPos p = t.get().m_122646_();
            tooltip.add(Component.m_237110_("braberix.remote.tooltip.bound", p.m_123341_(), p.m_123342_(), p.m_123343_())
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("braberix.remote.tooltip.unbound").m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return boundTarget(stack).isPresent(); }

    // --- NBT -------------------------------------------------------------

    public static void bind(ItemStack stack, Level level, BlockPos pos) {
        // Rebinding overwrites both keys, so a remote holds only one target at a time. The
        // position is packed into a long with m_121878_ and unpacked with m_122022_ in
        // boundTarget.
        CompoundTag tag = stack.m_41784_();
        tag.m_128356_(TAG_POS, pos.m_121878_());
        tag.m_128359_(TAG_DIM, level.m_46472_().m_135782_().toString());
    }

    public static Optional<GlobalPos> boundTarget(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag, or either key missing, means unbound.
        if (tag == null || !tag.m_128441_(TAG_POS) || !tag.m_128441_(TAG_DIM)) return Optional.empty();
        ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_(TAG_DIM));
        // A null from m_135820_ on the stored dimension string also counts as unbound.
        if (dim == null) return Optional.empty();
        return Optional.of(GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                BlockPos.m_122022_(tag.m_128454_(TAG_POS))));
    }

    /** Diz se o jogador segura, em alguma mão, um controle amarrado a esta posição na dimensão dele. */
    public static boolean holdsRemoteFor(Player player, BlockPos pos) {
        // Checks each hand and returns true at the first remote that matches.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack s = player.m_21120_(hand);
            if (!(s.m_41720_() instanceof RemoteItem)) continue;
            var t = boundTarget(s);
            // Both the position and the player's current dimension must match, so the same
            // coordinates in another dimension do not count.
            if (t.isPresent() && t.get().m_122646_().equals(pos) && t.get().m_122640_().equals(player.m_9236_().m_46472_())) {
                return true;
            }
        }
        return false;
    }
}

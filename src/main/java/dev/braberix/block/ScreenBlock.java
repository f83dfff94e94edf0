/*
 * Defines the shared screen block, whose state holds a facing plus water, powered and lit flags.
 * Each subclass picks the facing property: horizontal only, or any direction. Placement, clicks,
 * neighbour changes and removal are passed to the ScreenBlockEntity at the position and to helpers
 * such as WallManager, TelaoParte, TvParte, Pintura, Controles and TapeActions. That work only
 * runs when the level is not client-side, and the ticker is only handed out on the server.
 * Horizontal, Omni, Caixa and Projetor each add state properties and their own placement rule, and
 * Caixa and Projetor can also be turned later through posicao and read back with posicaoDe.
 */
package dev.braberix.block;

import dev.braberix.CBRegistry;
import dev.braberix.client.render.Quebra;
import dev.braberix.item.PendriveItem;
import dev.braberix.item.RemoteItem;
import dev.braberix.item.TabletItem;
import dev.braberix.item.TapeItem;
import dev.braberix.net.CBNetwork;
import dev.braberix.net.S2CFeedback;
import dev.braberix.net.S2COpenEditor;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.TvTamanho;
import dev.braberix.security.Permissions;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;

/**
 * Bloco genérico das telas: orientação, água, redstone e comparador.
 */
public abstract class ScreenBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {

    /**
     * These vanilla properties are added to the state definition next to the subclass's facing
     * property, and subclasses extend that definition by calling super.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /**
     * The kind drives behaviour all through the class: render shape, collision shape, wall
     * joining, telão and TV assembly, and what the clicked controller accepts.
     */
    public final ScreenType type;

    protected ScreenBlock(ScreenType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        // The default starts from any state of the finished definition, which already holds the
        // subclass's facing property, and then pins NORTH, dry, unpowered and unlit; subclass
        // constructors add their own defaults on top.
        m_49959_(f_49792_.m_61090_()
            .m_61124_(facingProperty(), Direction.NORTH)
            .m_61124_(WATERLOGGED, false)
            .m_61124_(POWERED, false)
            .m_61124_(LIT, false));
    }

    /** Posição do bloco principal: a própria tela, ou o principal de uma parte de TV/telão. */
    @Nullable
    public static BlockPos meio(BlockPos pos, BlockState state) {
        // The screen block itself resolves to its own position. TV and telão parts both go through
        // TelaoParte.principal, and any other block gives null, which callers must handle.
        if (state.m_60734_() instanceof ScreenBlock) {
            return pos;
        }
        if (!(state.m_60734_() instanceof TvParte) && !(state.m_60734_() instanceof TelaoParte)) {
            return null;
        }
        return TelaoParte.principal(pos, state);
    }

    public void initializeClient(Consumer<IClientBlockExtensions> consumer) {
        // Hands the client-side block extensions held by Quebra to the consumer.
        consumer.accept(Quebra.EXTENSOES);
    }

    // ==== Orientação: cada subclasse escolhe a property ====

    public abstract DirectionProperty facingProperty();

    /** A direção que a frente olha. */
    public Direction facing(BlockState state) {
        // Reading a facing from a state that lacks this subclass's property throws, so the state
        // must belong to this block.
        return state.m_61143_(facingProperty());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // facingProperty() is called here while the base Block constructor builds the state
        // definition, before the subclass constructor body runs, so implementations must return a
        // constant such as a static field.
        builder.m_61104_(facingProperty(), WATERLOGGED, POWERED, LIT);
    }

    // ==== Forma: modelo simples; o renderer desenha o resto ====

    @Override
    public RenderShape m_7514_(BlockState state) {
        // TV: renderer animado; o resto usa o modelo estático.
        return type == ScreenType.TV ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // TV: a forma acompanha a escala atual dela.
        if (type == ScreenType.TV) {
            // The TV shape is worked out from the scale read from the level at this position, not
            // from the block state, so a resize changes what can be hit.
            return TvTamanho.forma(facing(state), TvParte.escala(level, pos), 1, false);
        }
        // Only a Projetor state can pass pendurado, because it needs TETO; the hanging shape is
        // checked before the lying Caixa case.
        if (Projetor.pendurado(state)) return type.shapePendurado(facing(state));
        // Caixa "deitada" (quem tem a property): usa a forma deitada.
        return type.shape(facing(state), state.m_61138_(Caixa.DEITADA)
            && state.m_61143_(Caixa.DEITADA));
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return true;
    }

    // ==== Água ====

    protected BlockState withWater(BlockState state, BlockPlaceContext ctx) {
        // Only still water counts, because flowing water is a different fluid type and gives
        // false.
        boolean water = ctx.m_43725_().m_6425_(ctx.m_8083_()).m_76152_() == Fluids.f_76193_;
        // POWERED starts as the neighbours' signal stands, so a live signal is no rising edge later.
        return state.m_61124_(WATERLOGGED, water)
                .m_61124_(POWERED, ctx.m_43725_().m_276867_(ctx.m_8083_()));
    }

    // ==== Paredes: encostar e virar bloco só (ver WallManager) ====

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Client copies skip this block, so onPlaced, wall joining, telão assembly and the TV
        // check happen once, on the server.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof ScreenBlockEntity be) {
            // A placer that is not a server player gives a null player, and the sneak flag passed
            // to WallManager is then false.
            ServerPlayer sp = placer instanceof ServerPlayer p ? p : null;
            be.onPlaced(sp);
            // Agachado, o WallManager trata a colocação de outro jeito.
            if (type.joinsByTouch()) {
                WallManager.placed(be, sp, sp != null && sp.m_36341_());
            }
            if (type == ScreenType.TELAO) {
                // A montagem do telão pertence ao TelaoParte.
                TelaoParte.colocar(level, pos, facing(state));
            }
            if (type == ScreenType.TV) {
                // Runs after onPlaced and any wall joining, so the check sees the entity as
                // already set up.
                be.conferirTv();
            }
        }
    }

    // ==== Interação: o tape certo encosta ====

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // The order of the branches decides what a click does. The remote passes through, dye
        // paints the clicked entity itself, and everything after acts on the group's controller.
        // Tape and pendrive come before stand handling, and control buttons are only tried with an
        // empty hand, before sneak-eject and the editor fallback.
        var held = player.m_21120_(hand);
        // Com o controle na mão, deixa o item tratar o clique.
        if (held.m_41720_() instanceof RemoteItem) return InteractionResult.PASS;
        // The client only reports success for the hand swing; the real handling happens in the
        // server call.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // CONSUME stops the click from going on to item use even when nothing was done.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;
        if (!(level.m_7702_(pos) instanceof ScreenBlockEntity be)) return InteractionResult.CONSUME;

        // Pintura com corante, nos tipos que aceitam.
        if (held.m_41720_() instanceof DyeItem dye
                && Pintura.pintavel(type)) {
            return Pintura.pintar(sp, be, held, dye.m_41089_());
        }

        // A click on any member of a joined group acts on its controller's entity, and without a
        // controller the click is swallowed.
        ScreenBlockEntity target = be.controller();
        if (target == null) return InteractionResult.CONSUME;

        if (held.m_41720_() instanceof TapeItem) {
            TapeActions.insert(sp, target, hand);
        } else if (held.m_41720_() instanceof PendriveItem) {
            TapeActions.insertPendrive(sp, target, hand);
        } else if (target.type() == ScreenType.SUPORTE
                && held.m_41720_() instanceof TabletItem) {
            TapeActions.placeTablet(sp, target, hand);
        } else if (target.type() == ScreenType.SUPORTE && !target.hasTablet()) {
            // Suporte sem tablet: só o tablet cabe.
            S2CFeedback.send(sp, false, "braberix.stand.empty");
        } else if (Controles.temControles(target.type())
                && held.m_41619_()                      // botão só com a mão vazia
                && Controles.press(sp, target,
                Controles.hit(target.type(), target.facing(),
                    pos, hit.m_82450_()), Controles.CLIQUE)) {
            // O botão dos controles já tratou o clique.
        } else if (held.m_41619_() && sp.m_36341_() && !target.tape().m_41619_()) {
            // This is reached only when the controls branch did not claim the click, for example
            // when press returned false.
            TapeActions.eject(sp, target); // agachado, mão vazia → ejeta a fita
        } else {
            // Qualquer outro clique abre o editor, com a máscara de permissão do jogador.
            CBNetwork.sendTo(sp,
                new S2COpenEditor(target.m_58899_(), Permissions.mask(sp, target), false));
        }
        // Each server branch ends in CONSUME, including those that only sent feedback.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The block-type test keeps these cleanups from running on a state change of the same
        // block, such as a POWERED flip or a rotation; they run once, when a different block
        // replaces this one.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_
                && level.m_7702_(pos) instanceof ScreenBlockEntity be) {
            be.onBroken();
        }
        // Telão and TV parts are cleared using the facing of the state being removed.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_ && type == ScreenType.TELAO) {
            TelaoParte.tirar(level, pos, facing(state));
        }
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_ && type == ScreenType.TV) {
            TvParte.tirar(level, pos, facing(state));
        }
        // Vanilla removal runs last, after onBroken has seen the still-present block entity.
        super.m_6810_(state, level, pos, newState, moving);
    }

    // ==== Redstone: pulso de redstone avisa o bloco ====

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        super.m_6861_(state, level, pos, block, fromPos, moving);
        if (level.f_46443_) return;
        // This is edge detection. The stored flag is only rewritten when the signal differs, and
        // onRedstonePulse fires only on off to on. Example: the signal rises, POWERED goes false
        // to true and the pulse fires; it stays on and nothing happens; it falls and the flag
        // clears with no pulse.
        boolean powered = level.m_276867_(pos);
        if (powered != state.m_61143_(POWERED)) {
            // Flag 2 sends the new state to clients without notifying neighbours.
            level.m_7731_(pos, state.m_61124_(POWERED, powered), 2);
            if (powered && level.m_7702_(pos) instanceof ScreenBlockEntity be) {
                be.onRedstonePulse();
            }
        }
    }

    // ==== Comparador: sinal proporcional ao playback ====

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof ScreenBlockEntity be) {
            // A missing or different block entity falls through to a comparator output of 0.
            return be.analogProgress();
        }
        return 0;
    }

    // ==== Boilerplate ====

    @Override
    public FluidState m_5888_(BlockState state) {
        // Waterlogged states report a still water source, so the block holds water like other
        // waterloggable blocks.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level,
                              BlockPos pos, BlockPos neighborPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // Schedules a water tick at water's normal delay, so contained water keeps spreading
            // after neighbour changes.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only the facing turns, and the waterlogged, powered, lit and subclass flags are kept; UP
        // and DOWN facings are unaffected by rotation.
        return state.m_61124_(facingProperty(), rotation.m_55954_(facing(state)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is applied as the rotation that maps the current facing to its mirror image,
        // which then goes through the rotate override above.
        return state.m_60717_(mirror.m_54846_(facing(state)));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every screen kind uses the same block entity class.
        return new ScreenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> beType) {
        // The client gets no ticker. On the server the helper returns null unless the requested
        // type is the registered screen block entity type.
        return level.f_46443_ ? null : m_152132_(beType, CBRegistry.SCREEN_BE.get(),
            (lv, p, s, b) -> ScreenBlockEntity.serverTick(lv, p, s, b));
    }

    /** Tela de parede: só na horizontal, frente virada pro jogador. */
    public static class Horizontal extends ScreenBlock {
        public Horizontal(ScreenType type, BlockBehaviour.Properties props) {
            super(type, props);
        }

        @Override
        public DirectionProperty facingProperty() {
            // Horizontal-only facing, so UP and DOWN never occur for these blocks.
            return BlockStateProperties.f_61374_;
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext ctx) {
            // A frente olha pro jogador que coloca.
            Direction front = ctx.m_8125_().m_122424_();
            // Telão só nasce se couber.
            if (type == ScreenType.TELAO && !TelaoParte.cabe(ctx, front)) return null;
            // A null return above cancels the placement. Otherwise the front is opposite the
            // player's horizontal direction: a player looking north places a screen facing south.
            return withWater(m_49966_().m_61124_(facingProperty(), front), ctx);
        }
    }

    /** Caixa/projetor: qualquer face, frente = face clicada. */
    public static class Omni extends ScreenBlock {
        /**
         * Registered only on Omni and its subclasses, and true in their default state.
         */
        public static final BooleanProperty FRAME = BooleanProperty.m_61465_("frame");

        public Omni(ScreenType type, BlockBehaviour.Properties props) {
            super(type, props);
            // Runs after the base default is registered, so the default gains FRAME true and keeps
            // the base values.
            m_49959_(m_49966_().m_61124_(FRAME, true));
        }

        @Override
        public DirectionProperty facingProperty() {
            return BlockStateProperties.f_61372_;
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            super.m_7926_(builder);
            builder.m_61104_(FRAME);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext ctx) {
            // The front is the clicked face, UP and DOWN included: clicking the top of a block
            // gives a screen facing up.
            return withWater(m_49966_().m_61124_(facingProperty(), ctx.m_43719_()), ctx);
        }
    }

    /** Caixa que pode ficar deitada. */
    public static class Caixa extends ScreenBlock.Omni {
        public static final BooleanProperty DEITADA = BooleanProperty.m_61465_("deitada");

        public Caixa(ScreenType type, BlockBehaviour.Properties props) {
            super(type, props);
            // Adds DEITADA false on top of the Omni default, which already has FRAME true.
            m_49959_(m_49966_().m_61124_(DEITADA, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
            super.m_7926_(b);
            b.m_61104_(DEITADA);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext ctx) {
            // No topo de um bloco a frente olha pro jogador; nas outras faces,
            // frente = face clicada.
            Direction face = ctx.m_43719_();
            // On top of a block the box stands upright facing the player instead of pointing up.
            // Side and bottom clicks fall back to Omni, so clicking a block's underside gives a
            // box facing down.
            if (face == Direction.UP) {
                Direction front = ctx.m_8125_().m_122424_();
                return withWater(m_49966_()
                    .m_61124_(facingProperty(), front), ctx);
            }
            return super.m_5573_(ctx);
        }

        /**
         * Troca a posição da caixa:
         * 1 = deitada, 2 = virada pra cima, 0 = em pé.
         * Só grava se o state resultante mudar.
         */
        public void posicao(Level level, BlockPos pos, BlockState state, int qual, @Nullable Player p) {
            Direction f = state.m_61143_(BlockStateProperties.f_61372_);
            // lado keeps the current horizontal front. From UP or DOWN it takes the side opposite
            // the player's horizontal direction, or NORTH with no player. Example: a box facing
            // UP, a player looking east and qual 1 give facing west, lying down.
            Direction lado = f.m_122434_().m_122479_() ? f
                    : p != null ? p.m_6350_().m_122424_() : Direction.NORTH;
            BlockState novo = switch (qual) {
                case 1 -> state.m_61124_(BlockStateProperties.f_61372_, lado).m_61124_(DEITADA, true);
                case 2 -> state.m_61124_(BlockStateProperties.f_61372_, Direction.UP).m_61124_(DEITADA, false);
                default -> state.m_61124_(BlockStateProperties.f_61372_, lado).m_61124_(DEITADA, false);
            };
            // Block states are shared instances, so a reference comparison catches an unchanged
            // result; flag 3 also notifies neighbours. Any qual other than 1 or 2 stands the box
            // upright.
            if (novo != state) level.m_7731_(pos, novo, 3);
        }

        /** Posição atual (como em posicao; -1 = virada pra baixo). */
        public static int posicaoDe(BlockState st) {
            // States without DEITADA, such as a Projetor, read as 0. The -1 case comes from a box
            // placed against a block's underside, which posicao itself never sets.
            if (!st.m_61138_(DEITADA)) return 0;
            Direction f = st.m_61143_(BlockStateProperties.f_61372_);
            // A horizontal facing reads DEITADA to tell lying (1) from upright (0).
            return f == Direction.UP ? 2 : f == Direction.DOWN ? -1 /* invertida */
                    : (st.m_61143_(DEITADA) ? 1 : 0);
        }
    }

    /** Projetor: pode ficar pendurado no teto (TETO). */
    public static class Projetor extends ScreenBlock.Omni {
        public static final BooleanProperty TETO = BooleanProperty.m_61465_("teto");

        public Projetor(ScreenType type, BlockBehaviour.Properties props) {
            super(type, props);
            m_49959_(m_49966_().m_61124_(TETO, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
            super.m_7926_(b);
            b.m_61104_(TETO);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext ctx) {
            // Clicando embaixo de um bloco, nasce pendurado no teto.
            Direction face = ctx.m_43719_();
            // Side clicks keep the clicked face. Top and bottom clicks take the player's
            // horizontal direction, so a projector placed under a block faces the way the player
            // looks.
            Direction front = face.m_122434_().m_122479_() ? face : ctx.m_8125_();
            return withWater(m_49966_()
                .m_61124_(facingProperty(), front)
                .m_61124_(TETO, face == Direction.DOWN), ctx);
        }

        /** 1 = virado pra cima, 2 = virado pra baixo, 0 = na horizontal.
         *  Só grava se o state resultante mudar. */
        public void posicao(Level level, BlockPos pos, BlockState state, int qual,
                            @Nullable Player p) {
            Direction f = state.m_61143_(BlockStateProperties.f_61372_);
            // From UP or DOWN, lado is the player's own horizontal direction rather than its
            // opposite, or NORTH with no player.
            Direction lado = f.m_122434_().m_122479_() ? f
                    : p != null ? p.m_6350_() : Direction.NORTH;
            Direction novo = qual == 1 ? Direction.UP : qual == 2 ? Direction.DOWN : lado;
            BlockState s = state.m_61124_(BlockStateProperties.f_61372_, novo);
            // TETO is left untouched, so a hanging projector turned up or down keeps TETO true but
            // stops counting as pendurado; the same-instance check avoids a write when nothing
            // changed.
            if (s != state) level.m_7731_(pos, s, 3);
        }

        /** 0 = na horizontal, 1 = virado pra cima, 2 = virado pra baixo. */
        public static int posicaoDe(BlockState st) {
            Direction f = st.m_61143_(BlockStateProperties.f_61372_);
            // Any horizontal facing reads as 0, whatever TETO holds.
            return f == Direction.UP ? 1 : f == Direction.DOWN ? 2 : 0;
        }

        /** Preso no teto e virado pra um lado. */
        public static boolean pendurado(BlockState state) {
            // Both conditions are needed, because TETO can stay true while posicao has turned the
            // projector vertical.
            return state.m_61138_(TETO) && state.m_61143_(TETO)
                && state.m_61143_(BlockStateProperties.f_61372_).m_122434_().m_122479_();
        }
    }
}

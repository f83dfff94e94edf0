/*
 * Reserves the five cells around a TELAO screen block so that, with it, they form a screen 3 wide
 * and 2 tall. Each part stores its facing, its column (LADO) and its row (CIMA). pos turns those
 * values into a world position, and principal turns a part back into the position of its main
 * block. Placement is meant to call cabe before colocar, and completar and tirar add or remove
 * parts later. Each part draws nothing, sends use and breaking on to its main block, and becomes
 * air once that block is no longer a TELAO screen with the same facing.
 */
package dev.braberix.block;

import dev.braberix.CBRegistry;
import dev.braberix.client.render.Quebra;
import dev.braberix.screen.ScreenType;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;

/**
 * Pedacos invisiveis do telao: 5 blocos em volta do bloco principal, que
 * juntos com ele formam 3 de largura e 2 de altura.
 *
 * Se algum destes blocos nao couber no mundo, o telao nao e colocado.
 */
public class TelaoParte extends Block {

    /**
     * Reuses the horizontal facing property that dono reads on the main block, so the two facings
     * can be compared directly.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Column 0 to 2, where 1 is the main block's column and is only used for its upper cell.
     */
    public static final IntegerProperty LADO = IntegerProperty.m_61631_("lado", 0, 2);
    public static final BooleanProperty CIMA = BooleanProperty.m_61465_("cima");

    /** Cada pedaco do telao: coluna (1 = a do bloco principal) e se esta na linha de cima. */
    public static final int[][] PEDACOS = {
            {0, 0}, {2, 0}, {0, 1}, {1, 1}, {2, 1}
    };

    /**
     * Outline shapes for each horizontal facing: index 0 for the lower row and index 1 for the
     * upper row, picked by CIMA in the outline method.
     */
    private static final Map<Direction, VoxelShape[]> FORMAS = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // The lower panel spans pixels 0.5 to 16 in height and the upper panel spans 0 to 12,
            // so together they cover 27.5 pixels.
            FORMAS.put(d, new VoxelShape[]{
                    painel(d, 0.5f, 16.0f),
                    painel(d, 0.0f, 12.0f)
            });
        }
    }

    public TelaoParte(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(LADO, 0)
                .m_61124_(CIMA, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, LADO, CIMA);
    }

    /**
     * Builds a slab one pixel thick and full width against one side of the cell, chosen by facing.
     * Any facing that is not SOUTH, EAST or WEST gets the NORTH-case slab at z 15 to 16.
     */
    private static VoxelShape painel(Direction f, float y0, float y1) {
        return switch (f) {
            case SOUTH -> Block.m_49796_(0, y0, 0, 16, y1, 1);
            case EAST -> Block.m_49796_(0, y0, 0, 1, y1, 16);
            case WEST -> Block.m_49796_(15, y0, 0, 16, y1, 16);
            default -> Block.m_49796_(0, y0, 15, 16, y1, 16);
        };
    }

    /** Onde fica cada pedaco em volta do bloco principal (meio). */
    public static BlockPos pos(BlockPos meio, Direction facing, int lado, boolean cima) {
        // Shifts lado-1 steps sideways and one step up when cima is set. For example, lado 0 moves
        // -1, lado 2 moves +1, and lado 1 stays in the main column, so {1,1} is the cell directly
        // above meio.
        return meio.m_5484_(facing.m_122427_(), lado - 1).m_6630_(cima ? 1 : 0);
    }

    /**
     * Undoes pos. For example, a part with lado 0 and cima true moves 1-0=+1 sideways and one step
     * down, which brings it back to meio.
     */
    public static BlockPos principal(BlockPos pos, BlockState s) {
        return pos.m_5484_(s.m_61143_(FACING).m_122427_(), 1 - s.m_61143_(LADO))
                .m_6625_(s.m_61143_(CIMA) ? 1 : 0);
    }

    /**
     * The hasProperty check comes before getValue, because getValue throws when the state lacks
     * the property.
     */
    private static boolean dono(BlockState meio, Direction facing) {
        return meio.m_60734_() instanceof ScreenBlock sb
                && sb.type == ScreenType.TELAO
                && meio.m_61138_(BlockStateProperties.f_61374_)
                && meio.m_61143_(BlockStateProperties.f_61374_) == facing;
    }

    private static BlockState estado(Direction facing, int lado, boolean cima) {
        return CBRegistry.TELAO_PARTE.get().m_49966_()
                .m_61124_(FACING, facing)
                .m_61124_(LADO, lado)
                .m_61124_(CIMA, cima);
    }

    /** Se os 5 pedacos estao no mundo e podem ser substituidos na colocacao. */
    public static boolean cabe(BlockPlaceContext ctx, Direction facing) {
        // The clicked position counts as meio. The method returns false at the first cell that is
        // outside the world bounds or cannot be replaced by this placement.
        Level level = ctx.m_43725_();
        for (int[] p : PEDACOS) {
            BlockPos q = pos(ctx.m_8083_(), facing, p[0], p[1] == 1);
            if (!level.m_46739_(q) || !level.m_8055_(q).m_60629_(ctx)) return false;
        }
        return true;
    }

    /** Coloca os pedacos do telao. */
    public static void colocar(Level level, BlockPos meio, Direction facing) {
        // Overwrites the cells without checking them, so cabe must pass first. Flag 3 updates
        // neighbours and sends the change to clients.
        for (int[] p : PEDACOS) {
            level.m_7731_(pos(meio, facing, p[0], p[1] == 1),
                    estado(facing, p[0], p[1] == 1), 3);
        }
    }

    /**
     * Poe os pedacos que faltam onde o lugar esta livre ou substituivel.
     * Blocos que nao sao substituiveis nao sao tocados.
     */
    public static void completar(Level level, BlockPos meio, Direction facing) {
        for (int[] p : PEDACOS) {
            BlockPos q = pos(meio, facing, p[0], p[1] == 1);
            BlockState s = level.m_8055_(q);
            // Any existing part is skipped, even one whose principal is a different telao.
            if (s.m_60713_(CBRegistry.TELAO_PARTE.get())) continue;
            // Cells that are out of bounds or solid are left alone, so the screen can stay
            // incomplete.
            if (!level.m_46739_(q) || !s.m_247087_()) continue;
            level.m_7731_(q, estado(facing, p[0], p[1] == 1), 3);
        }
    }

    /** Tira os pedacos que pertencem a este telao. */
    public static void tirar(Level level, BlockPos meio, Direction facing) {
        for (int[] p : PEDACOS) {
            BlockPos q = pos(meio, facing, p[0], p[1] == 1);
            BlockState s = level.m_8055_(q);
            // The principal check keeps the parts of an adjacent telao whose cells overlap these
            // positions.
            if (s.m_60713_(CBRegistry.TELAO_PARTE.get())
                    && principal(q, s).equals(meio)) {
                level.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    // ===================== SEM RENDER NA PARTE =====================

    @Override
    public RenderShape m_7514_(BlockState s) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // The outline depends only on the state, not on the world, unlike collision.
        return FORMAS.get(s.m_61143_(FACING))[s.m_61143_(CIMA) ? 1 : 0];
    }

    @Override
    public VoxelShape m_5909_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // Gives no collision, so entities pass through the parts.
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_7420_(BlockState s, BlockGetter l, BlockPos p) {
        return true;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    /**
     * Sends the click to the main block, with the hit moved to its position. It returns PASS when
     * that block no longer owns this part.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        BlockPos m = principal(pos, state);
        BlockState ms = level.m_8055_(m);
        if (!dono(ms, state.m_61143_(FACING))) return InteractionResult.PASS;
        return ms.m_60664_(level, player, hand, hit.m_82430_(m));
    }

    @Override
    public void initializeClient(Consumer<IClientBlockExtensions> consumer) {
        consumer.accept(Quebra.EXTENSOES);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs only on the server. It destroys the main block and drops items only for players not
        // in creative mode, then runs the normal break logic for this part.
        if (!level.f_46443_) {
            BlockPos m = principal(pos, state);
            if (dono(level.m_8055_(m), state.m_61143_(FACING))) {
                level.m_46953_(m, !player.m_7500_(), player);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    /** O pedaco so continua enquanto o bloco principal for o telao certo. */
    @Override
    public BlockState m_7417_(BlockState s, Direction dir, BlockState n, LevelAccessor level,
                              BlockPos pos, BlockPos np) {
        // Runs on every neighbour update, so a part left behind without its main block turns
        // itself into air.
        return dono(level.m_8055_(principal(pos, s)), s.m_61143_(FACING)) ? s
                : Blocks.f_50016_.m_49966_();
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        // Picking this block gives the TELAO screen item, not an item for the part.
        return new ItemStack(CBRegistry.block(ScreenType.TELAO));
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only the facing turns; LADO and CIMA stay the same, so the part still maps to its main
        // block turned the same way.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }
}

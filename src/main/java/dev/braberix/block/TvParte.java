package dev.braberix.block;

import dev.braberix.CBRegistry;
import dev.braberix.client.render.Quebra;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.TvTamanho;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * Pedacos invisiveis de uma TV maior que um bloco. Quais pedacos existem
 * depende do tamanho da TV (TvTamanho); as posicoes e o mapeamento (lado e
 * cima) sao os mesmos do TelaoParte.
 */
public class TvParte extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * LADO and CIMA are the same objects as in TelaoParte, so TelaoParte.pos and principal work
     * unchanged on TV part states.
     */
    public static final IntegerProperty LADO = TelaoParte.LADO;
    public static final BooleanProperty CIMA = TelaoParte.CIMA;

    public TvParte(BlockBehaviour.Properties props) {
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

    private static boolean dono(BlockState meio, Direction facing) {
        return meio.m_60734_() instanceof ScreenBlock sb
                && sb.type == ScreenType.TV
                && meio.m_61138_(BlockStateProperties.f_61374_)
                && meio.m_61143_(BlockStateProperties.f_61374_) == facing;
    }

    private static BlockState estado(Direction facing, int lado, boolean cima) {
        return CBRegistry.TV_PARTE.get().m_49966_()
                .m_61124_(FACING, facing)
                .m_61124_(LADO, lado)
                .m_61124_(CIMA, cima);
    }

    /** Se o bloco em q e um pedaco da TV cujo bloco principal e meio. */
    private static boolean nosso(BlockState s, BlockPos q, BlockPos meio) {
        // A part of another TV sitting in the same spot is not ours, because its principal
        // differs.
        return s.m_60713_(CBRegistry.TV_PARTE.get())
                && TelaoParte.principal(q, s).equals(meio);
    }

    public static float escala(BlockGetter level, BlockPos meio) {
        // Without a TV block entity at meio, the scale falls back to 1.
        return (level.m_7702_(meio) instanceof ScreenBlockEntity be && be.type() == ScreenType.TV)
                ? be.settings().width : 1f;
    }

    /**
     * As posicoes que uma TV nesta escala precisa ocupar e que estao fora do
     * mundo ou tomadas por algo que nao e nosso nem substituivel.
     */
    public static List<BlockPos> bloqueios(BlockGetter level, BlockPos meio,
                                           Direction facing, float k) {
        List<BlockPos> out = new ArrayList<>();
        for (int[] p : TelaoParte.PEDACOS) {
            boolean cima = p[1] == 1;
            if (!TvTamanho.ocupa(k, p[0], cima)) continue;
            BlockPos q = TelaoParte.pos(meio, facing, p[0], cima);
            BlockState s = level.m_8055_(q);
            // A plain BlockGetter has no height limits to ask, so only a Level gets the bounds
            // check.
            boolean dentro = !(level instanceof Level l) || l.m_46739_(q);
            // Our own pieces count as free, so the TV can be resized over them.
            if (dentro && (nosso(s, q, meio) || s.m_247087_())) continue;
            out.add(q);
        }
        return out;
    }

    public static boolean cabe(BlockGetter level, BlockPos meio, Direction facing, float k) {
        return bloqueios(level, meio, facing, k).isEmpty();
    }

    /**
     * O maior tamanho de TvTamanho.POLEGADAS, de k pra baixo, que cabe. Se
     * nenhum cabe, fica o primeiro da lista.
     */
    public static float maiorQueCabe(BlockGetter level, BlockPos meio, Direction facing, float k) {
        // Walks the size list downward from the step for k. The first size that fits is the
        // largest.
        for (int i = TvTamanho.passo(k); i >= 0; i--) {
            float e = TvTamanho.escala(TvTamanho.POLEGADAS[i]);
            if (cabe(level, meio, facing, e)) return e;
        }
        // The smallest size is returned even if it does not fit. ajustar then places only the
        // pieces it can.
        return TvTamanho.escala(TvTamanho.POLEGADAS[0]);
    }

    /**
     * Poe os pedacos que o tamanho k ocupa, onde o lugar esta livre ou
     * substituivel, e tira os nossos que ficaram de fora.
     *
     * @param k tamanho em escala
     */
    public static void ajustar(Level level, BlockPos meio, Direction facing, float k) {
        for (int[] p : TelaoParte.PEDACOS) {
            boolean cima = p[1] == 1;
            BlockPos q = TelaoParte.pos(meio, facing, p[0], cima);
            BlockState s = level.m_8055_(q);
            boolean tem = nosso(s, q, meio);
            if (TvTamanho.ocupa(k, p[0], cima)) {
                // Blocked spots are skipped without error, so a TV can end up with fewer pieces
                // than its size occupies.
                if (!tem && level.m_46739_(q) && s.m_247087_()) {
                    level.m_7731_(q, estado(facing, p[0], cima), 3);
                }
            } else if (tem) {
                level.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /** Tira os pedacos desta TV. */
    public static void tirar(Level level, BlockPos meio, Direction facing) {
        // Size 0 goes through ajustar, so only pieces ocupa reports for 0 are kept and the rest of
        // ours are removed.
        ajustar(level, meio, facing, 0);
    }

    /**
     * Reduz o tamanho salvo ao maior que cabe, guarda largura e altura iguais
     * se mudou e ajusta os pedacos.
     *
     * @return se o tamanho mudou
     */
    public static boolean conferir(Level level, BlockPos meio, Direction facing, ScreenSettings s) {
        float k = maiorQueCabe(level, meio, facing, s.width);
        // Float tolerance, so a size read back from settings is not seen as changed because of
        // rounding.
        boolean mudou = Math.abs(k - s.width) > 1e-4f;
        // Height is forced equal to width, so the TV keeps a square scale.
        if (mudou) s.height = s.width = k;
        // Runs even when the size did not change, to restore missing pieces or drop extra ones.
        ajustar(level, meio, facing, k);
        return mudou;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** Sem o bloco principal certo, o pedaco fica sem forma. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        BlockPos m = TelaoParte.principal(pos, state);
        if (!dono(level.m_8055_(m), state.m_61143_(FACING))) return Shapes.m_83040_();
        // The outline follows the live scale of the main block entity, so resizing changes the hit
        // box without replacing the part.
        return TvTamanho.forma(state.m_61143_(FACING), escala(level, m),
                state.m_61143_(LADO), state.m_61143_(CIMA));
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        BlockPos m = TelaoParte.principal(pos, state);
        BlockState ms = level.m_8055_(m);
        if (!dono(ms, state.m_61143_(FACING))) return InteractionResult.PASS;
        // The hit is moved to the main block's position before the click is handed on.
        return ms.m_60664_(level, player, hand, hit.m_82430_(m));
    }

    @Override
    public void initializeClient(Consumer<IClientBlockExtensions> consumer) {
        consumer.accept(Quebra.EXTENSOES);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.f_46443_) {
            BlockPos m = TelaoParte.principal(pos, state);
            if (dono(level.m_8055_(m), state.m_61143_(FACING))) {
                // Destroying the main block starts the cleanup of the whole TV. Items drop only
                // outside creative.
                level.m_46953_(m, !player.m_7500_(), player);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    /** O pedaco so continua enquanto o bloco principal for a TV certa. */
    @Override
    public BlockState m_7417_(BlockState s, Direction dir, BlockState n, LevelAccessor level,
                              BlockPos pos, BlockPos np) {
        // The part turns into air on any neighbour update once its main block stops matching.
        return dono(level.m_8055_(TelaoParte.principal(pos, s)), s.m_61143_(FACING)) ? s
                : Blocks.f_50016_.m_49966_();
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(CBRegistry.block(ScreenType.TV));
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }
}

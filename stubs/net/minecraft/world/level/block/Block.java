// Stand-in for Minecraft's net.minecraft.world.level.block.Block: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
	protected final StateDefinition<Block, BlockState> f_49792_;
	private BlockState defaultState;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		m_7926_(builder);
		f_49792_ = builder.create(BlockState::new);
		m_49959_(f_49792_.m_61090_());
	}

	/** A box in pixels (0..16 is the whole block). */
	public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
		return Shapes.m_83048_(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
	}

	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
	}

	protected final void m_49959_(BlockState state) {
		defaultState = state;
	}

	public final BlockState m_49966_() {
		return defaultState;
	}

	public StateDefinition<Block, BlockState> getStateDefinition() {
		return f_49792_;
	}

	/** The state a placement puts down; null cancels the placement. */
	@Nullable
	public BlockState m_5573_(BlockPlaceContext ctx) {
		return m_49966_();
	}

	public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
	}

	/**
	 * Empty here, unlike Minecraft, where this spawns the break particles and sends a
	 * block-destroy game event before the block goes.
	 */
	public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
	}

	public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
		return new ItemStack(this);
	}

	@Override
	public Item m_5456_() {
		return Item.byBlock(this);
	}

	public MutableComponent m_49954_() {
		return Component.m_237115_(getDescriptionId());
	}

	public String getDescriptionId() {
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
		return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
	}

	public boolean isAir() {
		return this == Blocks.f_50016_;
	}

	/** Forge: the client-side extensions of this block. */
	public void initializeClient(Consumer<IClientBlockExtensions> consumer) {
	}

	@Override
	public String toString() {
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
		return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
	}
}

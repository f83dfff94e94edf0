// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of a block's property values; instances are shared, one per combination. */
public class BlockState {
	private final Block owner;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
		this.owner = owner;
		this.values = values;
	}

	public Block m_60734_() {
		return owner;
	}

	public boolean m_60713_(Block block) {
		return owner == block;
	}

	public boolean m_61138_(Property<?> property) {
		return values.containsKey(property);
	}

	/** Host: every property with its value (the launcher saves the world by them). */
	public Map<Property<?>, Comparable<?>> getValues() {
		return values;
	}

	public <T extends Comparable<T>> T m_61143_(Property<T> property) {
		Comparable<?> v = values.get(property);
		if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
		return property.getValueClass().cast(v);
	}

	public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
		Comparable<?> old = values.get(property);
		if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
		if (old.equals(value)) return this;
		if (!property.getPossibleValues().contains(value))
			throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
		Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
		next.put(property, value);
		return owner.getStateDefinition().lookup(next);
	}

	public boolean m_60795_() {
		// Only the air block from Blocks counts here; in Minecraft, any state whose block
		// properties mark it as air, such as cave air, does.
		return owner.isAir();
	}

	/** Replaceable by a placement (air, or a block made replaceable). */
	public boolean m_247087_() {
		return owner.isReplaceable();
	}

	/**
	 * The context is ignored here; Minecraft also refuses when the item in hand is this block's
	 * own item.
	 */
	public boolean m_60629_(BlockPlaceContext ctx) {
		return m_247087_();
	}

	public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
		return owner.m_5940_(this, level, pos, CollisionContext.m_82749_());
	}

	public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
		return owner.m_5909_(this, level, pos, CollisionContext.m_82749_());
	}

	public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
		return owner.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
	}

	/** A number fixed for a position, for picking model variants. */
	public long m_60726_(BlockPos pos) {
		// Not Minecraft's position seed, so variants picked by it can differ from the game's.
		return pos.m_121878_() * 0x9E3779B97F4A7C15L >>> 16;
	}

	public BlockState m_60717_(Rotation rotation) {
		return owner.m_6843_(this, rotation);
	}

	@Override
	public String toString() {
		String id = String.valueOf(owner);
		if (values.isEmpty()) return id;
		return id + values.entrySet().stream().map(e -> e.getKey() + "=" + String.valueOf(e.getValue()).toLowerCase(java.util.Locale.ROOT))
				.collect(Collectors.joining(",", "[", "]"));
	}
}

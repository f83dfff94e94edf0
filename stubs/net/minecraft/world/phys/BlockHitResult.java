// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
	private final Direction direction;
	private final BlockPos pos;
	/**
	 * The inside flag is kept, but nothing in this stub reads it back, unlike Minecraft's
	 * BlockHitResult, which returns it from isInside.
	 */
	private final boolean miss, inside;

	public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
		this(false, location, direction, pos, inside);
	}

	private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos pos, boolean inside) {
		super(location);
		this.miss = miss;
		this.direction = direction;
		this.pos = pos;
		this.inside = inside;
	}

	/** miss */
	public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) {
		return new BlockHitResult(true, location, direction, pos, false);
	}

	/** withPosition */
	public BlockHitResult m_82430_(BlockPos p) { return new BlockHitResult(miss, location, direction, p, inside); }

	/** getBlockPos */
	public BlockPos m_82425_() { return pos; }

	/** getDirection */
	public Direction m_82434_() { return direction; }

	@Override
	public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}

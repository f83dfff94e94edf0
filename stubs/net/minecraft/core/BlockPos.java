// Stand-in for Minecraft's net.minecraft.core.BlockPos: holds only what BrabeRix calls; not the real class.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos {
	/** ZERO */
	public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

	protected int x, y, z;

	public BlockPos(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int m_123341_() { return x; }

	public int m_123342_() { return y; }

	public int m_123343_() { return z; }

	/** asLong: x in 26 bits, z in 26 bits, y in 12 bits */
	public long m_121878_() {
		return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
	}

	/** of(long) */
	public static BlockPos m_122022_(long v) {
		return new BlockPos((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38));
	}

	/** containing(Position) */
	public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }

	/** containing(x, y, z) */
	public static BlockPos m_274561_(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/** relative(Direction) */
	public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }

	/** relative(Direction, n) */
	public BlockPos m_5484_(Direction d, int n) {
		// Always builds a new position, while Minecraft returns this for n == 0; equality is
		// unaffected.
		return new BlockPos(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
	}

	/** above() */
	public BlockPos m_7494_() { return m_6630_(1); }

	/** above(n) */
	public BlockPos m_6630_(int n) { return new BlockPos(x, y + n, z); }

	/** below() */
	public BlockPos m_7495_() { return m_6625_(1); }

	/** below(n) */
	public BlockPos m_6625_(int n) { return new BlockPos(x, y - n, z); }

	/** toShortString */
	public String m_123344_() { return x + ", " + y + ", " + z; }

	/** immutable */
	public BlockPos m_7949_() { return this; }

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
	}

	@Override
	public int hashCode() { return (y + z * 31) * 31 + x; }

	@Override
	public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() { super(0, 0, 0); }

		public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

		private MutableBlockPos set(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}

		/** setWithOffset(pos, dx, dy, dz) */
		public MutableBlockPos m_122154_(BlockPos p, int dx, int dy, int dz) {
			return set(p.x + dx, p.y + dy, p.z + dz);
		}

		/** move(Direction) */
		public MutableBlockPos m_122173_(Direction d) {
			return set(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_());
		}

		@Override
		public BlockPos m_7949_() { return new BlockPos(x, y, z); }
	}
}
